/*
 * Handles a password reset screen: the phone number, ID number and new password are checked
 * locally, then posted to the server. A successful reply shows a toast and closes the screen.
 */
package com.calrilia.app.mgb

import android.widget.LinearLayout

import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.StringUtil
import com.calrilia.app.mgb.utils.shortToast

import kotlinx.android.synthetic.main.activity_forget_psd.*

class ForgetPsdActivity : BaseActivity() {
    override fun setContentLayout(): Int = R.layout.activity_forget_psd

    // Sizes the top bar as 40dp plus the status bar height and pads it by that height, like the
    // other form screens.
    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            DisplayUtil.dip2px(this, 40f) + statusBarHeight)
        top_layout.layoutParams = params
        top_layout.setPadding(0, statusBarHeight, 0, 0)
        common_back.setOnClickListener { finish() }
        common_title_text.text = "忘记密码"

        save_btn.setOnClickListener {
            save()
        }

    }

    // Checks run in order: the phone must pass isTelPhoneNumber, the ID must be non-empty, the new
    // password must pass isPassword, and the repeat must equal it exactly. The first failure shows
    // a dialog and returns without posting.
    private fun save() {
        val phone = register_et_phone.text.toString()
        if(phone.isEmpty() || !StringUtil.isTelPhoneNumber(phone)){
            showDialog(null, "请输入正确的手机号!", 0)
            return
        }
        val idCard = register_et_id_card.text.toString()
        if(idCard.isEmpty()){
            showDialog(null, "请输入注册证件号!", 0)
            return
        }
        val newPsd = register_et_new_psd.text.toString()
        if(newPsd.isEmpty() || !StringUtil.isPassword(newPsd)){
            showDialog(null, "请填写6-16位数字字母组合密码！", 0)
            return
        }
        val repeadPsd = register_et_repeat_psd.text.toString()
        if(repeadPsd.isEmpty() || newPsd != repeadPsd){
            showDialog(null, "两次密码输入不一致！", 0)
            return
        }
        val pareams = HashMap<String, String>()
        pareams["phone"] = phone
        pareams["idCard"] = idCard
        pareams["password"] = newPsd
        // Only the new password is sent; the repeated entry is used solely for the local check.
        getPost("wangjimimaForWX", pareams, 1, false)
    }

    // The reply contents are ignored; any success callback counts as a completed change.
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        shortToast(this, "修改成功！")
        finish()
    }

}
