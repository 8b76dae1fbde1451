package com.calrilia.app.mgb

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil

/**
 * Customer service: the first notice of the 客服 column.
 */
class KfActivity : BaseActivity() {

    override fun setContentLayout(): Int {
        return R.layout.activity_kf
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusHeight = getStatusBarHeight(this)
        findViewById<View>(R.id.top_layout).layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DisplayUtil.dip2px(this, 40f) + statusHeight
        )
        findViewById<View>(R.id.top_layout).setPadding(0, statusHeight, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.common_title_text).text = "客服"

        getPost("getFirstRwNoticeForWXkf", HashMap<String, Any>(), 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        val resultObj = obj["result"].asJsonObject
        findViewById<TextView>(R.id.kf_title_tv).text = resultObj["title"].asString
        findViewById<TextView>(R.id.kf_content_tv).text = resultObj["content"].asString
        // The picture is shown only when the notice has one, as in the news rows.
        val path = resultObj["picPath"]
        val name = resultObj["picName"]
        if (path != null && !path.isJsonNull && name != null && !name.isJsonNull
            && path.asString.isNotBlank() && name.asString.isNotBlank()) {
            Glide.with(this).load(path.asString + name.asString).into(findViewById<ImageView>(R.id.kf_iv))
        }
    }
}
