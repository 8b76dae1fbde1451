/*
 * Collects tender details for one task and submits them. The task id comes from the launching
 * intent and is bound into the save button's listener. save checks the two fields in order,
 * stopping at the first blank one. It then posts the id with both texts to "toubiaoSubmitForWX",
 * and onSuccess toasts and closes the screen.
 */
package com.calrilia.app.mgb

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast

import java.util.HashMap

class TenderInfoActivity : BaseActivity() {
    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = this.getStatusBarHeight(this)
        val topParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40f) + statusBarHeight)
        findViewById<View>(R.id.top_layout).layoutParams = topParams
        findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = "填写投标信息"

        // The "id" extra is required; if it is absent, the non-null assertion throws before the
        // save button is wired.
        val id = intent.getStringExtra("id")!!
        findViewById<Button>(R.id.save_btn).setOnClickListener { this.save(id) }
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_tender_info
    }

    private fun save(id: String) {
        // isNullOrBlank treats whitespace-only input as empty, and the check moves focus to the
        // field that needs input.
        if (findViewById<EditText>(R.id.tender_tv_rysl).text.isNullOrBlank()) {
            shortToast(this, "请输入人员数量")
            setFocus(findViewById<EditText>(R.id.tender_tv_rysl))
            return
        }

        if (findViewById<EditText>(R.id.tender_tv_zzsm).text.isNullOrBlank()) {
            shortToast(this, "请输入资质说明")
            setFocus(findViewById<EditText>(R.id.tender_tv_zzsm))
            return
        }

        // Field texts are sent exactly as typed, untrimmed, after both checks pass.
        val param = HashMap<String, Any>()
        param["rwTaskId"] = id
        param["ryslqk"] = findViewById<EditText>(R.id.tender_tv_rysl).text.toString()
        param["zzsm"] = findViewById<EditText>(R.id.tender_tv_zzsm).text.toString()
        this.getPost("toubiaoSubmitForWX", param, 1, false)
    }

    /**
     * Both the response body and the code are ignored, so any success callback confirms the
     * submission and finishes the activity.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        shortToast(this, "提交成功！")
        finish()
    }


}
