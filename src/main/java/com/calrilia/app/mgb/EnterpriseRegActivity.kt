/*
 * Handles an enterprise registration screen where the user fills in company details and attaches
 * up to four certificate pictures before submitting. Each picture comes from the image selector
 * via onActivityResult and is uploaded at once; on success its thumbnail replaces the trailing
 * "add" tile, and the server's picture name and group URL are stored under the returned id. The
 * picNames and groupUrls maps, shared by the upload and delete paths, are joined into
 * comma-separated strings when register posts the form. A successful post shows a toast and closes
 * the screen.
 */
package com.calrilia.app.mgb

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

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
import com.calrilia.app.mgb.utils.StringUtil
import com.calrilia.app.mgb.utils.shortToast

import kotlinx.android.synthetic.main.activity_enterprise_reg.*

class EnterpriseRegActivity : BaseActivity() {

    // Paths of successfully uploaded pictures; its size decides whether the add tile is shown,
    // with four being the limit.
    private var images = ArrayList<String>()
    // Server picture names keyed by the upload id, removed again when that thumbnail is deleted.
    private var picNames = HashMap<String, String>()
    private var groupUrls = HashMap<String, String>()

    override fun setContentLayout(): Int = R.layout.activity_enterprise_reg

    // The top bar is 40dp plus the status bar height and is padded at the top by that height, so
    // its content sits below the status bar; e.g. a 60px status bar and 40dp of 120px give a 180px
    // bar with 60px padding. The first add tile is placed here so the picture row starts with one.
    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            DisplayUtil.dip2px(this, 40f) + statusBarHeight)
        top_layout.layoutParams = params
        top_layout.setPadding(0, statusBarHeight, 0, 0)
        common_back.setOnClickListener { finish() }
        common_title_text.text = "企业注册"

        register_btn.setOnClickListener {
            register()
        }

        addTuAddView()
    }

    // Fields are checked in form order and the first empty or invalid one shows a dialog and
    // stops; fax and phone must also pass StringUtil.isCz and isDh. The category is a fixed value,
    // and pictures are optional, so with none uploaded both picture parameters are empty strings.
    private fun register() {
        val orgName = register_et_company_name.text.toString()
        if(orgName.isEmpty()){ showDialog(null, "请输入合法单位名称!", 0); return }
        val addr = register_et_reg_address.text.toString()
        if(addr.isEmpty()){ showDialog(null, "请输入有效注册地址!", 0); return }
        val regAmount = register_et_reg_capital.text.toString()
        if(regAmount.isEmpty()){ showDialog(null, "请输入合法注册资金!", 0); return }
        val legalPerson = register_et_legal_per.text.toString()
        if(legalPerson.isEmpty()){ showDialog(null, "请输入企业法人!", 0); return }
        val fax = register_et_fax.text.toString()
        if(fax.isEmpty() || !StringUtil.isCz(fax)) { showDialog(null, "请输入正确传真号码!", 0); return }
        val offTe = register_et_phone.text.toString()
        if(offTe.isEmpty() || !StringUtil.isDh(offTe)) { showDialog(null, "请输入正确电话号码!", 0); return }
        val params = HashMap<String, String>()
        params["orgName"] = orgName
        params["addr"] = addr
        params["regAmount"] = regAmount
        params["legalPerson"] = legalPerson
        params["fax"] = fax
        params["offTe"] = offTe
        params["orgCategory"] = "劳务"
        params["picname"] = listToString(picNames)
        params["picpath"] = listToString(groupUrls)
        getPost("registerEnterprise", params, 1, false)
    }

    // The response body and code are not read; any success reply counts as a completed
    // registration.
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        shortToast(this, "注册成功！")
        finish()
    }

    // Joins the map's values with commas and cuts the trailing comma, e.g. values "a" and "b" give
    // "a,b"; an empty map gives "". Values follow the map's key iteration order.
    private fun listToString(map: HashMap<String, String>): String{
        val sb = StringBuffer()
        for(key in map.keys){
            sb.append(map[key]).append(",")
        }
        if(sb.isEmpty()){
            return ""
        }
        return sb.substring(0, sb.toString().length - 1)
    }

    private fun uploadImage(path: String)
    {
        showDialog("正在上传证件照，请稍后...")
        // The selected file path is uploaded as-is, and the reply is expected to be a JSON object
        // carrying code, id and a result object.
        NetUtil.uploadFilePost(NetConsts.getUrl("uploadToFastDFSForWX"),path, object : StringCallback(){
            override fun onNext(response: String?) {
                if(response.isNullOrEmpty()){
                    showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                    return
                }
                try {
                    // A non-JSON body throws here and reaches the error dialog below.
                    val jsonElement = JsonParser.parseString(response)
                    // A valid JSON reply that is not an object is silently ignored.
                    if(jsonElement.isJsonObject){
                        val obj = jsonElement.asJsonObject
                        val code = obj["code"]
                        if(code.asInt == 200){
                            val id = obj["id"].asString
                            images.add(path)
                            // The last child is taken to be the add tile, since every success path
                            // keeps that tile at the end of the row.
                            tu_layout.removeViewAt(tu_layout.childCount - 1)
                            addTuView(path, id)
                            // Once four pictures are shown no add tile is restored, which caps
                            // uploads at four.
                            if(images.size < 4){
                                addTuAddView()
                            }
                            // The names are stored only after the thumbnail is added, so a missing
                            // result field throws into the catch after the picture is already
                            // displayed.
                            val result = obj["result"].asJsonObject
                            picNames[id] = result["picNames"].asString
                            groupUrls[id] = result["groupUrl"].asString
                            shortToast(this@EnterpriseRegActivity, "上传成功")
                        }else{
                            shortToast(this@EnterpriseRegActivity, "上传失败")
                        }
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    showDialog("服务错误", e.message, 0)
                }
            }

            override fun onStart() {
            }

            override fun onError(t: Throwable) {
                showDialog("请求超时", "网络连接失败，请检查！", 0)
            }

            override fun onCancel() {
                dismissDialog()
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1001 is the request code passed to ImageSelector in addTuAddView; in single mode only
        // the first selected path is used.
        if (requestCode == 1001 && data != null) {
            val selectList = data.getStringArrayListExtra("select_result")
            if(selectList != null && selectList.size > 0){
                uploadImage(selectList[0])
            }
        }
    }

    private fun addTuView(path: String, id: String){
        val relativeLayout = LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        val imageView = relativeLayout.findViewById<ImageView>(R.id.register_image)
        val delImage = relativeLayout.findViewById<Button>(R.id.register_image_del)
        // On Android Q and later the file path is turned into a content Uri before Glide loads it;
        // older versions load the path directly.
        if(VersionUtils.isAndroidQ()){
            var uri: Uri = UriUtils.getImageContentUri(this, path)
            Glide.with(this).load(uri).into(imageView)
        }else{
            Glide.with(this).load(path).into(imageView)
        }
        // The size is checked before removing the path, so a value of four means the row was full
        // and had no add tile, which is added back here.
        delImage.setOnClickListener {
            tu_layout.removeView(relativeLayout)
            if(images.size == 4)
                addTuAddView()
            images.remove(path)
            picNames.remove(id)
            groupUrls.remove(id)
        }
        tu_layout.addView(relativeLayout)
    }

    // Inflates the "add" tile and appends it to the end of the picture row; tapping it opens a
    // single-image selector with the camera enabled.
    private fun addTuAddView(){
        val linearLayout = LayoutInflater.from(this).inflate(R.layout.register_image_select, null) as LinearLayout
        val btnAdd = linearLayout.findViewById<Button>(R.id.register_add)
        btnAdd.setOnClickListener {
            // 打开选择
            ImageSelector.builder()
                .useCamera(true)
                .setSingle(true)
                .start(this, 1001);
        }
        tu_layout.addView(linearLayout)
    }
}
