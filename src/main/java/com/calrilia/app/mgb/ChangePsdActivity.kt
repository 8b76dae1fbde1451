/*
 * Lets the user set a new password by entering it twice; after the checks pass it is posted with
 * request code 1, and a success shows a toast and closes the screen.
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
import com.calrilia.app.mgb.utils.StringUtil
import com.calrilia.app.mgb.utils.shortToast
import java.util.HashMap

class ChangePsdActivity : BaseActivity() {

    override fun initView() {

        setAndroidNativeLightStatusBar(false)
        // Same top bar sizing as the other screens: 40dp plus the status bar height, padded down
        // by the status bar height.
        val statusBarHeight = getStatusBarHeight(this)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight + DisplayUtil.dip2px(this, 40f)
        )
        findViewById<View>(R.id.top_layout).layoutParams = params
        findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = "忘记密码"
        findViewById<Button>(R.id.save_btn).setOnClickListener {
            save()
        }
    }

    /**
     * The first entry must be non-empty and pass StringUtil.isPassword, and the second must match
     * it exactly, so a trailing space in either one counts as a mismatch. Only the first entry is
     * sent.
     */
    private fun save() {
        val psdFirst = findViewById<EditText>(R.id.register_et_new_psd).text.toString()
        if (psdFirst.isEmpty() || !StringUtil.isPassword(psdFirst)){
            showDialog(null, "请填写6-16位数字字母组合密码！", 0)
            return
        }
        val psdTwo = findViewById<EditText>(R.id.register_et_repeat_psd).text.toString()
        if (psdTwo.isEmpty() || psdFirst != psdTwo){
            showDialog(null, "两次密码输入不一致！", 0)
            return
        }
        val map = HashMap<String,String>()
        map["password"] = psdFirst
        getPost("modifyPasswordForWX",map,1,false)
    }

    /**
     * Only one request is made from this screen, so the code is not checked.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        shortToast(this,"修改成功！")
        finish()
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_change_psd
    }
}
