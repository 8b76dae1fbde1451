/*
 * Lets the user attach proof images to a task and submit them. Each image picked through
 * ImageSelector is uploaded at once. On success its thumbnail goes into the tu_layout grid ahead
 * of a trailing add tile, and its path, server name and URL prefix are recorded in three
 * collections. A thumbnail's delete button removes it from the grid and from all three
 * collections. The save button sends the collected names and prefixes with the task id and closes
 * the screen once the server answers.
 */
package com.calrilia.app.mgb

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.donkingliang.imageselector.utils.ImageSelector
import com.donkingliang.imageselector.utils.UriUtils
import com.donkingliang.imageselector.utils.VersionUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.mgb.consts.NetConsts
import com.calrilia.app.mgb.consts.User
import com.calrilia.app.mgb.net.NetUtil
import com.calrilia.app.mgb.net.StringCallback
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast

class RwImageActivity : BaseActivity() {
    /**
     * Local paths of uploaded images; save only checks whether this list is empty.
     */
    private var images: ArrayList<String> = ArrayList()
    /**
     * Server picture name mapped to itself, so each name is stored once and can be removed by name
     * directly.
     */
    private var picNames: HashMap<String, String> = HashMap()
    /**
     * Server picture name mapped to the part of the returned httpUrl that is left once that name
     * is taken out.
     */
    private var picPaths: HashMap<String, String> = HashMap()
    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        // The top bar is 40dp plus the status bar height, with top padding equal to the status bar
        // so its content sits below it.
        val height = getStatusBarHeight(this)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DisplayUtil.dip2px(this, 40f) + height
        )
        findViewById<View>(R.id.top_layout).layoutParams = params
        findViewById<View>(R.id.top_layout).setPadding(0, height, 0, 0)

        findViewById<Button>(R.id.common_back).setOnClickListener { finish() }
        val tipText = findViewById<TextView>(R.id.common_title_text)
        tipText.text = "上传任务展示"
        // Seeds the grid with the add tile, which stays the last child from here on.
        addTuAddView()
        // Throws if the launching intent lacks a "taskId" string extra.
        val taskId = intent.getStringExtra("taskId")!!
        findViewById<Button>(R.id.save_btn).setOnClickListener { save(taskId) }
    }

    private fun save(taskId: String) {
        // An empty list stops the request with a prompt, which also keeps listToString from
        // running on empty maps.
        if (images.size <= 0) {
            showDialog(null, "请上传任务证明材料！", 0)
            return
        }
        val par = HashMap<String, String>()
        par["receiverId"] = User.getUser().get("id").asString
        par["taskId"] = taskId
        par["picPaths"] = listToString(picPaths)
        par["picNames"] = listToString(picNames)
        // The response arrives in onSuccess, which toasts and closes the screen.
        getPost("saveTaskZhanshiImgForWX", par, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        shortToast(this, "保存成功！")
        finish()

    }

    /**
     * Joins the values in the map's own iteration order, each followed by a comma, then cuts the
     * last comma: values "a" and "b" build "a,b," and return "a,b". An empty map makes the end
     * index -1, which throws.
     */
    private fun listToString(list: HashMap<String, String>): String {
        val sb = StringBuffer()
        for (str in list.keys) {
            sb.append(list[str]).append(",")
        }
        return sb.substring(0, sb.toString().length - 1)
    }

    private fun uploadImage(path: String) {
        showDialog("正在上传任务证明材料，请稍后...")
        NetUtil.uploadFilePost(NetConsts.getUrl("uploadPicForWX"), path, object : StringCallback() {
            override fun onStart() {}
            override fun onNext(str: String?) {

                if (str.isNullOrEmpty()) {
                    showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                    return
                }
                Log.e("hyh", str)
                try {
                    val jsonElement = JsonParser.parseString(str)
                    if (jsonElement.isJsonObject) {
                        val jsonObject: JsonObject = jsonElement.asJsonObject
                        // A missing "code" or "result" field throws here or below and is handled
                        // by the catch block.
                        val code: Int = jsonObject["code"].asInt
                        if (code == 200) {
                            val result = jsonObject["result"].asJsonObject
                            val picName = result["picNames"].asString
                            images.add(path)
                            val gridLayout = findViewById<GridLayout>(R.id.tu_layout)
                            // Removes the last child, which is the add tile, so the new thumbnail
                            // takes its place and the tile is appended again after it.
                            gridLayout.removeViewAt(findViewById<GridLayout>(R.id.tu_layout).childCount - 1)
                            addTuView(path, picName)
                            addTuAddView()
                            picNames[picName] = picName
                            // Stores the URL with the picture name taken out: an httpUrl of
                            // "dir/a.jpg" with picName "a.jpg" yields "dir/". replace removes
                            // every occurrence of the name, not only the trailing one.
                            picPaths[picName] = result["httpUrl"].asString.replace(picName, "")
                            shortToast(this@RwImageActivity, "上传成功")
                        } else shortToast(this@RwImageActivity, "上传失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog("服务错误", e.message, 0)
                }
            }

            override fun onError(e: Throwable?) {
                showDialog("请求超时", "网络连接失败，请检查！", 0)
            }

            override fun onCancel() {
                dismissDialog()
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1001 is the request code passed to ImageSelector in addTuAddView; only the first
        // selected path is uploaded, matching single-selection mode.
        if (requestCode == 1001 && data != null) {
            val images =
                data.getStringArrayListExtra("select_result")
            if (images != null && images.size > 0) {
                uploadImage(images[0])
            }
        }
    }

    private fun addTuView(path: String, picName: String) {
        val tuView: RelativeLayout =
            LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        val imageView = tuView.findViewById<ImageView>(R.id.register_image)
        val del = tuView.findViewById<Button>(R.id.register_image_del)
//加载图片
        if (VersionUtils.isAndroidQ()) {
            val uri: Uri = UriUtils.getImageContentUri(this, path)
            Glide.with(this).load(uri).into(imageView)
        } else {
            Glide.with(this).load(path).into(imageView)
        }

        // The listener captures this thumbnail's path and name, so deleting removes its own
        // entries; images.remove drops only the first equal path.
        del.setOnClickListener({
            findViewById<GridLayout>(R.id.tu_layout).removeView(tuView)
            images.remove(path)
            picNames.remove(picName)
            picPaths.remove(picName)
        })
        findViewById<GridLayout>(R.id.tu_layout).addView(tuView)
    }

    private fun addTuAddView() {
        val selectView: LinearLayout =
            LayoutInflater.from(this).inflate(R.layout.register_image_select, null) as LinearLayout
        val button = selectView.findViewById<Button>(R.id.register_add)
        // Opens the picker in single mode with the camera enabled; the result returns to
        // onActivityResult under code 1001.
        button.setOnClickListener {
            ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(true) //设置是否单选
                .start(this@RwImageActivity, 1001) // 打开相册
        }
        findViewById<GridLayout>(R.id.tu_layout).addView(selectView)
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_rw_image
    }
}
