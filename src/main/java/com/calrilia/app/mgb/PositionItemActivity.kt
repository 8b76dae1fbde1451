/*
 * Shows the details of one position, fetched by the required "id" extra, and lets the user apply
 * for it after confirming in a dialog. initView sends the detail request with code 1, and the save
 * button opens touDi, whose confirm action sends the application with code 2. onSuccess branches
 * on that code: it fills the text views for 1, and shows a toast and closes the screen for 2. A
 * "ck" extra of 1 hides the save button, so the screen only shows details.
 */
package com.calrilia.app.mgb

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast

class PositionItemActivity : BaseActivity() {

    override fun setContentLayout(): Int {
        return R.layout.activity_position_item
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)

        // The header is made 40dp taller than the status bar and gets the status bar height as top
        // padding, so its content sits below the status bar. For example, a 24px status bar with
        // 40dp at 120px gives a 144px header.
        val statusHeight = getStatusBarHeight(this)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusHeight + DisplayUtil.dip2px(this, 40f))
        findViewById<View>(R.id.top_layout).layoutParams = layoutParams
        findViewById<View>(R.id.top_layout).setPadding(0, statusHeight, 0, 0)

        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = "信息详情"

        if (intent.getIntExtra("ck", 0) == 1) {
            findViewById<Button>(R.id.save_btn).visibility = View.GONE
        }
        // The "id" extra is required: when it is absent, the !! throws and the screen cannot open.
        val id = intent.getStringExtra("id")!!
        findViewById<Button>(R.id.save_btn).setOnClickListener {
            touDi(id)
        }

        val params = HashMap<String, String>()
        params["id"] = id
        getPost("getZpZhiweixiangqingForWX", params, 1, false)
    }

    private fun touDi(id: String) {
        val dialog = AlertDialog.Builder(this).setTitle("温馨提示")
            .setPositiveButton("确定") { dialogInterface, _ ->
                dialogInterface.cancel()

                val params = HashMap<String, String>()
                params["zhiweiId"] = id
                getPost("touajianliForWX", params, 2, false)
            }
            .setNegativeButton("取消") { dialogInterface, _ ->
                dialogInterface.cancel()
            }.create()
        // Back presses cannot dismiss the dialog, so only its two buttons close it. Only the
        // confirm button sends the application.
        dialog.setCancelable(false)
        dialog.setMessage("确定应聘该职位吗?")
        dialog.show()
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (code == 1) {
            val jsonObject = obj.get("result").asJsonObject
            // Each field falls back to an empty string when it is missing or JSON null. For
            // example, a missing zwlb gives the title "/" followed by zwmc.
            val zwmc = if (jsonObject.get("zwmc") != null && !jsonObject.get("zwmc").isJsonNull)
                jsonObject.get("zwmc").asString else ""
            val zwlb = if (jsonObject.get("zwlb") != null && !jsonObject.get("zwlb").isJsonNull)
                jsonObject.get("zwlb").asString else ""
            findViewById<TextView>(R.id.tv_zwmc).text = "$zwlb/$zwmc"
            findViewById<TextView>(R.id.tv_org_name).text = if (jsonObject.get("orgName") != null && !jsonObject.get("orgName").isJsonNull)
                jsonObject.get("orgName").asString else ""
            findViewById<TextView>(R.id.tv_zwms).text = if (jsonObject.get("zwms") != null && !jsonObject.get("zwms").isJsonNull)
                jsonObject.get("zwms").asString else ""
        } else if (code == 2) {
            shortToast(this, "投递成功！")
            finish()
        }

    }

}
