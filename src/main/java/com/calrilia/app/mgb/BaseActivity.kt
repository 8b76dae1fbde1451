/*
 * Gives every screen a shared base: onCreate registers the activity with AppManager, sets up a
 * transparent status-bar layout, sets the subclass layout and then calls initView. Subclasses send
 * POST requests through the getPost overloads, whose key is resolved by NetConsts.getUrl. The
 * overloads without a callback parse the reply as JSON, pass good bodies to onSuccess along with
 * the caller's code and refresh flag, and turn error bodies into alert dialogs through
 * errorResult. The counter dialogInt opens the animated loading dialog mDialog when a request
 * starts at zero and closes it when onCancel brings the count back to zero. A separate lazily
 * built ProgressDialog backs the showDialog/setMessage/dismissDialog helpers, and onDestroy closes
 * both dialogs.
 */
package com.calrilia.app.mgb

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.mgb.consts.NetConsts
import com.calrilia.app.mgb.consts.User
import com.calrilia.app.mgb.net.NetUtil
import com.calrilia.app.mgb.net.StringCallback

/**
 * Subclasses supply the layout and view setup, and may override the onSuccess hooks to receive
 * parsed replies.
 */
abstract class BaseActivity : AppCompatActivity() {


    /**
     * Stays null until newDialog runs, which happens on the first call to setMessage or to either
     * progress showDialog.
     */
    private var progressDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pairs with finishActivity in onDestroy, so AppManager can close every open screen, for
        // example on logout.
        AppManager.getInstance().addActivity(this)

        // Window flags are set before setContentView; setStatusBarVisible then replaces
        // systemUiVisibility outright, so only LAYOUT_FULLSCREEN is left set afterwards.
        setStatusBarColor()
        setStatusBarVisible(true)
        setContentView(setContentLayout())

        // Runs after setContentView, so subclasses can look up their views here.
        this.initView()

    }

    protected fun setStatusBarColor() {
        // On Lollipop and newer, the window must draw system bar backgrounds with translucency
        // cleared for the transparent statusBarColor to apply, and the layout flags let content
        // extend under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val decorView = getWindow().decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            this.window.statusBarColor = Color.TRANSPARENT
        } else {
            val localLayoutParams = this.window.attributes
            // On older versions, translucent status and navigation flags are OR-ed into the
            // existing flags, so flags already set stay in place.
            localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or localLayoutParams.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            window.attributes = localLayoutParams
        }
    }

    /**
     * 设置状态栏文字颜色
     */
    protected fun setAndroidNativeLightStatusBar(dark:Boolean) {
        val decorView = window.decorView
        // Each branch replaces the whole flag set: true asks for dark status-bar icons through
        // LIGHT_STATUS_BAR, and false restores the stable fullscreen layout.
        if (dark) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * 设置状态栏是否可见
     * @param show
     */
    protected fun setStatusBarVisible(show:Boolean) {
        // Both branches lay content out under the status bar; only false adds FULLSCREEN, which
        // hides the bar.
        if (show) {
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * 获取状态栏高度
     * @param context
     * @return
     */
    protected fun getStatusBarHeight(context: Context):Int {
        var result = 0
        // Looks up the platform dimension by name; when it is not found the id is 0 and the method
        // returns 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }


    /**
     * Layout resource id that onCreate passes to setContentView.
     */
    abstract fun setContentLayout():Int

    /**
     * Called once from onCreate, after the content view exists.
     */
    abstract fun initView()


    /**
     * 打开界面
     * @param cls
     */
    protected fun openActivity(cls: Class<*>) {
        // Plain explicit intent with no extras or flags; the current activity stays on the back
        // stack.
        val intent = Intent(this, cls)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the animated loading dialog and the progress dialog before the activity leaves
        // AppManager.
        dismiss()
        progressDialog?.dismiss()
        AppManager.getInstance().finishActivity(this)
    }


    /**
     * 清空文本控件并设置焦点
     * @param v
     */
    protected fun setFocus(v: View) {
        // Only EditText content is cleared; any other view just receives focus.
        if (v is EditText) {
            v.setText("")
        }
        // Focusability is set before each request, since requestFocus fails on a view that cannot
        // take focus.
        v.isFocusable = true
        v.requestFocus()
        v.isFocusableInTouchMode = true
        v.requestFocusFromTouch()
    }


    /**
     * 获取并验证Select数据
     * @param view
     * @return
     */
    protected fun getSelect(view: AppCompatSpinner):String {
        // A null selection counts as "", like a placeholder.
        val s = view.selectedItem?.toString() ?: ""
        // Text wrapped in dashes is treated as no choice: "-x-" returns "", and so does a lone
        // "-".
        if (s.startsWith("-") && s.endsWith("-")) {
            return ""
        }
        return s
    }

    /**
     * post请求
     * @param key
     * @param json
     */
    protected fun getPost(key:String, json: JsonObject?, callback: StringCallback) {
        // Hands the caller's callback straight to NetUtil, so no loading dialog, JSON parsing or
        // error dialog is involved.
        NetUtil.netPost(NetConsts.getUrl(key), json, callback)
    }

    /**
     * post请求
     * @param key
     * @param params
     */
    protected fun getPost(key:String, params: Map<String, Any?>?, callback: StringCallback) {
        NetUtil.netPost(NetConsts.getUrl(key), params, callback)
    }

    /**
     * post请求(通用)
     * @param key
     * @param params
     */
    protected var dialogInt = 0
    /**
     * Generic request with built-in handling: the code and isRefresh are not read here, only
     * passed back to onSuccess so the subclass can tell replies apart.
     */
    fun getPost(key: String, params: Map<String, Any?>?, code: Int, isRefresh: Boolean) {
        NetUtil.netPost(NetConsts.getUrl(key), params, object : StringCallback() {
            override fun onStart() {
                // Only the first request of an overlapping group opens the loading dialog; later
                // ones only raise the count.
                if (dialogInt == 0) ProgressDialog()
                dialogInt++
            }

            override fun onNext(s: String?) {
                // An empty reply shows an alert and returns without calling onSuccess.
                if (s.isNullOrEmpty()){
                    showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                    return
                }
                Log.e("hyh", s)
                try {
                    val element: JsonElement = JsonParser.parseString(s)
                    if (element.isJsonObject) {
                        val obj = element.asJsonObject
                        // Replies for this key skip the code check and go to onSuccess unchanged.
                        if (key == "getAndroidAPK"){
                            onSuccess(obj, code, isRefresh)
                            return
                        }

                        // A body without a "code" field throws here, and the catch below shows the
                        // exception message.
                        val resultCode: Int = obj["code"].asInt
                        if (resultCode == 200) {
                            onSuccess(obj, code, isRefresh)
                        } else {
                            errorResult(obj)
                        }
                    } else if (element.isJsonArray) {
                        val array = element.asJsonArray
                        onSuccess(array, code, isRefresh)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog("服务错误", e.message, 0)
                }
            }

            override fun onCancel() {
                // The loading dialog closes only when the last outstanding request has ended.
                dialogInt--
                if (dialogInt == 0) dismiss()
            }

            override fun onError(e: Throwable?) {
                // Shows a network alert; dialogInt is not changed here.
                showDialog("请求超时", "网络连接失败，请检查！", 0)
            }
        })
    }

    /**
     * Expects error.type and error.message strings; branches are tested in order, so the first
     * matching type wins.
     */
    private fun errorResult(obj: JsonObject) {
        val type: String = obj["error"].asJsonObject["type"].asString
        val errorMessage: String = obj["error"].asJsonObject["message"].asString
        var message: String = errorMessage
        // Keeps the text after the first colon: "X: bad" becomes " bad", leading space included.
        if (errorMessage.indexOf(":") != -1) {
            message = errorMessage.substring(errorMessage.indexOf(":") + 1)
        }

        // The untrimmed message is parsed as a JSON array of objects with defaultMessage and
        // numbered from 1, so two items give "1. a\r\n2. b\r\n".
        if (type == "org.springframework.web.bind.MethodArgumentNotValidException") {
            val data = JsonParser.parseString(errorMessage).asJsonArray
            var messageText = ""
            var i = 0
            for (item in data) {
                i++
                val msg = item.asJsonObject["defaultMessage"].asString
                messageText += "$i. $msg\r\n"
            }
            showDialog("参数错误", messageText, 0)
        }
        //参数异常
        else if (type == "com.calrilia.framework.core.exception.ParameterValidException") {
            // A message naming the token is treated as an expired session (lx 2, which logs out);
            // other parameter errors only inform.
            if (message.contains("companyUserToken")) {
                showDialog("会话失效", "请重新登录!", 2)
            } else {
                showDialog("逻辑校验错误", message, 0)
            }
        }
        //认证异常
        else if (type == "com.calrilia.framework.core.exception.AuthException") {
            showDialog("身份认证错误", message, 0)
        }
        //权限异常
        else if (type == "com.calrilia.framework.core.exception.PermissionException") {
            // lx 2 clears the stored user and sends the app back to LoginActivity once confirmed.
            showDialog("会话失效", "请重新登录!", 2)
        }
        //令牌失效
        else if (type == "com.calrilia.framework.app.zuul.core.exception.TokenInvalidException") {
            showDialog("会话失效", "请重新登录!", 2)
        }
        //redis连接异常
        else if (type == "org.springframework.data.redis.RedisConnectionFailureException") {
            showDialog("请求超时", "redis连接问题$message", 0)
        }
        //hystrix异常
        else if (type == "com.netflix.hystrix.exception.HystrixRuntimeException") {
            showDialog("请求超时", getServerInstanceName(message) + " 服务正忙,请稍后重试", 0)
        }
        //服务调用异常,取最内层错误
        else if (type == "org.springframework.web.client.HttpClientErrorException" || type == "org.springframework.web.client.HttpServerErrorException" || type == "org.springframework.web.client.RestClientException") {
            // Nested service errors are unwrapped so that the innermost error's message and code
            // are shown.
            val result = getErrorRecursive(obj)
            var messageText: String = result["error"].asJsonObject["message"].asString
            if (messageText.indexOf(":") != -1) {
                messageText = messageText.substring(messageText.indexOf(":") + 1)
            }
            showDialog(
                "服务校验错误(" + result["code"].asInt + ")",
                messageText,
                0
            )
        }
        //服务不可用(没有节点)
        else if (type == "java.lang.IllegalStateException" || type == "org.springframework.retry.RetryException" || errorMessage.contains(
                "No instances available for"
            )
        ) {
            // The substring check on the full message is reached only when no earlier type
            // matched.
            showDialog("请求超时", getServerInstanceName(message) + " 服务暂不可用,请稍后重试", 0)
        }
        //未知
        else {
            // Any unrecognised type shows the message after its first colon.
            showDialog("服务错误", message, 0)
        }
    }

    /**
     * Follows error.child links and returns the deepest object, so a chain A→B→C returns C; every
     * child must itself carry an "error" object.
     */
    protected fun getErrorRecursive(errorResult: JsonObject): JsonObject {
        var result: JsonObject = errorResult
        val child = errorResult["error"].asJsonObject.get("child")
        if (child != null && !child.isJsonNull) {
            result = getErrorRecursive(child.asJsonObject)
        }

        return result
    }

    private fun getServerInstanceName(errorMessageText: String?): String {
        // A null or empty message gives "", so the caller's dialog starts with a space.
        if (errorMessageText.isNullOrEmpty())
            return ""
        val beginText = "errorPre"
        // When the marker is absent, indexOf gives -1 and the offset below counts from there.
        val index = errorMessageText.indexOf(beginText)
        // Returns everything from a fixed offset past the start of "errorPre", or "" when the text
        // is shorter than that offset.
        if (index + 27 + 1 > errorMessageText.length) return ""
        return errorMessageText.substring(index + 27 + 1)
    }

    /**
     * post请求
     * @param params
     */
    fun getPost(key: String, params: JsonObject?, code: Int, isRefresh: Boolean) {
        // Same flow as the Map overload, except the body is a JsonObject, the bypass key differs
        // and the raw reply is not logged.
        NetUtil.netPost(NetConsts.getUrl(key), params, object : StringCallback() {
            override fun onStart() {
                if (dialogInt == 0) ProgressDialog()
                dialogInt++
            }

            override fun onNext(s: String?) {
                if (s.isNullOrEmpty()){
                    showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                    return
                }

                try {
                    val element: JsonElement = JsonParser.parseString(s)
                    if (element.isJsonObject) {
                        val obj = element.asJsonObject
                        //微信登录
                        if (key == "loginAutoWX"){
                            onSuccess(obj, code, isRefresh)
                            return
                        }

                        val resultCode: Int = obj["code"].asInt
                        if (resultCode == 200) {
                            onSuccess(obj, code, isRefresh)
                        } else {
                            errorResult(obj)
                        }
                    } else if (element.isJsonArray) {
                        val array = element.asJsonArray
                        onSuccess(array, code, isRefresh)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog("服务错误", e.message, 0)
                }
            }

            override fun onCancel() {
                dialogInt--
                if (dialogInt == 0) dismiss()
            }

            override fun onError(e: Throwable?) {
                showDialog("请求超时", "网络连接失败，请检查！", 0)
            }
        })
    }

    /**
     * 成功信息
     * @param array
     */
    open fun onSuccess(array: JsonArray, code: Int, isRefresh: Boolean) {}
    /**
     * Default no-op handlers; subclasses override whichever shape of reply they expect.
     */
    open fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {}


    /**
     * 刷新
     */
    open fun OnRefresh() {}

    /**
     * 加载
     */
    open fun OnLoad() {}

    /**
     * 加载动画对话框
     */
    fun ProgressDialog() {
        // Prevents a second loading dialog from stacking over one already showing.
        if (mDialog?.isShowing == true) {
            return
        }
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val v: View = inflater.inflate(R.layout.progress_view, null)
        val loadingView: ImageView = v.findViewById(R.id.progress_view)
        loadingView.setImageResource(R.drawable.progress_dialog_loding)
        // The cast requires progress_dialog_loding to be an animation list; isOneShot false makes
        // it loop until dismiss stops it.
        animationDrawable = loadingView.drawable as AnimationDrawable
        animationDrawable!!.isOneShot = false
        animationDrawable!!.start()
        // Each call builds a new Dialog and replaces the reference, so dismiss only reaches the
        // latest one.
        mDialog = Dialog(this)

        mDialog?.setContentView(v)
        // Only back press can close it; a touch outside does not.
        mDialog?.setCanceledOnTouchOutside(false)
        mDialog?.show()
    }

    private var mDialog: Dialog? = null
    private var animationDrawable: AnimationDrawable? = null

    /**
     * The animation is stopped only when the dialog was still showing.
     */
    fun dismiss() {
        if (mDialog?.isShowing==true) {
            mDialog?.dismiss()
            animationDrawable?.stop()
        }
    }

    /**
     * Holds the most recent alert; each showDialog call replaces it.
     */
    private var dialog: AlertDialog? = null
    /**
     * lx chooses what confirming does: 1 finishes every activity, 2 also clears the user and opens
     * login, and any other value just closes the dialog.
     */
    fun showDialog(
        title: String?,
        msg: String?,
        lx: Int,
        cancel: Boolean = false
    ) {
        try {
            val builder = AlertDialog.Builder(this)
            // A null or empty title falls back to a default caption.
            val dialogTitle = if (title.isNullOrEmpty()) "温馨提示" else title
            // With cancel true a second button is added that only closes the dialog, with no lx
            // action.
            if (cancel) {
                dialog = builder.setTitle(dialogTitle)
                    .setPositiveButton("确定") { dialog, which ->
                        dialog.cancel()
                        if (lx == 1) {
                            AppManager.getInstance().finishAllActivity()
                        } else if (lx == 2) {
                            // The user is cleared before the activities are finished and login is
                            // started, so the login screen starts with no stored user.
                            User.setUser(this@BaseActivity, null)
                            AppManager.getInstance().finishAllActivity()
                            val intent = Intent(this@BaseActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                    }
                    .setNegativeButton("取消")
                    { dialog, which -> dialog.cancel() }
                    .create()
            } else {
                dialog = builder.setTitle(dialogTitle)
                    .setPositiveButton("确定") { dialog, which ->
                        dialog.cancel()
                        if (lx == 1) {
                            AppManager.getInstance().finishAllActivity()
                        } else if (lx == 2) {
                            User.setUser(this@BaseActivity, null)
                            AppManager.getInstance().finishAllActivity()
                            val intent = Intent(this@BaseActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                    }
                    .create()
            }
            // Back press and outside touches cannot close it; one of the buttons must be used.
            dialog?.setCancelable(false)
            dialog?.setMessage(msg)
            dialog?.show()
        } catch (e: Exception) {
            // Any failure while building or showing the alert is printed and otherwise ignored.
            e.printStackTrace()
        }
    }


    protected open fun newDialog() {
        // Creates the dialog with a default loading message but does not show it.
        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage("正在加载中，请稍后...")
        progressDialog!!.setProgressStyle(4)
    }

    protected open fun setMessage(msg: String?) {
        // Builds the dialog on demand so the message can be set before it is first shown.
        if (progressDialog == null) {
            newDialog()
        }
        progressDialog!!.setMessage(msg)
    }

    protected open fun showDialog() {
        if (progressDialog == null) {
            newDialog()
        }
        progressDialog!!.show()
    }

    protected open fun showDialog(msg: String?) {
        if (progressDialog == null) {
            newDialog()
        }
        progressDialog!!.setMessage(msg)
        progressDialog!!.show()
    }

    protected open fun dismissDialog() {
        if (progressDialog != null) {
            // Cancels and then dismisses; the field is kept, so later calls reuse the same dialog.
            progressDialog!!.cancel()
            progressDialog!!.dismiss()
        }
    }
}
