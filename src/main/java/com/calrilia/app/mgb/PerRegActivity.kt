/*
 * Shows a personal registration form, checks its fields and posts them to the server together with
 * three uploaded ID photos. Each photo is picked through ImageSelector, comes back in
 * onActivityResult under request code 1001, is uploaded by uploadImage and on success is drawn as
 * a thumbnail tile in the tu_layout grid. The images list and the picNames and groupUrls maps are
 * shared state: an upload adds to all three, a tile's delete button removes from all three, and
 * register reads them. While fewer than three photos are uploaded, the grid keeps an add tile as
 * its last child.
 */
package com.calrilia.app.mgb

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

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

//个人注册
class PerRegActivity : BaseActivity() {

    /**
     * Local file paths of successfully uploaded photos; register requires at least three.
     */
    private var images = ArrayList<String>()
    /**
     * Keyed by the picNames string the server returned for each upload, so deleting a tile can
     * drop its entry.
     */
    private var picNames = HashMap<String, String>() //证件照的图片名称map
    private var groupUrls = HashMap<String, String>() //证件照的图片路径map

    override fun setContentLayout(): Int {
        return R.layout.activity_per_reg
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        // The title bar is 40dp plus the status bar height, and the top padding below pushes its
        // content under the status bar.
        var layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtil.dip2px(this, 40f) + statusBarHeight)
        val top_layout = findViewById<View>(R.id.top_layout)
        top_layout.layoutParams = layoutParams
        findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        val common_title_text = findViewById<TextView>(R.id.common_title_text)
        common_title_text.text = "个人注册"

        findViewById<Button>(R.id.register_btn).setOnClickListener {
            //注册
            register()
        }
        // Starts the grid with only the add tile, so the first photo can be picked.
        addTuAddView() //添加图片
    }

    /**
     * Checks fields in screen order and stops at the first failure with a dialog, so only one
     * message shows per tap.
     */
    private fun register() { // 输入检测
        val name = findViewById<EditText>(R.id.register_et_name).text.toString()
        if (name.isEmpty()) {
            showDialog(null, "请输入用户姓名!", 0)
            return
        }

        val phoneNum = findViewById<EditText>(R.id.register_et_phone).text.toString()
        if (phoneNum.isEmpty() || !StringUtil.isTelPhoneNumber(phoneNum)) {
            showDialog(null, "请输入正确的手机号！", 0)
            return
        }

        val psd = findViewById<EditText>(R.id.register_et_psd).text.toString()
        val psdRep = findViewById<EditText>(R.id.register_et_repeat_psd).text.toString()
        if (psd.isEmpty() || !StringUtil.isPassword(psd)) {
            showDialog(null, "请填写6-16位数字字母组合密码！", 0)
            return
        }
        // An empty repeat field fails here even though the first password already passed.
        if (!(psdRep.isNotEmpty() && psd == psdRep)) {
            showDialog(null, "两次密码输入不一致！", 0)
            return
        }

        val email = findViewById<EditText>(R.id.register_et_email).text.toString()
        if (email.isEmpty() || !StringUtil.isEmail(email)) {
            showDialog(null, "请输入有效邮箱!", 0)
            return
        }

        val bankCard = findViewById<EditText>(R.id.register_et_bank_card).text.toString()
        if (bankCard.isEmpty()) {
            showDialog(null, "请输入银行卡号！", 0)
            return
        }

        val bankName = findViewById<EditText>(R.id.register_et_bank_deposit).text.toString()
        if (bankName.isEmpty()) {
            showDialog(null, "请输入开户行名称(具体到支行)！", 0)
            return
        }

        val bankAddress = findViewById<EditText>(R.id.register_et_bank_address).text.toString()
        if (bankAddress.isEmpty()) {
            showDialog(null, "请输入开户行地址！", 0)
            return
        }

        val cardType = findViewById<Spinner>(R.id.register_spinner_card_type).selectedItem.toString()
        val card = findViewById<EditText>(R.id.register_et_id_card).text.toString()
        // The ID number is checked only for the identity-card type; any other type sends the field
        // as typed, even empty.
        if (cardType == "身份证") {
            if (card.isEmpty() || !StringUtil.isSfzhm(card)) {
                showDialog(null, "请填写正确18位身份证号码！", 0)
                return
            }
        }

        // Counts successful uploads rather than grid tiles, so a photo that failed to upload does
        // not count.
        if (images.size < 3) {
            showDialog(null, "请上传证件照正反面、以及人手持证件照！", 0)
            return
        }

        val params = HashMap<String, String>().apply {
            put("fullname", name)
            put("password", psd)
            put("password2", psdRep)
            put("email", email)
            put("phone", phoneNum)
            put("idType", cardType)
            put("idCard", card)
            put("ext1", bankCard)
            put("ext2", bankName)
            put("ext3", bankAddress)
            // Both maps are flattened to comma-joined values.
            put("picNames", listToString(picNames))
            put("picPaths", listToString(groupUrls))
            put("wxcode", "")
            put("wxsignature", "")
            put("wxrawData", "")
            put("type", "geren")
        }
        // The result is handled by onSuccess below, which toasts and closes the screen.
        getPost("registerForWX", params, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        shortToast(this, "注册成功！")
        finish()
    }

    /**
     * Appends each value followed by a comma, then cuts the last character; values "a" and "b"
     * give "a,b". Order follows HashMap iteration, not upload order.
     */
    private fun listToString(list: HashMap<String, String>): String { //java的map转为String
        var sb = StringBuffer()
        for (key in list.keys) {
            sb.append(list[key])
            sb.append(",")
        }


        return sb.substring(0, sb.toString().length - 1)
    }

    private fun uploadImage(file: String) {
        showDialog("正在上传证件照，请稍后...")
        NetUtil.uploadFilePost(NetConsts.getUrl("uploadToFastDFSForWX"), file, object : StringCallback() {
            override fun onStart() {
            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(e: Throwable?) {
                showDialog("请求超时", "网络连接失败，请检查！", 0)
            }

            // Only a JSON object with code 200 changes state; other codes show a toast, and a
            // non-object body is ignored.
            override fun onNext(body: String?) {
                if (body == null || body.isEmpty()) {
                    showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                    return
                }
                try {
                    val element = JsonParser.parseString(body)
                    if (element.isJsonObject) {
                        val obj = element.asJsonObject
                        val code = obj.get("code").asInt
                        if (code == 200) { // 上传成功
                            // A missing result, picNames or groupUrl field throws, and the catch
                            // below shows its message in a dialog.
                            val resultObj = obj.get("result").asJsonObject
                            //自定义图片的名称
                            val id = resultObj.get("picNames").asString
                            images.add(file)
                            val tu_layout = findViewById<GridLayout>(R.id.tu_layout)
                            // The last child is always the add tile, so the new photo takes its
                            // place and the add tile is appended again after it.
                            tu_layout.removeViewAt(tu_layout.childCount - 1) //移除最后一个
                            addTuView(file, id)

                            // After the third photo no add tile comes back, which caps the grid at
                            // three photos.
                            if (images.size < 3) {
                                addTuAddView()
                            }
                            //保存图片名称和路径
                            val picName = resultObj.get("picNames").asString
                            // The key and the stored name are the same picNames string.
                            picNames[id] = picName

                            val groupUrl = resultObj["groupUrl"].asString
                            groupUrls[id] = groupUrl
                            shortToast(this@PerRegActivity, "上传成功")

                        } else { // 上传失败
                            shortToast(this@PerRegActivity, "上传失败")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog("服务错误", e.message, 0)
                }
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1001 matches the request code passed to ImageSelector in addTuAddView; a cancelled pick
        // brings no data and is ignored.
        if (requestCode == 1001 && data != null) {
            val images = data.getStringArrayListExtra("select_result")
            if (images != null && images.size > 0) {
                // Selection is single, so only the first path is uploaded.
                uploadImage(images[0])
            }
        }
    }

    /**
     * img is the local path shown in the tile and used to remove it from images; v is the key into
     * picNames and groupUrls.
     */
    private fun addTuView(img: String, v: String) { // ll_layout 添加的图片
        val ll_layout = LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        val image = ll_layout.findViewById<ImageView>(R.id.register_image)
        val btn = ll_layout.findViewById<Button>(R.id.register_image_del)
        // From Android 10 the path is turned into a content Uri for Glide to load.
        if (VersionUtils.isAndroidQ()) {
            val imageContentUri = UriUtils.getImageContentUri(this, img)
            Glide.with(this).load(imageContentUri).into(image)
        } else {
            Glide.with(this).load(img).into(image)
        }

        btn.setOnClickListener { //移除图片
            val tu_layout = findViewById<GridLayout>(R.id.tu_layout)
            tu_layout.removeView(ll_layout)
            // The size is checked before removal: three means the grid had no add tile, so one
            // must come back; below three an add tile already exists.
            if (images.size == 3) { //恢复添加按钮
                addTuAddView()
            }
            images.remove(img)
            picNames.remove(v)
            groupUrls.remove(v)
        }
        val tu_layout = findViewById<GridLayout>(R.id.tu_layout)
        tu_layout.addView(ll_layout)
    }

    private fun addTuAddView() { // 添加图片
        // Inflated without a parent, then attached to the grid at the end of this method.
        val ll_layout = LayoutInflater.from(this).inflate(R.layout.register_image_select, null) as LinearLayout
        val btn = ll_layout.findViewById<Button>(R.id.register_add)
        btn.setOnClickListener(View.OnClickListener { //选择图片
            ImageSelector.builder()
                    .useCamera(true) // 设置是否使用拍照
                    .setSingle(true) //设置是否单选
                    .start(this, 1001) // 打开相册
        })
        val tu_layout = findViewById<GridLayout>(R.id.tu_layout)
        tu_layout.addView(ll_layout)
    }


}
