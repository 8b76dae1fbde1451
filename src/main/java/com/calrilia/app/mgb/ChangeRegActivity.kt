/*
 * Lets a user edit their registration: name, email, sex, bank card, deposit bank, bank address, ID
 * type and number, and up to three ID images. initView requests the current data with code 1, and
 * onSuccess fills the form and rebuilds the image grid through stringToList and addTuView. Each
 * new image is picked with request 1001, uploaded by uploadImage and recorded in three shared
 * collections: images holds display paths, while picNames and groupUrls are keyed by the server's
 * image code. Deleting a tile removes its entries from all three, and save validates the form and
 * posts the joined maps with code 2, whose success closes the screen.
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
import android.widget.RadioButton
import android.widget.RadioGroup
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

class ChangeRegActivity : BaseActivity() {

    /**
     * Display paths for the tiles: server URLs for loaded images, local file paths for uploaded
     * ones. Its size controls whether the add tile is shown and whether save passes its image
     * check.
     */
    private var images:ArrayList<String> = ArrayList<String>()

    /**
     * Maps each image code to a name. For both loaded and uploaded images the value equals the
     * key, and save joins the values into "picNames".
     */
    private var picNames:HashMap<String,String> = HashMap<String,String>()

    /**
     * Maps each image code to its server path, taken from picpath on load or from groupUrl after
     * an upload. save joins the values into "picPaths".
     */
    private var groupUrls:HashMap<String,String> = HashMap<String,String>()

    /**
     * Holds "男" or "女", set by the radio group or by loaded data. An empty value means no choice
     * was made, and save rejects it.
     */
    private var sex:String = ""

    override fun setContentLayout(): Int {
        return R.layout.activity_change_reg
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        // 顶部
        val statusBarHeight = getStatusBarHeight(this)
        // The top bar is the status bar height plus 40dp tall, and its top padding equals the
        // status bar height so the title row sits below the status bar.
        val topLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight + DisplayUtil.dip2px(this, 40f))
        findViewById<View>(R.id.top_layout).layoutParams = topLayoutParams
        findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)
        // “后退”按钮
        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        // 标题
        findViewById<TextView>(R.id.common_title_text).text = "修改注册信息"

        findViewById<Button>(R.id.save_btn).setOnClickListener {
            save()
        }

        var rg = findViewById<RadioGroup>(R.id.change_rg_xb)

        rg.setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.change_rb_xb_man -> sex = "男"
                R.id.change_rb_xb_woman -> sex = "女"
            }
        }

        // Code 1 routes the response to the loading branch of onSuccess, which fills every field.
        getPost("getUserUpdateForWX",HashMap<String,String>(),1,false)

    }

    private fun save(){
        // Checks run in a fixed order and stop at the first failure, so the user sees one dialog
        // at a time.
        var fullname = findViewById<EditText>(R.id.change_et_name).text.toString()
        if(fullname.isEmpty()){
            showDialog(null,"请输入用户姓名!",0)
            return
        }
        var email = findViewById<EditText>(R.id.change_et_email).text.toString()
        if(email.isEmpty() || !StringUtil.isEmail(email)){
            showDialog(null, "请输入有效邮箱!", 0)
            return
        }

        if(sex.isEmpty()){
            showDialog(null, "请选择性别!", 0)
            return
        }

        var bankCard = findViewById<EditText>(R.id.change_et_bank_card).text.toString()
        if(bankCard.isEmpty()){
            showDialog(null, "请输入银行卡号！", 0)
            return
        }
        var bankDeposit = findViewById<EditText>(R.id.change_et_bank_deposit).text.toString()
        if(bankDeposit.isEmpty()){
            showDialog(null, "请输入开户行名称(具体到支行)！", 0)
            return
        }
        var bankAddress = findViewById<EditText>(R.id.change_et_bank_address).text.toString()
        if(bankAddress.isEmpty()){
            showDialog(null, "请输入开户行地址！", 0)
            return
        }

        // idType is the spinner's label text. Only "身份证" triggers the number check, so other types
        // accept any idCard, including an empty one.
        var idType = findViewById<Spinner>(R.id.change_spinner_card_type).selectedItem.toString()
        var idCard = findViewById<EditText>(R.id.change_et_id_card).text.toString()
        if(idType == "身份证" && (idCard.isEmpty() || !StringUtil.isSfzhm(idCard))){
            showDialog(null, "请填写正确18位身份证号码！", 0)
            return
        }

        // Three images are required: the front and back of the ID and a photo of the person
        // holding it. Code 1 adds the "add" tile only while fewer than three existing images are
        // loaded, so a user who loaded three must delete one first.
        if(images.size < 3){
            showDialog(null, "请上传证件照正反面、以及人手持证件照！", 0)
            return
        }

        var bean:HashMap<String,String> = HashMap<String,String>()
        bean.put("fullname",fullname)
        bean.put("email",email)
        bean.put("idType",idType)
        bean.put("sex",sex)
        bean.put("idCard",idCard)
        // Bank card, deposit bank and bank address travel as ext1, ext2 and ext3, the same keys
        // that onSuccess reads when loading.
        bean.put("ext1",bankCard)
        bean.put("ext2",bankDeposit)
        bean.put("ext3",bankAddress)
        bean.put("picNames", listToString(picNames))
        bean.put("picPaths", listToString(groupUrls))
        bean.put("type","geren")

        // Code 2 makes onSuccess show a toast and close the screen.
        getPost("updateForWX",bean,2,false)

    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        when(code){
            1 -> {
                var result = obj.get("result").asJsonObject
                findViewById<EditText>(R.id.change_et_name).setText(result.get("userRealname").asString)
                findViewById<EditText>(R.id.change_et_email).setText(result.get("email").asString)

                // sex is the only field checked for being absent or JSON null, and it is trimmed.
                // Any value other than the two options leaves both buttons unchecked and sex
                // unchanged.
                sex = if(result.get("sex") != null && !result.get("sex").isJsonNull) result.get("sex").asString.trim() else ""
                // Checking a button also fires the radio listener from initView, which sets sex
                // again to the same value.
                when(sex){
                    "男" -> findViewById<RadioButton>(R.id.change_rb_xb_man).isChecked = true
                    "女" -> findViewById<RadioButton>(R.id.change_rb_xb_woman).isChecked = true
                }

                findViewById<EditText>(R.id.change_et_bank_card).setText(result.get("ext1").asString)
                findViewById<EditText>(R.id.change_et_bank_deposit).setText(result.get("ext2").asString)
                findViewById<EditText>(R.id.change_et_bank_address).setText(result.get("ext3").asString)

                // Maps the stored type to a spinner position: "身份证" goes to 0, "护照军官证" to 1 and
                // any other value to 2.
                when(result.get("idType").asString){
                    "身份证" -> findViewById<Spinner>(R.id.change_spinner_card_type).setSelection(0,true)
                    "护照军官证" -> findViewById<Spinner>(R.id.change_spinner_card_type).setSelection(1,true)
                    else -> findViewById<Spinner>(R.id.change_spinner_card_type).setSelection(2,true)
                }

                findViewById<EditText>(R.id.change_et_id_card).setText(result.get("idCard").asString)

                var picpath = result.get("picpath").asString //逗号分隔的图片路径
                var picname = result.get("picname").asString //图片的编号
                var httpUrlPicPath = result.get("httpUrlPicPath").asString //逗号分隔的图片地址

                stringToList(picpath,picname,httpUrlPicPath)
                // The add tile goes after the loaded tiles, because uploadImage removes the grid's
                // last child on the assumption that it is the add tile.
                if(images.size < 3){
                    addTuAddView()
                }
            }
            2 -> {
                shortToast(this,"修改成功！")
                finish()
            }
        }
    }

    /**
     * Appends each value followed by a comma and then cuts off the final comma. For example, {a→x,
     * b→y} gives "x,y", in the map's key iteration order.
     */
    private fun listToString(items: HashMap<String,String>): String {
        val sb = StringBuffer()
        for (s in items.keys) {
            sb.append(items.get(s))
            sb.append(",")
        }
        return sb.substring(0, sb.toString().length - 1)
    }

    private fun stringToList(picpath:String, picname:String, httpUrlPicPath:String){
        // The three lists are read in parallel by index. For picname "11,12", picpath "p1,p2" and
        // httpUrlPicPath "u1,u2", the result is picNames {11→11, 12→12}, groupUrls {11→p1, 12→p2},
        // images [u1, u2] and two tiles.
        var fullPics = picpath.split(",")
        var codes = if(picname.isEmpty()) listOf() else picname.split(",")
        var pics = httpUrlPicPath.split(",")

        var i = 0;
        // Assumes picpath, picname and httpUrlPicPath split into the same number of parts. If
        // codes has more entries than the others, fullPics[i] or pics[i] throws. An empty picname
        // means no existing images, so none is added.
        for(code in codes){
            picNames.put(code,code)
            val fullPic = fullPics[i]
            groupUrls.put(code, fullPic)
            images.add(pics[i])
            addTuView(pics[i],code)
            i++
        }
    }

    /**
     * Posts the picked file to the upload endpoint and handles the reply in the callback below.
     * Only a reply with code 200 changes the images, picNames and groupUrls state.
     */
    private fun uploadImage(path:String){
        showDialog("正在上传证件照，请稍后...")
        NetUtil.uploadFilePost(NetConsts.getUrl("uploadToFastDFSForWX"), path, object : StringCallback(){
            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(t: Throwable?) {
                showDialog("请求超时","网络连接失败，请检查！",0)
            }

            override fun onNext(t: String?) {
                if(t.isNullOrEmpty()){
                    showDialog("请求超时","服务暂不可用,请稍后重试",0)
                    return
                }
                try{
                    // Non-JSON text throws here and is shown by the handler below. A JSON value
                    // that is not an object is ignored silently.
                    var je = JsonParser.parseString(t)
                    if(je.isJsonObject){
                        var jo = je.asJsonObject
                        var resultCode = jo.get("code").asInt
                        if(resultCode == 200){
                            var uploadResult = jo.get("result").asJsonObject
                            var code:String = uploadResult.get("picNames").asString
                            images.add(path)
                            // Removes the add tile, which is always the grid's last child, then
                            // adds the new image tile and re-appends the add tile if there is
                            // still room. For example, with one image plus the add tile, an upload
                            // leaves two images followed by the add tile.
                            findViewById<GridLayout>(R.id.tu_layout).removeViewAt(findViewById<GridLayout>(R.id.tu_layout).childCount - 1)
                            addTuView(path,code)
                            if(images.size < 3){
                                addTuAddView()
                            }

                            // code was read from this same picNames field, so the key and the
                            // value are identical.
                            picNames.put(code, uploadResult.get("picNames").asString)
                            groupUrls.put(code, uploadResult.get("groupUrl").asString)
                            shortToast(this@ChangeRegActivity,"上传成功")
                        }else{
                            shortToast(this@ChangeRegActivity,"上传失败")
                        }
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    showDialog("服务错误",e.message,0)
                }
            }

            override fun onStart() {

            }

        } )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1001 matches the request code that addTuAddView passes to ImageSelector. The picker is
        // single-select, so only the first returned path is used.
        if (requestCode == 1001 && data != null) {
            // 获取返回的图片列表
            val paths = data.getStringArrayListExtra("select_result")

            if(paths != null && paths.size > 0){
                val path: String = paths.get(0)
                uploadImage(path)
            }
        }
    }

    /**
     * Builds one image tile, whose delete button removes the tile and its entries in images,
     * picNames and groupUrls.
     */
    private fun addTuView(path:String,code:String){
        val imageLayout: RelativeLayout = LayoutInflater.from(this@ChangeRegActivity).inflate(R.layout.register_image, null) as RelativeLayout
        val ivImage: ImageView = imageLayout.findViewById(R.id.register_image)
        val btnDel: Button = imageLayout.findViewById(R.id.register_image_del)

        // On Android Q and later, a picked file path is turned into a content Uri before Glide
        // loads it. Paths that are server URLs, from stringToList, are loaded directly.
        if(VersionUtils.isAndroidQ() && !path.contains("://")){
            val loadPath = UriUtils.getImageContentUri(this, path)
            Glide.with(this)
                .load(loadPath)
                .into(ivImage)
        }else{
            Glide.with(this).load(path).into(ivImage)
        }

        btnDel.setOnClickListener {
            findViewById<GridLayout>(R.id.tu_layout).removeView(imageLayout)
            // The count is checked before images.remove runs. If it is still 3, no add tile is in
            // the grid, so one is restored. For example, deleting one of three images leaves two
            // tiles plus the add tile.
            if(images.size == 3){
                addTuAddView()
            }

            // Removes the first entry equal to path, and removes the code from both maps so they
            // stay in line with the shown tiles.
            images.remove(path)
            picNames.remove(code)
            groupUrls.remove(code)
        }

        // The tile is appended at the end of the grid. uploadImage removes the add tile before
        // this call so the new image comes before the add tile.
        findViewById<GridLayout>(R.id.tu_layout).addView(imageLayout)
    }

    private fun addTuAddView(){
        // Appends the add tile as the grid's last child, where uploadImage expects to find it.
        val addLayout: LinearLayout = LayoutInflater.from(this@ChangeRegActivity).inflate(R.layout.register_image_select, null) as LinearLayout
        val btnAdd: Button = addLayout.findViewById(R.id.register_add)

        // Opens a single-pick gallery that also allows the camera. The choice comes back to
        // onActivityResult with request code 1001.
        btnAdd.setOnClickListener {
            // 打开选择
            ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(true)  //设置是否单选
                .start(this@ChangeRegActivity, 1001) // 打开相册
        }

        findViewById<GridLayout>(R.id.tu_layout).addView(addLayout)
    }
}
