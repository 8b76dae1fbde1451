/*
 * Supplies a base Fragment that inflates a layout chosen by the subclass and wraps POST requests,
 * so that subclasses receive only parsed, successful JSON. Each request overload builds its URL
 * from a key through NetConsts and counts requests in flight in dialogInt, so one shared progress
 * dialog opens on the first start and closes when cancels bring the count back to zero. Replies
 * are parsed with Gson. A JSON object whose code is 200, or any JSON array, goes to the matching
 * onSuccess override, and other objects go to a toast or to errorResult, which maps the server's
 * error type to an alert from showDialog.
 */
package com.calrilia.app.mgb.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.mgb.AppManager
import com.calrilia.app.mgb.LoginActivity
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.consts.NetConsts
import com.calrilia.app.mgb.net.NetUtil
import com.calrilia.app.mgb.net.StringCallback
import com.calrilia.app.mgb.utils.shortToast

/**
 * requireContext and requireActivity throw when the fragment is detached, so the helpers below
 * work only while it is attached.
 */
abstract class BaseFragment : Fragment() {

    /**
     * The loading dialog built by ProgressDialog and closed by dismiss or onDestroy.
     */
    private var mDialog: Dialog? = null
    /**
     * The last alert built by showDialog; each call overwrites it.
     */
    protected var dialog: AlertDialog? = null
    private var animationDrawable: AnimationDrawable? = null
    /**
     * Counts requests started but not yet cancelled. With two overlapping requests it goes 1 then
     * 2, and the loading dialog stays up until both onCancel calls bring it back to 0.
     */
    protected var dialogInt = 0

    /**
     * The layout resource id that onCreateView inflates.
     */
    abstract fun setContentLayout(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(setContentLayout(), container, false)
    }

    /**
     * Returns the status bar height in pixels, or 0 when the platform does not define the
     * dimension.
     */
    protected fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId: Int =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }

        return result
    }

    /**
     * Both branches lay the content out behind the status bar. The assignment replaces every
     * earlier systemUiVisibility flag instead of adding to them, so true gives dark status bar
     * icons and false drops the light-status-bar flag.
     */
    protected fun setAndroidNativeLightStatusBar(dark: Boolean) {
        val decor: View = requireActivity().window.decorView
        if (dark) {
            decor.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    protected fun openActivity(cls: Class<*>) {
        startActivity(Intent(requireActivity(), cls))
    }

    /**
     * The caller's callback is passed straight through, so this overload has no loading dialog, no
     * counter and no JSON handling.
     */
    protected fun getPost(key: String, map: Map<String, Any?>?, callback: StringCallback) {
        NetUtil.netPost(NetConsts.getUrl(key), map, callback)
    }

    /**
     * Sends a JSON body. code and isRefresh are handed back to onSuccess unchanged, so a subclass
     * can tell which request answered. For a non-200 object this overload shows only the message
     * field as a toast and skips errorResult.
     */
    protected fun getPost(key: String, json: JsonObject?, code: Int, isRefresh: Boolean) {
        NetUtil.netPost(NetConsts.getUrl(key), json, object : StringCallback() {
            override fun onStart() {
                // Only the first of several concurrent requests opens the loading dialog.
                if (dialogInt == 0) ProgressDialog()
                dialogInt++
            }

            override fun onNext(t: String) {
                // An empty body shows an alert and skips parsing; the counter is left for
                // onCancel.
                if (t == null || t.isEmpty()) {
                    showDialog("请求失败", "", 0)
                    return
                }

                try {
                    val element: JsonElement = JsonParser.parseString(t)
                    if (element.isJsonObject) {
                        val obj: JsonObject = element.asJsonObject
                        val status = obj["code"]
                        // If the code field is missing, obj["code"] is null and asInt throws,
                        // which lands in the catch below.
                        if (status.asInt == 200) {
                            onSuccess(obj, code, isRefresh)
                        } else {
                            shortToast(requireContext(), obj["message"].asString)
                        }
                    } else if (element.isJsonArray) {
                        // Arrays skip the code check entirely. JSON primitives or null match
                        // neither branch and produce no callback.
                        onSuccess(element.asJsonArray, code, isRefresh)
                    }
                } catch (exception: Exception) {
                    // Parse failures and missing fields end here, and the exception message
                    // becomes the alert title.
                    exception.printStackTrace()
                    showDialog(exception.message, "", 0)
                }
            }

            override fun onError(e: Throwable) {}

            // The only place the counter goes down; the loading dialog closes when it reaches 0.
            override fun onCancel() {
                dialogInt -= 1
                if (dialogInt == 0) dismiss()
            }
        })
    }

    /**
     * Sends a map body. Non-200 replies go through errorResult, and network failures show a
     * connection alert.
     */
    protected fun getPost(key: String, map: Map<String, Any?>?, code: Int, isRefresh: Boolean) {
        NetUtil.netPost(NetConsts.getUrl(key), map, object : StringCallback() {
            override fun onStart() {
                if (dialogInt == 0) ProgressDialog()
                dialogInt++
            }

            override fun onNext(t: String) {
                if (t == null || t.isEmpty()) {
                    showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                    return
                }

                try {
                    val element: JsonElement = JsonParser.parseString(t)
                    if (element.isJsonObject) {
                        val obj: JsonObject = element.asJsonObject
                        val status = obj["code"]
                        if (status.asInt == 200) {
                            onSuccess(obj, code, isRefresh)
                        } else {
                            errorResult(obj)
                        }
                    } else if (element.isJsonArray) {
                        onSuccess(element.asJsonArray, code, isRefresh)
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    showDialog("服务错误", exception.message, 0)
                }
            }

            override fun onError(e: Throwable) {
                showDialog("请求超时", "网络连接失败，请检查！", 0)
            }

            override fun onCancel() {
                dialogInt -= 1
                if (dialogInt == 0) dismiss()
            }

        })
    }

    open fun OnRefresh() {}

    open fun OnLoad() {}

    open fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {}

    open fun onSuccess(array: JsonArray, code: Int, isRefresh: Boolean) {}

    /**
     * Reads error.type and error.message and picks an alert. errorMessageText keeps only the text
     * after the first colon, so "x: bad id" becomes " bad id". A missing field throws, and the
     * catch in onNext handles it.
     */
    protected fun errorResult(obj: JsonObject) {
        val errorType = obj["error"].asJsonObject["type"].asString
        val errorMessage = obj["error"].asJsonObject["message"].asString
        var errorMessageText = errorMessage

        if (errorMessage.indexOf(":") != -1) {
            errorMessageText = errorMessage.substring(errorMessage.indexOf(":") + 1)
        }

        // For this type the full message is itself a JSON array of objects holding defaultMessage.
        // The entries are numbered, so two entries "a" and "b" give "1. a\r\n2. b\r\n".
        if (errorType == "org.springframework.web.bind.MethodArgumentNotValidException") {
            val array: JsonArray = JsonParser.parseString(errorMessage).asJsonArray
            var index = 0

            var msg = ""

            for (element in array) {
                msg += "${++index}. ${
                    element.asJsonObject["defaultMessage"].asString
                }\r\n"
            }

            showDialog("参数错误", msg, 0)
        } else if (errorType == "com.calrilia.framework.core.exception.ParameterValidException") {
            // A message that mentions the token uses action 2, which sends the user back to login.
            if (errorMessageText.contains("companyUserToken")) {
                showDialog("会话失效", "请重新登录!", 2)
            } else {
                showDialog("逻辑校验错误", errorMessageText, 0)
            }
        } else if (errorType == "com.calrilia.framework.core.exception.AuthException") {
            showDialog("身份认证错误", errorMessageText, 0)
        } else if (errorType == "com.calrilia.framework.core.exception.PermissionException") {
            showDialog("会话失效", "请重新登录!", 2)
        } else if (errorType == "com.calrilia.framework.app.zuul.core.exception.TokenInvalidException") {
            showDialog("会话失效", "请重新登录!", 2)
        } else if (errorType == "org.springframework.data.redis.RedisConnectionFailureException") {
            showDialog("请求超时", "redis连接问题$errorMessageText", 0)
        } else if (errorType == "com.netflix.hystrix.exception.HystrixRuntimeException") {
            showDialog("请求超时", getServerInstanceName(errorMessageText) + " 服务正忙,请稍后重试", 0)
        } else if (errorType == "org.springframework.web.client.HttpClientErrorException"
            || errorType == "org.springframework.web.client.HttpServerErrorException"
            || errorType == "org.springframework.web.client.RestClientException"
        ) {
            // For HTTP client errors, follows the nested child errors to the innermost one and
            // shows its code and its message after the first colon.
            val errorObj = getErrorRecursive(obj)
            var data = errorObj["error"].asJsonObject["message"].asString

            if (data.indexOf(":") != -1) {
                data = data.substring(data.indexOf(":") + 1)
            }

            showDialog("服务校验错误(" + errorObj["code"].asInt + ")", data, 0)
        } else if (errorType == "java.lang.IllegalStateException"
            || errorType == "org.springframework.retry.RetryException"
            || errorMessage.contains("No instances available for")
        ) {
            // These types, or any message with "No instances available for", are shown as an
            // unavailable service, named from the message.
            showDialog(
                "请求超时",
                getServerInstanceName(errorMessageText) + " 服务暂不可用,请稍后重试",
                0
            )
        } else {
            showDialog("服务错误", errorMessageText, 0)
        }
    }

    /**
     * Follows error.child until it is absent or JSON null. Every level must hold an error object,
     * or the lookup throws.
     */
    private fun getErrorRecursive(errorResult: JsonObject): JsonObject {
        var jsonObject = errorResult
        val child = jsonObject["error"].asJsonObject["child"]

        if (child != null && !child.isJsonNull) {
            jsonObject = child.asJsonObject

            return getErrorRecursive(jsonObject)
        }

        return jsonObject
    }

    private fun getServerInstanceName(errorMessageText: String?): String {
        var serverName: String = ""
        if (errorMessageText == null || errorMessageText.isEmpty()) return serverName

        // the instance name follows a fixed-length section starting at "errorPre"
        var beginIndex = errorMessageText.indexOf("errorPre") + 27
        // The name starts 28 characters after the start of "errorPre". If "errorPre" is absent,
        // indexOf gives -1, so the name is the text from index 27 on; a shorter text has no name.
        if (beginIndex + 1 > errorMessageText.length) return serverName
        // With "errorPre" at index 10, beginIndex is 37 and the name is the substring from index
        // 38.
        serverName = errorMessageText.substring(beginIndex + 1)

        return serverName
    }

    /**
     * Action 0 only closes the alert, 1 also finishes every activity through AppManager, and 2
     * does that and then opens LoginActivity. A null or empty title falls back to a default title.
     * Exceptions while building the alert, such as when the fragment is detached, are printed and
     * no alert appears.
     */
    fun showDialog(title: String?, msg: String?, action: Int) {
        try {
            dialog = AlertDialog.Builder(requireContext()).setTitle(
                if (title == null || title.isEmpty()) "温馨提示" else title
            ).setPositiveButton("确定", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.cancel()
                    if (action == 1) {
                        AppManager.getInstance().finishAllActivity()
                    } else if (action == 2) {
                        AppManager.getInstance().finishAllActivity()
                        startActivity(Intent(requireContext(), LoginActivity::class.java))
                    }
                }
            }).create()
            dialog?.setMessage(msg)
            dialog?.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Inflates the loading view, starts its frame animation looping and shows it in a dialog that
     * a touch outside cannot close. The cast throws if the drawable is not an AnimationDrawable.
     */
    fun ProgressDialog() {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.progress_view, null)
        val loadingImage: ImageView = view.findViewById(R.id.progress_view)
        loadingImage.setImageResource(R.drawable.progress_dialog_loding)

        animationDrawable = loadingImage.drawable as AnimationDrawable
        animationDrawable?.isOneShot = false

        animationDrawable?.start()
        mDialog = Dialog(requireContext())
        mDialog?.setContentView(view)
        mDialog?.setCanceledOnTouchOutside(false)
        mDialog?.show()
    }

    /**
     * Closes the loading dialog and stops the animation whatever dialogInt holds, so a request
     * still in flight does not leave the dialog open after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDialog?.dismiss()
        animationDrawable?.stop()
    }

    /**
     * Called when dialogInt drops to 0. It stops the animation together with the dialog, but only
     * if the dialog is showing.
     */
    fun dismiss() {
        if (mDialog?.isShowing!!) {
            mDialog?.dismiss()
            animationDrawable?.stop()
        }
    }
}
