/*
 * Runs the about screen: opens the user agreement and privacy pages in WebActivity, shows the
 * version name, and on the check-version row posts the current version code to getAndroidAPK. A
 * 200 reply with a non-empty result is treated as the apk address, and accepting the prompt calls
 * dilog and then downLoad. The progress views and dialog set by dilog, and total set by onTotal,
 * are read by the download callbacks, so dilog must run before downLoad starts.
 */
package com.calrilia.app.mgb

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.net.DownloadCallback
import com.calrilia.app.mgb.net.NetUtil
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.FileUtil
import com.calrilia.app.mgb.utils.shortToast
import java.io.File
import java.text.DecimalFormat
import java.util.HashMap

/**
 * 关于
 */
class AboutActivity:BaseActivity(){

    /**
     * Size reported by onTotal; onNext divides progress by it, so 512 of 2048 shows 25.00%.
     */
    private var total = 0
    /**
     * Set only by dilog; until then the ?. calls in the download callbacks skip their updates.
     */
    private var updatePb: ProgressBar? = null
    private var tvUpdate: TextView? = null
    private var updateDialog: AlertDialog? = null
    private val df = DecimalFormat("0.00")

    override fun setContentLayout(): Int {
        return R.layout.activity_about
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val heightPx = getStatusBarHeight(this)
        // Header height is 40dp converted by dip2px plus the status bar height; with 120px and
        // 72px it is 192px, and the top padding keeps the content below the status bar.
        val localLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40.0f) + heightPx)
        findViewById<View>(R.id.top_layout).layoutParams = localLayoutParams
        findViewById<View>(R.id.top_layout).setPadding(0, heightPx, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = "关于"
        findViewById<TextView>(R.id.yhxy).setOnClickListener {
            val intent = Intent(this,WebActivity::class.java)
            intent.putExtra("title","用户协议")
            intent.putExtra("url","http://www.company.example/yonghuxieyi.html")
            startActivity(intent)
        }
        findViewById<TextView>(R.id.yszc).setOnClickListener {
            val intent = Intent(this,WebActivity::class.java)
            intent.putExtra("title","隐私说明")
            intent.putExtra("url","http://www.company.example/yinsishuoming.html")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.jcxbb).setOnClickListener {
            // getVersionInfo returns -1 on failure, so the request is sent only with a real
            // version code.
            val nowVersionCode = getVersionInfo()
            if (nowVersionCode > 0){
                val map = HashMap<String,Any>()
                map["nowBanbenHao"] = nowVersionCode
                getPost("getAndroidAPK", map, 1, false)
            }
        }
        findViewById<TextView>(R.id.tv_banben).text = "Version "+getVersionName()
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (obj.get("code").asInt == 200){
            // A missing or JSON-null result becomes empty, which means no newer version; otherwise
            // the string is used as the apk address.
            var result = if (obj.get("result") == null || obj.get("result").isJsonNull){
                ""
            }else{
                obj.get("result").asString
            }
            if (result.isNotEmpty()){
                AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setPositiveButton("更新", object : DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // The prompt is cancelled before the progress dialog appears, and the
                            // download starts only after dilog has set the progress views.
                            di?.cancel()
                            dilog()
                            downLoad(result)
                        }

                    }).create().apply {
                        // Not cancelable, so back or an outside tap cannot dismiss the prompt;
                        // only the update button closes it.
                        setCancelable(false)
                        setMessage("检测到有新版本，请更新！")
                        show()
                    }
            }else{
                shortToast(this,"当前已是最新版本")
            }
        }
    }

    // 下载文件并显示进度
    private fun downLoad(url: String) {
        // The apk is written as mgb.apk in the downfile folder; onCancel rebuilds the same path,
        // so both must change together.
        val mgbPath = FileUtil.getSaveFilePath(this, "downfile");
        NetUtil.Download(File(mgbPath, "mgb.apk").absolutePath, url, object : DownloadCallback() {
            override fun onTotal(total: Int) {
                updatePb?.max = total
                this@AboutActivity.total = total
            }

            override fun onStart() {
            }

            override fun onNext(progress: Int) {
                updatePb?.progress = progress
                val rate: Float = progress.toFloat() / total * 100
                tvUpdate?.text = df.format(rate) + "%"
            }

            // Closes the activity and passes the saved apk to FileUtil.openFile.
            override fun onCancel() {
                finish()
                FileUtil.openFile(File(FileUtil.getSaveFilePath(this@AboutActivity, "downfile"), "mgb.apk"), this@AboutActivity)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                // The progress dialog is not cancelable, so it is dismissed here before the error
                // dialog is shown.
                updateDialog?.dismiss()
                showDialog("请求超时", "网络连接失败，请检查！", 0)
            }
        })
    }

    /**
     * 获取当前应用版本号
     */
    private fun getVersionInfo() : Long {
        // Before Android P the int versionCode is read and widened; from P on longVersionCode is
        // used. Either branch returns -1 if the lookup throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return try {
                packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
            } catch (e: Exception) {
                e.printStackTrace()
                -1
            }
        } else {
            return try {
                packageManager.getPackageInfo(packageName, 0).longVersionCode
            } catch (e: Exception) {
                e.printStackTrace()
                -1
            }
        }
    }

    /**
     * 获取当前应用版本名
     */
    private fun getVersionName() : String {
        // On failure the version row shows just "Version ".
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }

    //更新进度条
    private fun dilog() {
        val builder = android.app.AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.update, null)
        updatePb = view.findViewById(R.id.update_pb)
        tvUpdate = view.findViewById(R.id.tv_update)
        builder.setView(view)
        // Not cancelable, so it stays until onError dismisses it or the activity finishes.
        builder.setCancelable(false)
        updateDialog = builder.show()
    }
}
