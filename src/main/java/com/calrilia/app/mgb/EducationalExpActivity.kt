/*
 * Shows a form for adding or editing one education entry linked to the record given by the
 * jianliID extra. The school and major are typed in, while degree, enrolment type and the start
 * and end months come from pickers. When an "id" extra is present, the screen loads that entry and
 * shows a delete button. Saving checks the fields, then posts them. onSuccess branches on codes 1,
 * 2 and 3, the same numbers the save, load and delete getPost calls pass.
 */
package com.calrilia.app.mgb

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.bean.EventTypeBeans
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Layout and the request/response cycle come from BaseActivity through setContentLayout, initView,
 * getPost and onSuccess.
 */
class EducationalExpActivity : BaseActivity() {
    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40f) + statusBarHeight)
        findViewById<View>(R.id.top_layout).layoutParams = layoutParams
        findViewById<View>(R.id.top_layout).setPadding(0,statusBarHeight,0,0)

        findViewById<Button>(R.id.common_back).setOnClickListener {
            this.finish()
        }

        findViewById<TextView>(R.id.common_title_text).text="教育经历"
        // Each click builds a new option list, and the listener captures that same list, so the
        // picked index options1 always reads from the list the picker showed.
        findViewById<TextView>(R.id.edu_exp_zgxl).setOnClickListener {
            val options1Items = ArrayList<EventTypeBeans>()
            options1Items.add(EventTypeBeans("初中及以下","初中及以下"))
            options1Items.add(EventTypeBeans("高中","高中"))
            options1Items.add(EventTypeBeans("中专/中技","中专/中技"))
            options1Items.add(EventTypeBeans("大专","大专"))
            options1Items.add(EventTypeBeans("本科","本科"))
            options1Items.add(EventTypeBeans("硕士","硕士"))
            options1Items.add(EventTypeBeans("博士","博士"))
            // Every option's two values are the same text, so the label written into the field is
            // also the value later saved as "xl".
            showOptionsPicker("最高学历" , options1Items , OnOptionsSelectListener { options1, option2, options3, v ->
                findViewById<TextView>(R.id.edu_exp_zgxl).text = options1Items[options1].name
            })
        }

        findViewById<TextView>(R.id.edu_exp_sftz).setOnClickListener {
            val options1Items = ArrayList<EventTypeBeans>()
            options1Items.add(EventTypeBeans("统招","统招"))
            options1Items.add(EventTypeBeans("非统招","非统招"))
            showOptionsPicker("是否统招" , options1Items , OnOptionsSelectListener { options1, option2, options3, v ->
                findViewById<TextView>(R.id.edu_exp_sftz).text = options1Items[options1].name
            })
        }

        findViewById<TextView>(R.id.edu_exp_rxsj).setOnClickListener {
            // The Date from the picker is force-unwrapped, and getTime turns it into yyyy-MM text
            // before it goes into the field.
            showTimePicker("入学时间",OnTimeSelectListener { date: Date?, v: View? ->
                findViewById<TextView>(R.id.edu_exp_rxsj).text=getTime(date!!)
            })

        }

        findViewById<TextView>(R.id.edu_exp_bysj).setOnClickListener {
            showTimePicker("毕业时间",OnTimeSelectListener { date: Date?, v: View? ->
                findViewById<TextView>(R.id.edu_exp_bysj).text=getTime(date!!)
            })
        }

        // The !! makes this extra required for new and existing entries alike, because a missing
        // extra throws before any listener is set.
        val jlID=intent.getStringExtra("jianliID")!!
        val id=intent.getStringExtra("id")
        // A non-empty id means edit mode. A missing or empty id leaves the delete button in its
        // layout state and skips the load.
        if(!id.isNullOrEmpty()){
            findViewById<Button>(R.id.delete_btn).visibility=View.VISIBLE
            findViewById<Button>(R.id.delete_btn).setOnClickListener {
                delete(id)
            }

            val paramsMap=HashMap<String, String>()
            paramsMap["id"]= id
            // Request code 2 sends the response to the branch in onSuccess that fills the form
            // fields.
            getPost("getJyjlByIdForWX", paramsMap, 2, false)

        }

        findViewById<Button>(R.id.save_btn).setOnClickListener {
            // id and jlID are read once in initView, so a save always targets the entry this
            // screen was opened with.
            saveOrUpdate(id,jlID)
        }
    }



    /**
     * Checks the fields in screen order. The first blank one shows a toast, gets focus and ends
     * the method, so no request is sent until all six have text.
     */
    private fun saveOrUpdate(id:String?,jlID:String) {
        val edu_exp_xxmc = findViewById<EditText>(R.id.edu_exp_xxmc)
        if(edu_exp_xxmc.text.isNullOrBlank()){
            shortToast(this,"请输入学校名称")
            setFocus(edu_exp_xxmc)
            return
        }

        val edu_exp_sxzy = findViewById<EditText>(R.id.edu_exp_sxzy)
        if(edu_exp_sxzy.text.isNullOrBlank()){
            shortToast(this,"请输入所学专业")
            setFocus(edu_exp_sxzy)
            return
        }

        // The picker-backed fields are TextViews, so they stay blank until a pick is made or
        // loaded data fills them.
        val edu_exp_zgxl = findViewById<TextView>(R.id.edu_exp_zgxl)
        if(edu_exp_zgxl.text.isNullOrBlank()){
            shortToast(this,"请选择最高学历")
            setFocus(edu_exp_zgxl)
            return
        }

        val edu_exp_sftz = findViewById<TextView>(R.id.edu_exp_sftz)
        if(edu_exp_sftz.text.isNullOrBlank()){
            shortToast(this,"请选择是否统招")
            setFocus(edu_exp_sftz)
            return
        }

        val edu_exp_rxsj = findViewById<TextView>(R.id.edu_exp_rxsj)
        if(edu_exp_rxsj.text.isNullOrBlank()){
            shortToast(this,"请选择入学时间")
            setFocus(edu_exp_rxsj)
            return
        }

        val edu_exp_bysj = findViewById<TextView>(R.id.edu_exp_bysj)
        if(edu_exp_bysj.text.isNullOrBlank()){
            shortToast(this,"请选择毕业时间")
            setFocus(edu_exp_bysj)
            return
        }



        val paramsMap=HashMap<String, String>()
        // The id key is only added in edit mode, so the same endpoint receives a record without an
        // id when a new entry is saved.
        if(!id.isNullOrEmpty()){
            paramsMap["id"] = id
        }
        paramsMap["jianliId"] = jlID
        paramsMap["schooleName"] = edu_exp_xxmc.text.toString()
        paramsMap["xl"] = edu_exp_zgxl.text.toString()
        paramsMap["sftz"] = edu_exp_sftz.text.toString()
        paramsMap["sxzy"] = edu_exp_sxzy.text.toString()
        // Both dates are sent exactly as displayed, which is the yyyy-MM text from getTime or the
        // loaded value cut to seven characters.
        paramsMap["startDate"] = edu_exp_rxsj.text.toString()
        paramsMap["endDate"] = edu_exp_bysj.text.toString()

        getPost("saveZpJianliJyjlForWX", paramsMap, 1, false)
    }

    /**
     * Only runs from the delete button, which is wired only when a non-empty id exists.
     */
    private fun delete(id:String) {
        val paramsMap=HashMap<String, String>()
        paramsMap["id"] = id

        getPost("deleteJyjlForWX", paramsMap, 3, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if(code == 1){
            shortToast(this,"保存成功！")
            // Save and delete both return result code 1003 before closing, so the caller sees the
            // same signal either way.
            setResult(1003)
            finish()
        }else if(code==2){
            // A key that is missing or JSON null in "result" becomes "" so the field is cleared
            // rather than failing.
            var jsonObject = obj.get("result").getAsJsonObject()
            var schooleName =if (jsonObject["schooleName"] != null && !jsonObject["schooleName"].isJsonNull) jsonObject["schooleName"].asString else ""
            findViewById<EditText>(R.id.edu_exp_xxmc).setText(schooleName)

            var sxzy =if (jsonObject["sxzy"] != null && !jsonObject["sxzy"].isJsonNull) jsonObject["sxzy"].asString else ""
            findViewById<EditText>(R.id.edu_exp_sxzy).setText(sxzy)

            var xl =if (jsonObject["xl"] != null && !jsonObject["xl"].isJsonNull) jsonObject["xl"].asString else ""
            findViewById<TextView>(R.id.edu_exp_zgxl).setText(xl)

            var sftz =if (jsonObject["sftz"] != null && !jsonObject["sftz"].isJsonNull) jsonObject["sftz"].asString else ""
            findViewById<TextView>(R.id.edu_exp_sftz).setText(sftz)

            var startDate =if (jsonObject["startDate"] != null && !jsonObject["startDate"].isJsonNull) jsonObject["startDate"].asString else ""
            // Keeps at most the first seven characters so a loaded date shows in the same yyyy-MM
            // form that getTime writes after picking; a missing or shorter date stays as it is.
            findViewById<TextView>(R.id.edu_exp_rxsj).setText(startDate.take(7))

            // Cut to seven characters like startDate, so the loaded value matches the picker's
            // yyyy-MM form.
            var endDate =if (jsonObject["endDate"] != null && !jsonObject["endDate"].isJsonNull) jsonObject["endDate"].asString else ""
            findViewById<TextView>(R.id.edu_exp_bysj).setText(endDate.take(7))
        }else if(code==3){
            shortToast(this,"删除成功！")
            setResult(1003)
            finish()
        }
    }

    /**
     * Shows a single-level list. isRestoreItem(false) keeps the library from restoring an earlier
     * scroll position, and the picker is rebuilt on every call anyway.
     */
    fun showOptionsPicker(title:String,data:ArrayList<EventTypeBeans>,onOptionsSelectListener: OnOptionsSelectListener){
        val bulid: OptionsPickerView<EventTypeBeans> = OptionsPickerBuilder(this, onOptionsSelectListener)
            .setTitleText(title)
            .isRestoreItem(false)
            .build()

        bulid.setPicker(data)
        bulid.show()
    }


    /**
     * Of the six type flags, only year and month are enabled, matching the yyyy-MM output. The
     * wheel starts at the current date each time.
     */
    fun showTimePicker(title:String,onTimeSelectListener:OnTimeSelectListener){
        val bulid: TimePickerView = TimePickerBuilder(this, onTimeSelectListener)
            .setTitleText(title)
            .setType(booleanArrayOf(true, true, false, false, false, false))
            .build()

        bulid.setDate(Calendar.getInstance())
        bulid.show()
    }

    /**
     * Formats with the default locale and time zone, so any day in March becomes "<year>-03" and
     * the day and time are dropped.
     */
    fun getTime(date: Date):String {
        val format= SimpleDateFormat("yyyy-MM")
        return format.format(date)
    }

    /**
     * Gives BaseActivity the layout that holds every view ID looked up above.
     */
    override fun setContentLayout(): Int {
        return R.layout.activity_educational_exp
    }
}
