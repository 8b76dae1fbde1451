/*
 * Shows the company introduction. initView sets up the header and posts one request with no
 * parameters to getFirstRwNoticeForWXIntroduction, and onSuccess writes the returned title and
 * content into two text views. There is no paging or refresh, so the request runs once per
 * initView.
 */
package com.calrilia.app.mgb

import android.view.View
import android.widget.LinearLayout
import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil
import kotlinx.android.synthetic.main.activity_introduction.*

class IntroductionActivity : BaseActivity() {
    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        val llBodyParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight + DisplayUtil.dip2px(this,40f))
        top_layout.layoutParams = llBodyParam
        top_layout.setPadding(0,statusBarHeight,0,0)
        common_back.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        common_title_text.text = "公司简介"

        // The code and the false flag are not read, because onSuccess only reads the result.
        getPost("getFirstRwNoticeForWXIntroduction", HashMap<String, Any>(), 1, false)
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_introduction
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // The result must be an object with string title and content fields, and anything else
        // throws in the Gson accessors.
        val resultObj = obj["result"].asJsonObject
        jianjie_title_tv.text = resultObj["title"].asString
        jianjie_content_tv.text = resultObj["content"].asString
    }
}
