package com.calrilia.app.mgb

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.consts.User
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.StringUtil
import com.calrilia.app.mgb.utils.UserUtil

class LoginActivity : BaseActivity() {

    override fun setContentLayout(): Int {
        return R.layout.activity_login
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
        findViewById<TextView>(R.id.common_title_text).text = "登录"

        // The last account that logged in on this device.
        findViewById<EditText>(R.id.login_et_phone).setText(UserUtil.getUserName(this))
        findViewById<EditText>(R.id.login_et_psd).setText(UserUtil.getPassword(this))

        findViewById<Button>(R.id.login_btn).setOnClickListener { login() }
        findViewById<TextView>(R.id.login_tv_forget).setOnClickListener {
            openActivity(ForgetPsdActivity::class.java)
        }
        findViewById<TextView>(R.id.login_tv_per_reg).setOnClickListener { agreement(1) }
        findViewById<TextView>(R.id.login_tv_enterprise_reg).setOnClickListener { agreement(2) }
    }

    /**
     * Type 1 leads to personal registration, 2 to enterprise registration.
     */
    private fun agreement(type: Int) {
        val intent = Intent(this, AgreementActivity::class.java)
        intent.putExtra("type", type)
        startActivity(intent)
    }

    private fun login() {
        val phone = findViewById<EditText>(R.id.login_et_phone).text.toString()
        if (phone.isEmpty() || !StringUtil.isTelPhoneNumber(phone)) {
            showDialog(null, "请输入正确的手机号!", 0)
            return
        }
        val psd = findViewById<EditText>(R.id.login_et_psd).text.toString()
        if (psd.isEmpty() || !StringUtil.isPassword(psd)) {
            showDialog(null, "请填写6-16位数字字母组合密码！", 0)
            return
        }
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["password"] = psd
        getPost("login", params, 1, false)
    }

    /**
     * "result" is the user object; storing it also stores its loginToken for later requests.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        User.setUser(this, obj["result"].asJsonObject)
        UserUtil.setUserName(this, findViewById<EditText>(R.id.login_et_phone).text.toString())
        UserUtil.setPassword(this, findViewById<EditText>(R.id.login_et_psd).text.toString())
        openActivity(MainActivity::class.java)
        finish()
    }
}
