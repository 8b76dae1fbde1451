/*
 * Shows one notice in detail. initView fits a 40dp header under the status bar, wires the back
 * button and title, then posts "getRwNoticeForWX" with the id from the launching Intent. onSuccess
 * fills the title, promulgator, time and body views from the "result" object of the reply.
 */
package com.calrilia.app.mgb

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil

/**
 * 资讯详情
 */
class ZxxqActivity : BaseActivity() {
    override fun initView() {
        setAndroidNativeLightStatusBar(false)

        val statusBarHeight = getStatusBarHeight(this)
        // Height is the status bar plus 40dp, and the matching top padding set below pushes the
        // header content under the bar, which leaves 40dp for it.
        val linearLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            statusBarHeight + DisplayUtil.dip2px(this, 40f)
        )
        findViewById<View>(R.id.top_layout).layoutParams = linearLayoutParams
        findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.common_title_text).text = "信息查看"

        val params = mutableMapOf<String, String>()
        // The !! throws if the Intent carries no "id" extra, so every caller must put one.
        params["id"] = intent.getStringExtra("id")!!
        getPost("getRwNoticeForWX", params, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // Each field below is read with asString, so a missing or JSON null key in "result" throws
        // instead of showing empty text.
        val resultObj = obj.get("result").asJsonObject

        findViewById<TextView>(R.id.title_tv).text = resultObj.get("title").asString
        findViewById<TextView>(R.id.promulgator).text = resultObj.get("promulgator").asString
        findViewById<TextView>(R.id.newsTimeStr).text = resultObj.get("newsTime").asString
        findViewById<TextView>(R.id.content).text = resultObj.get("content").asString

    }

    override fun setContentLayout(): Int {
        return R.layout.activity_zxxq
    }
}
