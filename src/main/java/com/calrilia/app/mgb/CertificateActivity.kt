/*
 * Edits one certificate entry tied to the jianliID passed in the intent: a name, a date chosen
 * from a picker and at most one image. When an "id" extra is present, the screen loads that entry
 * with request code 3 and shows a delete button. Save posts code 1 and delete posts code 2, and
 * onSuccess branches on those codes. An image goes from the selector (request 1001) through
 * onActivityResult to uploadImage, whose reply fills fileName and filePath, which save then sends.
 * The grid tu_layout holds either the add button or a single image cell, and addTuView and its
 * delete button swap between the two.
 */
package com.calrilia.app.mgb

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bumptech.glide.Glide
import com.donkingliang.imageselector.utils.ImageSelector
import com.donkingliang.imageselector.utils.UriUtils
import com.donkingliang.imageselector.utils.VersionUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.mgb.consts.NetConsts
import com.calrilia.app.mgb.net.NetUtil
import com.calrilia.app.mgb.net.StringCallback
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class CertificateActivity : BaseActivity() {

    /**
     * Server path and name of the uploaded image, both empty when no image is attached; save sends
     * them exactly as they stand.
     */
    private var filePath = ""
    private var fileName = ""

    override fun initView() {

        setAndroidNativeLightStatusBar(false)
        // The top bar is made 40dp plus the status bar height tall and padded at the top by that
        // height, so its content sits below the status bar.
        val statusBarHeight = getStatusBarHeight(this)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight + DisplayUtil.dip2px(this, 40f)
        )
        findViewById<View>(R.id.top_layout).layoutParams = params
        findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = "获得证书"
        // The grid starts with only the add button; a loaded or uploaded image replaces it later.
        addTuAddView()
        findViewById<TextView>(R.id.certificate_tv_hdsj).setOnClickListener {
            showTimePicker("获得时间", object : OnTimeSelectListener{
                override fun onTimeSelect(date: Date?, v: View?) {
                    findViewById<TextView>(R.id.certificate_tv_hdsj).text = getTime(date!!)
                }
            })
        }
        // The !! throws if the caller did not pass "jianliID", so this screen needs it to open.
        val jianliID = intent.getStringExtra("jianliID")!!
        // A non-empty id means an existing entry is being edited; without it no load is made and
        // no delete handler is set.
        val mId = intent.getStringExtra("id")
        if (!mId.isNullOrEmpty()){
            findViewById<Button>(R.id.delete_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.delete_btn).setOnClickListener {
                delete(mId)
            }
            //加载数据
            val map = HashMap<String,String>()
            map["id"] = mId
            getPost("getHdzsByIdForWX",map,3,false)
        }
        findViewById<Button>(R.id.save_btn).setOnClickListener {
            // mId is read once here and captured, so the save button always sends the id the
            // screen was opened with.
            saveOrUpdate(mId,jianliID)
        }
    }

    /**
     * Checks the name first and then the date, stopping at the first blank one with a toast and
     * focus on that field. The id key is added only when editing, so the same call serves both
     * create and update.
     */
    private fun saveOrUpdate(mId: String?,jianliID:String) {
        if (findViewById<EditText>(R.id.certificate_tv_zsmc).text.isNullOrBlank()){
            shortToast(this,"请输入证书名称")
            setFocus(findViewById<EditText>(R.id.certificate_tv_zsmc))
            return
        }
        if (findViewById<TextView>(R.id.certificate_tv_hdsj).text.isNullOrBlank()){
            shortToast(this,"请选择获得时间")
            setFocus(findViewById<TextView>(R.id.certificate_tv_hdsj))
            return
        }
        val map = HashMap<String,String>()
        if (!mId.isNullOrEmpty()){
            map["id"] = mId
        }
        map["jianliId"] = jianliID
        map["zsmc"] = findViewById<EditText>(R.id.certificate_tv_zsmc).text.toString()
        map["hdsj"] = findViewById<TextView>(R.id.certificate_tv_hdsj).text.toString()
        // Empty strings are sent when no image was attached or the attached one was removed.
        map["fileName"] = fileName
        map["filePath"] = filePath
        getPost("saveZpJianliHdzsForWX",map,1,false)
    }

    private fun delete(mId: String) {
        val map = HashMap<String,String>()
        map["id"] = mId
        getPost("deleteHdzsForWX",map,2,false)
    }

    /**
     * Codes 1 and 2 both set result 1006 and close the screen; code 3 fills the form from the
     * loaded record.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (code == 1){//保存成功
            shortToast(this,"保存成功！")
            setResult(1006)
            finish()
        }else if (code == 2){//删除成功
            shortToast(this,"删除成功！")
            setResult(1006)
            finish()
        }else if (code == 3){
            // Each field falls back to an empty string when it is absent or JSON null, so a
            // partial record still loads.
            val result = obj["result"].asJsonObject
            findViewById<EditText>(R.id.certificate_tv_zsmc).setText(if (result["zsmc"]!=null && !result["zsmc"].isJsonNull) { result["zsmc"].asString }else{""})
            // The picker writes "yyyy-MM-dd", so a loaded date like "2020-05-17" is shown whole and
            // resaved as it is; a missing or shorter hdsj is shown as it is, empty or short.
            findViewById<TextView>(R.id.certificate_tv_hdsj).text = (if (result["hdsj"]!=null && !result["hdsj"].isJsonNull){ result["hdsj"].asString }else{""}).take(10)
            fileName = if (result["fileName"]!=null && !result["fileName"].isJsonNull) { result["fileName"].asString }else{""}
            filePath = if (result["filePath"]!=null && !result["filePath"].isJsonNull) { result["filePath"].asString }else{""}
            // A saved image is shown from the server path joined with the file name; clearing
            // the grid first drops the add button so only this image remains. Without an image
            // the add button stays.
            if (fileName.isNotEmpty()) {
                findViewById<GridLayout>(R.id.tu_layout).removeAllViews()
                addTuView("$filePath$fileName")
            }
        }
    }

    private fun uploadImage(path: String) {
        showDialog("正在上传证书，请稍后...")
        // A non-200 reply only shows a toast and keeps the previous fileName and filePath.
        NetUtil.uploadFilePost(NetConsts.getUrl("uploadHdzsPicToFastDFS0ForWX"), path, object : StringCallback() {
            override fun onNext(response: String?) {
                if (response.isNullOrEmpty()) {
                    showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                    return
                }
                Log.e("hyh", response)
                val jsonElement = JsonParser.parseString(response)
                try {
                    if (jsonElement.isJsonObject) {
                        val jsonObject = jsonElement.asJsonObject
                        // A missing "code" or "result" key throws here, which the catch below
                        // turns into a service error dialog.
                        val code = jsonObject["code"].asInt
                        if (code == 200) {
                            val result = jsonObject["result"].asJsonObject
                            fileName = result["fileName"].asString
                            filePath = result["filePath"].asString
                            // On success the preview loads the picked local path, not the server
                            // path that is stored.
                            findViewById<GridLayout>(R.id.tu_layout).removeAllViews()
                            addTuView(path)
                            shortToast(this@CertificateActivity, "图片上传成功")
                        } else {
                            shortToast(this@CertificateActivity, "图片上传失败")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog("服务错误", e.message, 0)
                }
            }

            override fun onStart() {}
            override fun onError(throwable: Throwable) {
                showDialog("请求超时", "网络连接失败，请检查！", 0)
            }
            // Only cancel closes the progress dialog; start does nothing here.
            override fun onCancel() {
                dismissDialog()
            }
        })
    }

    /**
     * Only request 1001 from the selector opened in addTuAddView is handled, and only the first
     * path in select_result is uploaded. Missing data or an empty list does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            if (data != null) {
                val mSelectPath = data.getStringArrayListExtra("select_result")
                if (mSelectPath != null && mSelectPath.size > 0) {
                    val url = mSelectPath[0]
                    uploadImage(url)
                }
            }
        }
    }

    /**
     * @param title             标题
     */
    fun showTimePicker(title: String?, listener: OnTimeSelectListener?) {
        // The type array turns on only year, month and day. The picker always opens on today's
        // date, not on the date already shown.
        val pvTime = TimePickerBuilder(this, listener)
            .setTitleText(title)
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .build()
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }


    /**
     * Inflates one image cell for path and adds it to the grid. Its delete button removes the
     * cell, puts the add button back and clears fileName and filePath, so a later save sends no
     * image.
     */
    private fun addTuView(path: String) {
        val layout =
            LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        val imageView = layout.findViewById<ImageView>(R.id.register_image)
        val imageViewDel = layout.findViewById<Button>(R.id.register_image_del)
        // On Android Q and later a picked file path is loaded through a content URI rather than
        // directly; a server address is loaded directly.
        if (VersionUtils.isAndroidQ() && !path.contains("://")) {
            val uri = UriUtils.getImageContentUri(this, path)
            Glide.with(this).load(uri).into(imageView)
        } else {
            Glide.with(this).load(path).into(imageView)
        }
        imageViewDel.setOnClickListener {
            findViewById<GridLayout>(R.id.tu_layout).removeView(layout)
            addTuAddView()
            fileName = ""
            filePath = ""
        }
        findViewById<GridLayout>(R.id.tu_layout).addView(layout);
    }

    /**
     * Adds the cell whose button opens the single-pick image selector with the camera enabled; the
     * result comes back to onActivityResult under 1001.
     */
    private fun addTuAddView(){
        val layout =
            LayoutInflater.from(this).inflate(R.layout.register_image_select, null) as LinearLayout
        val butAdd = layout.findViewById<Button>(R.id.register_add)
        butAdd.setOnClickListener {
            ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(true) //设置是否单选
                .start(this, 1001)
        }
        findViewById<GridLayout>(R.id.tu_layout).addView(layout);
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_certificate
    }

    fun getTime(date: Date): String { //可根据需要自行截取数据显示
        // Uses the default locale and time zone; a picked day gives a ten-character string such as
        // 2020-05-17.
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(date)
    }
}
