/*
 * Shows a web page in a WebView under a header titled from the "title" extra, with JavaScript on.
 * Both the "title" and "url" extras are required, because !! throws when either is missing.
 */
package com.calrilia.app.mgb

import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.calrilia.app.mgb.utils.DisplayUtil
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity() {
    override fun setContentLayout(): Int {
        return R.layout.activity_web
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40f)+statusBarHeight)
        top_layout.layoutParams = params
        top_layout.setPadding(0, statusBarHeight, 0, 0)

        common_back.setOnClickListener {
            finish()
        }

        val title = intent.getStringExtra("title")!!
        common_title_text.text = title

        web.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.webViewClient = WebViewClient()
        val url = intent.getStringExtra("url")!!
        web.loadUrl(url)
    }
}
