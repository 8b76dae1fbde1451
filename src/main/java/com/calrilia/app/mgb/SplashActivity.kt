/*
 * Checks for a newer app build before entering the main screen. onStart asks for storage
 * permission on API levels above 22 and otherwise goes straight to init. init posts the installed
 * version code to the server, and onSuccess either opens MainActivity or shows a non-cancelable
 * update prompt. Accepting the prompt shows a progress dialog and downloads the package to
 * downfile/mgb.apk. The download callbacks feed the progress bar and percentage text and finally
 * open the saved file.
 */
package com.calrilia.app.mgb

import android.app.AlertDialog
import android.os.Build
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.net.DownloadCallback
import com.calrilia.app.mgb.net.NetUtil
import com.calrilia.app.mgb.utils.FileUtil
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.yanzhenjie.permission.PermissionListener
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RationaleListener
import java.io.File
import java.text.DecimalFormat

class SplashActivity : BaseActivity() {
    override fun initView() {
    }

    /**
     * Shared callback for every permission request made by requestPermissions.
     */
    private val permissionListener: PermissionListener = object : PermissionListener {
        override fun onSucceed(requestCode: Int, grantPermissions: List<String?>) {
            init()
        }

        override fun onFailed(requestCode: Int, deniedPermissions: List<String?>) {
            // Permissions denied with "don't ask again" lead to the settings dialog with request
            // code 200. Other denials ask again, which repeats until the user grants or
            // permanently denies.
            if (AndPermission.hasAlwaysDeniedPermission(this@SplashActivity, deniedPermissions)) {
                AndPermission.defaultSettingDialog(this@SplashActivity, 200)
                    .show()
            } else {
                requestPermissions()
            }
        }
    }

    /**
     * 请求权限
     */
    private fun requestPermissions() {
        AndPermission.with(this)
            .permission(Permission.STORAGE)
            .callback(permissionListener)
            .rationale(object : RationaleListener {
                override fun showRequestPermissionRationale(
                    requestCode: Int,
                    rationale: Rationale?
                ) {
                    AndPermission.rationaleDialog(this@SplashActivity, rationale)
                        .show()
                }
            })
            .start()
    }

    override fun onStart() {
        super.onStart()
        // Runtime permission prompts exist from API 23, so older versions skip to init. Because
        // this runs in onStart, each return to the screen repeats the check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermissions()
        } else {
            init()
        }
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_splash
    }

    private var updatePb: ProgressBar? = null
    private var tvUpdate: TextView? = null
    private var updateDialog: AlertDialog? = null
    /**
     * Byte count reported by onTotal; it stays 0 until that callback arrives.
     */
    private var total = 0
    /**
     * Two fixed decimals, so 0.5 formats as "0.50".
     */
    private val df = DecimalFormat("0.00")

    private fun init() {
        val versioninfo = getVersionInfo()
        // A version code of -1 means the lookup failed, so the update check is skipped.
        if (versioninfo > 0) {
            val par = HashMap<String, Long>()
            par["nowBanbenHao"] = versioninfo
            getPost("getAndroidAPK", par, 1, false)
        } else {
            openActivity(MainActivity::class.java)
        }
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        val c = obj["code"].asInt
        if (c == 200) {
            // A missing or JSON-null result counts as empty, meaning no update; a non-empty string
            // is used as the download URL.
            val result = if (obj["result"] != null && !obj["result"].isJsonNull) {
                obj["result"].asString
            } else {
                ""
            }
            if (result.isNotEmpty()) {
                //有新版本
                val alertDialog = AlertDialog.Builder(this@SplashActivity)
                    .setTitle("温馨提示")
                    .setPositiveButton(
                        "更新"
                    ) { dialog, which ->
                        dialog.cancel()
                        // dilog must run before downLoad so updatePb and tvUpdate exist when the
                        // first onTotal and onNext calls arrive.
                        dilog()
                        downLoad(result)
                    }
                    .create()
                alertDialog.setCancelable(false)
                alertDialog.setMessage("检测到有新版本，请更新！")
                alertDialog.show()
                return
            }
            openActivity(MainActivity::class.java)

        } else {
            openActivity(MainActivity::class.java)
        }
    }

    private fun downLoad(url: String) {
        val filePath = FileUtil.getSaveFilePath(this, "downfile")
        val netDownFilePath = File(filePath, "mgb.apk").absolutePath
        NetUtil.Download(netDownFilePath, url, object : DownloadCallback() {
            override fun onStart() {
            }

            override fun onNext(progress: Int) {
                if (updatePb != null) {
                    updatePb!!.progress = progress
                }
                // Progress 512 of total 1024 gives 0.5 × 100 = 50, shown as "50.00%".
                val rate = progress.toFloat() / total.toFloat() * 100
                if (tvUpdate != null) {
                    tvUpdate!!.text = df.format(rate) + "%"
                }
            }

            // Finishes this screen and passes the saved file to FileUtil.openFile, using the same
            // folder and name as the download target.
            override fun onCancel() {
                finish()
                FileUtil.openFile(
                    File(
                        FileUtil.getSaveFilePath(
                            this@SplashActivity,
                            "downfile"
                        ), "mgb.apk"
                    ), this@SplashActivity
                )
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                // The progress dialog is dismissed first so only the error dialog remains on
                // screen.
                updateDialog?.dismiss()
                showDialog("请求超时", "网络连接失败，请检查！", 1)
            }

            override fun onTotal(total: Int) {
                if (updatePb != null) {
                    updatePb!!.max = total
                }
                this@SplashActivity.total = total
            }
        })
    }

    /**
     * 获取版本信息
     */
    private fun getVersionInfo(): Long {
        // Below Android P the int versionCode is read; from P on, the long longVersionCode is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                val packInfo = packageManager.getPackageInfo(packageName, 0)
                return packInfo.versionCode.toLong()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                val packageInfo = packageManager.getPackageInfo(this.packageName, 0)
                return packageInfo.longVersionCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached only if getPackageInfo threw.
        return -1
    }

    private fun dilog() {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this@SplashActivity)
        val view =
            LayoutInflater.from(this@SplashActivity).inflate(R.layout.update, null)
        updatePb = view.findViewById(R.id.update_pb)
        tvUpdate = view.findViewById(R.id.tv_update)
        alertDialog.setView(view)
        alertDialog.setCancelable(false)
        // Keeps the shown dialog so onError can dismiss it.
        updateDialog = alertDialog.show()
    }
}
