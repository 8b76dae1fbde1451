/*
 * Shows a resume form whose header bar is padded below the status bar, and lets the user pick
 * dates, sex, work type, job-seeking status and desired position, then saves the form. When the
 * intent carries a non-empty "id", the resume is fetched and its fields fill the form; otherwise
 * the form starts empty. Each getPost call carries a request code, and onSuccess branches on the
 * same codes: 1 ends a save, 2 fills the form, and 3 and 4 turn server lists into pickers. The
 * views are shared through the synthetic layout references, and resumeId, captured in initView,
 * decides whether saving adds or updates.
 */
package com.calrilia.app.mgb

import android.widget.LinearLayout
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.calrilia.app.mgb.bean.EventTypeBeans
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.StringUtil
import com.calrilia.app.mgb.utils.shortToast
import kotlinx.android.synthetic.main.activity_my_resume.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class MyResumeActivity : BaseActivity() {

    /**
     * The header height is the status bar height plus 40 dp in pixels, and the same status bar
     * height becomes its top padding. For example, with a 60 px status bar and dip2px giving 120
     * px, the bar is 180 px tall and its content starts 60 px down.
     */
    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val height = getStatusBarHeight(this)
        val linearParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            height + DisplayUtil.dip2px(this, 40f)
        )
        top_layout.layoutParams = linearParams
        top_layout.setPadding(0, height, 0, 0)

        common_back.setOnClickListener { finish() }
        common_title_text.text = "我的简历"

        // The date pickers show only year and month, and getTime writes "yyyy-MM". That matches
        // the seven characters kept when a loaded resume fills these fields.
        my_resume_tv_csny.setOnClickListener {
            showTimePicker("出生年月"){ date, _ ->
                my_resume_tv_csny.text = getTime(date)
            }
        }

        my_resume_tv_cjgzsj.setOnClickListener {
            showTimePicker("参加工作时间") { date, _ ->
                my_resume_tv_cjgzsj.text = getTime(date)
            }
        }

        // The sex and work type lists are built locally with the same text as code and name, so
        // the label shown is also the value that is saved.
        my_resume_tv_xb.setOnClickListener {
            val list = arrayListOf<EventTypeBeans>()
            list.add(EventTypeBeans("男", "男"))
            list.add(EventTypeBeans("女", "女"))
            showOptionsPicker("性别", list) { index, _, _, _ ->
                my_resume_tv_xb.text = list[index].name
            }
        }

        // The status and position choices are fetched again on every click. The picker opens only
        // in onSuccess under codes 3 and 4, once the response arrives.
        my_resume_tv_qzzt.setOnClickListener {
            getPost("getListData", hashMapOf<String, String>(), 3, false)
        }

        my_resume_tv_qwzw.setOnClickListener {
            getPost("getQwzwData", hashMapOf<String, String>(), 4, false)
        }

        my_resume_tv_gzxz.setOnClickListener {
            val list = arrayListOf<EventTypeBeans>()
            list.add(EventTypeBeans("全职", "全职"))
            list.add(EventTypeBeans("兼职", "兼职"))
            list.add(EventTypeBeans("实习", "实习"))
            showOptionsPicker("工作性质", list) { index, _, _, _ ->
                my_resume_tv_gzxz.text = list[index].name
            }
        }

        // The id is read once and captured by the save listener. Non-empty means edit mode: load
        // with code 2 and save through the update URL with the id. Null or empty means a new
        // resume.
        val resumeId = intent.getStringExtra("id")
        if (!resumeId.isNullOrEmpty()){
            getPost("getByIdForWX", hashMapOf<String, String>("id" to resumeId), 2, false)
        }

        save_btn.setOnClickListener {
            if (resumeId.isNullOrEmpty()){
                saveOrUpdate("addZpJianliForWX", null)
            }else{
                saveOrUpdate("updateZpJianliForWX", resumeId)
            }
        }
    }

    /**
     * Request code 1 ends a save with result 1001. Code 2 copies resume fields into the views.
     * Codes 3 and 4 build picker options from enumValue/enumName pairs.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (code == 1){
            shortToast(this, "保存成功！")
            setResult(1001)
            finish()
        }else if (code == 2){
            // For each field, a missing key makes get return null and so gives "". A JSON null
            // also gives "". Any other value is read with asString.
            val result = obj.get("result").asJsonObject

            my_resume_tv_xm.setText(result.get("name")?.run { if (result.get("name").isJsonNull) "" else result.get("name").asString } ?: "")
            my_resume_tv_xb.text = result.get("sex")?.run { if (result.get("sex").isJsonNull) "" else result.get("sex").asString } ?: ""
            // take(7) keeps the "yyyy-MM" prefix so a full date such as "1990-05-12" shows as
            // "1990-05". A null or missing value leaves the field empty and a shorter one shows as
            // it is.
            my_resume_tv_csny.text = (result.get("birthday")?.run { if (result.get("birthday").isJsonNull) "" else result.get("birthday").asString }
                ?: "").take(7)
            my_resume_tv_cjgzsj.text = (result.get("firstJobTime")?.run { if (result.get("firstJobTime").isJsonNull) "" else result.get("firstJobTime").asString }
                ?: "").take(7)
            my_resume_tv_xjzd.setText(result.get("currentAddress")?.run { if (result.get("currentAddress").isJsonNull) "" else result.get("currentAddress").asString } ?: "")
            my_resume_tv_lxfs.setText(result.get("phone")?.run { if (result.get("phone").isJsonNull) "" else result.get("phone").asString } ?: "")
            my_resume_tv_dzyx.setText(result.get("email")?.run { if (result.get("email").isJsonNull) "" else result.get("email").asString } ?: "")
            my_resume_tv_qzzt.text = result.get("qzzt")?.run { if (result.get("qzzt").isJsonNull) "" else result.get("qzzt").asString } ?: ""
            my_resume_tv_qwzw.text = result.get("qwzw")?.run { if (result.get("qwzw").isJsonNull) "" else result.get("qwzw").asString } ?: ""
            my_resume_tv_xzyq.setText(result.get("xzyq")?.run { if (result.get("xzyq").isJsonNull) "" else result.get("xzyq").asString } ?: "")
            my_resume_tv_gzxz.text = result.get("gzxz")?.run { if (result.get("gzxz").isJsonNull) "" else result.get("gzxz").asString } ?: ""
            my_resume_tv_zwpj.setText(result.get("zwpj")?.run { if (result.get("zwpj").isJsonNull) "" else result.get("zwpj").asString } ?: "")
        }else if (code == 3){
            // Code 3 expects "result" to be an array whose items all have enumValue and enumName.
            // An empty array opens a picker with no options.
            val result: JsonArray = obj.get("result").asJsonArray
            val list = ArrayList<EventTypeBeans>()
            if (result != null && result.size() > 0){
                for (i in 0 until result.size()){
                    val item: JsonObject = result[i].asJsonObject
                    val code = item.get("enumValue").asString
                    val name = item.get("enumName").asString
                    list.add(EventTypeBeans(code, name))
                }
            }
            showOptionsPicker("求职状态", list) { index, _, _, _ ->
                my_resume_tv_qzzt.text = list[index].name
            }
        }else if (code == 4){
            val list = ArrayList<EventTypeBeans>()
            // Only a present, non-null "result" passes this check. A missing key makes the chain
            // null, and null == true is false. A JSON null gives isJsonNull true, negated to
            // false.
            if (obj.get("result")?.run { obj.get("result").isJsonNull}?.not() == true){
                val result: JsonObject = obj.get("result").asJsonObject
                val total: Int = result.get("total").asInt
                // The rows array is read only when total is above zero. With zero or no result,
                // the picker below opens empty.
                if (total > 0){
                    val array = result.get("rows").asJsonArray
                    // Loops over the returned rows, which can be fewer than total, for example
                    // with paging.
                    for (i in 0 until array.size()){
                        val item: JsonObject = array[i].asJsonObject
                        val code = item.get("enumValue").asString
                        val name = item.get("enumName").asString
                        list.add(EventTypeBeans(code, name))
                    }
                }
            }
            showOptionsPicker("期望职位", list) { index, _, _, _ ->
                my_resume_tv_qwzw.text = list[index].name
            }
        }
    }

    /**
     * The checks run in form order and stop at the first blank field, so one toast and focus are
     * shown at a time. The email must also pass StringUtil.isEmail. zwpj is not checked and is
     * sent even when empty.
     */
    private fun saveOrUpdate(url: String, resumeId: String?) {
        if (my_resume_tv_xm.text.isNullOrBlank()){
            shortToast(this, "请输入姓名")
            setFocus(my_resume_tv_xm)
            return
        }

        if (my_resume_tv_xb.text.isNullOrBlank()){
            shortToast(this, "请选择性别")
            setFocus(my_resume_tv_xb)
            return
        }

        if (my_resume_tv_csny.text.isNullOrBlank()){
            shortToast(this, "请选择出生年月")
            setFocus(my_resume_tv_csny)
            return
        }

        if (my_resume_tv_cjgzsj.text.isNullOrBlank()){
            shortToast(this, "请选择参加工作时间")
            setFocus(my_resume_tv_cjgzsj)
            return
        }

        if (my_resume_tv_xjzd.text.isNullOrBlank()){
            shortToast(this, "请输入现居住地")
            setFocus(my_resume_tv_xjzd)
            return
        }

        if (my_resume_tv_lxfs.text.isNullOrBlank()){
            shortToast(this, "请输入联系方式")
            setFocus(my_resume_tv_lxfs)
            return
        }

        if (my_resume_tv_dzyx.text.isNullOrBlank() || !StringUtil.isEmail(my_resume_tv_dzyx.text.toString())){
            shortToast(this, "请输入电子邮箱")
            setFocus(my_resume_tv_dzyx)
            return
        }

        if (my_resume_tv_qzzt.text.isNullOrBlank()){
            shortToast(this, "请选择求职状态")
            setFocus(my_resume_tv_qzzt)
            return
        }

        if (my_resume_tv_qwzw.text.isNullOrBlank()){
            shortToast(this, "请选择期望职位")
            setFocus(my_resume_tv_qwzw)
            return
        }

        if (my_resume_tv_xzyq.text.isNullOrBlank()){
            shortToast(this, "请输入薪资要求")
            setFocus(my_resume_tv_xzyq)
            return
        }

        if (my_resume_tv_gzxz.text.isNullOrBlank()){
            shortToast(this, "请选择工作性质")
            setFocus(my_resume_tv_gzxz)
            return
        }

        // All values are sent as strings. Birthday and firstJobTime are sent as shown on screen,
        // for example "1990-05".
        val map: HashMap<String, String> = hashMapOf()
        map["name"] = my_resume_tv_xm.text.toString()
        map["sex"] = my_resume_tv_xb.text.toString()
        map["birthday"] = my_resume_tv_csny.text.toString()
        map["firstJobTime"] = my_resume_tv_cjgzsj.text.toString()
        map["currentAddress"] = my_resume_tv_xjzd.text.toString()
        map["phone"] = my_resume_tv_lxfs.text.toString()
        map["email"] = my_resume_tv_dzyx.text.toString()
        map["qzzt"] = my_resume_tv_qzzt.text.toString()
        map["qwzw"] = my_resume_tv_qwzw.text.toString()
        map["xzyq"] = my_resume_tv_xzyq.text.toString()
        map["gzxz"] = my_resume_tv_gzxz.text.toString()
        map["zwpj"] = my_resume_tv_zwpj.text.toString()
        // The id is added only when updating. The add request carries the same keys without it.
        if (!resumeId.isNullOrEmpty()){
            map["id"] = resumeId
        }
        // Request code 1 routes the response to the branch in onSuccess that shows the toast, sets
        // result 1001 and finishes.
        getPost(url, map, 1, false)
    }

    /**
     * A new single-level picker is built on every call, with isRestoreItem(false). The listener's
     * first argument is an index into this list, which the callers use to read the chosen name.
     */
    private fun showOptionsPicker(title: String, list: ArrayList<EventTypeBeans>, optionsSelectListener: OnOptionsSelectListener) {
        val pvOptions = OptionsPickerBuilder(this, optionsSelectListener)
            .setTitleText(title)
            .isRestoreItem(false)
            .build<EventTypeBeans>()
        pvOptions.setPicker(list)
        pvOptions.show()
    }

    /**
     * The picker always starts at the current date, not at the date already shown in the field.
     */
    private fun showTimePicker(title: String, onTimeSelectListener: OnTimeSelectListener) {
        val pvTime = TimePickerBuilder(this, onTimeSelectListener)
            .setTitleText(title)
            .setType(booleanArrayOf(true, true, false, false, false, false))// 只显示年月，true代表显示，false代表隐藏 顺序：年、月、日、时、分、秒
            .build()
        val calendar = Calendar.getInstance()
        pvTime.setDate(calendar)
        pvTime.show()
    }

    /**
     * A new SimpleDateFormat with the default locale is made on each call. For example, a date in
     * May 1990 becomes "1990-05".
     */
    fun getTime(date: Date): String {
        val format = SimpleDateFormat("yyyy-MM")
        return format.format(date)
    }

    /**
     * Supplies the layout whose views the synthetic references above point to.
     */
    override fun setContentLayout(): Int {
        return R.layout.activity_my_resume
    }
}
