/*
 * Builds the account screen: menu rows open the password, registration, resume and about screens,
 * and the logout button asks for confirmation before posting a logout request with the current
 * token. onSuccess treats the response as a finished logout: it clears the stored user, calls
 * AppManager's finishAllActivity and opens LoginActivity. loginVerify fills the profile: with no
 * stored user it shows a login prompt, otherwise init writes name, sex and phone into the views.
 * Every lookup uses view!!, so the handlers, loginVerify and init must run only while the
 * fragment's view exists.
 */
package com.calrilia.app.mgb.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.AboutActivity
import com.calrilia.app.mgb.AppManager
import com.calrilia.app.mgb.ChangePsdActivity
import com.calrilia.app.mgb.ChangeRegActivity
import com.calrilia.app.mgb.LoginActivity
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.ResumeActivity
import com.calrilia.app.mgb.consts.User

class MyFragment : BaseFragment() {


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<Button>(R.id.my_loginout_btn).setOnClickListener {
            logout()
        }

        view!!.findViewById<LinearLayout>(R.id.tv_xtgl_xgmm).setOnClickListener {
            openActivity(ChangePsdActivity::class.java)
        }

        view!!.findViewById<LinearLayout>(R.id.tv_xtgl_xgzcxx).setOnClickListener {
            // Started for result with request code 99, but onActivityResult only calls super, so
            // what comes back does not refresh this screen.
            this.startActivityForResult(Intent(requireContext(), ChangeRegActivity::class.java), 99)
        }

        view!!.findViewById<LinearLayout>(R.id.tv_xtgl_xgjl).setOnClickListener {
            openActivity(ResumeActivity::class.java)
        }

        view!!.findViewById<LinearLayout>(R.id.tv_xtgl_about).setOnClickListener {
            openActivity(AboutActivity::class.java)
        }
    }


    /**
     * 退出登录
     */
    private fun logout() {
        try {
            dialog = (
                AlertDialog.Builder(requireContext())
                    .setTitle("提示")
                    .setPositiveButton("确定") { dialog, _ ->
                        dialog.cancel()
                        // The body is built only after the user confirms: the current token plus
                        // an extData object holding a fixed service id.
                        val jsonObject = JsonObject()
                        jsonObject.addProperty("token", User.token)
                        val extData = JsonObject()
                        extData.addProperty("SYSLOGIN_SERVICEID", "KDPF-SERVER-HGB")
                        jsonObject.add("extData", extData)
                        // onSuccess below ignores both its code and isRefresh arguments, so any
                        // success it receives is treated as a completed logout.
                        getPost("logout", jsonObject, 1, false)
                    }
                    .setNegativeButton("取消") { dialog, _ -> dialog.cancel() }
                    .create()
            )
            // The message is set on the stored dialog, not on the builder, so it
            // applies to the created dialog.
            dialog?.setMessage("您确定要退出登录吗？")
            dialog?.show()
        } catch (e: Exception) {
            // If the dialog cannot be built or shown, the error is only printed, no dialog appears
            // and the user stays logged in.
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // The user is cleared first, so a later loginVerify finds no user and shows the login
        // prompt instead of the old profile.
        User.setUser(requireContext(), null)
        AppManager.getInstance().finishAllActivity()
        startActivity(Intent(requireContext(), LoginActivity::class.java))
    }

    override fun setContentLayout(): Int {
        return R.layout.fragment_my
    }


    /**
     * 验证是否登录
     */
    fun loginVerify() {
        // A missing user shows the prompt and skips init, which reads its fields from the stored
        // user object.
        if (User.getUser() == null) {
            showDialog(null, "您未登录，请先登录！", 2)
        } else {
            init()
        }
    }


    /**
     * 初始化页面
     */
    private fun init() {
        val user = User.getUser()
        // A JSON null name becomes an empty string; for a name "abc" the header reads "abc    您好"
        // and the name row reads "abc".
        val name = (if (user["userRealname"].isJsonNull) "" else user["userRealname"]?.asString)
        view!!.findViewById<TextView>(R.id.tv_tou_zh).text = "$name    您好"
        view!!.findViewById<TextView>(R.id.my_xm_tv).text = name

        //性别
        view!!.findViewById<TextView>(R.id.my_xb_tv).text =
            (if (user["sex"].isJsonNull) "" else user["sex"].asString)
        //手机号码
        view!!.findViewById<TextView>(R.id.my_phone_tv).text =
            (if (user["phone"].isJsonNull) "" else user["phone"].asString)
    }
}
