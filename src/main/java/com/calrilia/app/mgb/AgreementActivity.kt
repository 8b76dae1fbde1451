/*
 * Shows the personal agreement when type is 1 and the company agreement otherwise, loading its
 * title and content from the server. Agreeing opens the matching registration screen, and
 * disagreeing goes back to MainActivity; both paths close this screen.
 */
package com.calrilia.app.mgb

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil

class AgreementActivity:BaseActivity(){

    override fun setContentLayout(): Int {
        return R.layout.activity_agreement
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val heightPx = getStatusBarHeight(this)
        val localLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40.0f) + heightPx)
        findViewById<View>(R.id.top_layout).layoutParams = localLayoutParams
        findViewById<View>(R.id.top_layout).setPadding(0, heightPx, 0, 0)
        // A missing extra defaults to 1, the personal agreement; any other value is treated as
        // company.
        val type = intent.getIntExtra("type",1)
        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = if (type == 1) "个人协议" else "公司协议"
        findData(type)
        findViewById<Button>(R.id.agreement_btn_agree).setOnClickListener {
            if (type == 1){
                openActivity(PerRegActivity::class.java)
            }else{
                openActivity(EnterpriseRegActivity::class.java)
            }
            finish()
        }
        findViewById<Button>(R.id.agreement_btn_disagree).setOnClickListener {
            openActivity(MainActivity::class.java)
            finish()
        }
    }

    private fun findData(type: Int){
        if (type == 1){
            getPost("getMxForWXPer", JsonObject(), type, false)
        }else{
            // The request code is 2 here whatever type holds; onSuccess ignores the code anyway.
            getPost("getMxForWXEnterprise", JsonObject(), 2, false)
        }
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // Expects result to be a non-empty array and shows only the first object's title and
        // content.
        val array = obj.get("result").asJsonArray
        val json = array[0].asJsonObject
        findViewById<TextView>(R.id.agreement_tv_title).text = json.get("title").asString
        findViewById<TextView>(R.id.agreement_tv_content).text = json.get("content").asString
    }
}
