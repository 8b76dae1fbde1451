/*
 * Lets the user create, edit or delete one work-experience entry linked to the "jianliID" extra,
 * using seven input fields. initView sets up the listeners and, when an "id" extra is present,
 * asks the server for that entry. Each request goes through getPost with a numeric code, and
 * onSuccess uses that code to decide what to do with the answer: 1 is save, 2 is load, 3 is delete
 * and 4 is the industry list. All state lives in the view fields, which the load fills, the
 * pickers write and the save reads back.
 */
package com.calrilia.app.mgb

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.JsonObject
import com.calrilia.app.mgb.bean.EventTypeBeans
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import kotlinx.android.synthetic.main.activity_work_exp.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class WorkExpActivity : BaseActivity() {
    override fun initView() {
        setAndroidNativeLightStatusBar(false)

        // The top bar is 40dp, converted by DisplayUtil.dip2px, plus the status bar height, and
        // that same height is applied as top padding so the title sits below the status bar. For
        // example, 120px from dip2px plus a 72px status bar gives a 192px bar with 72px of
        // padding.
        val statusBarHeight = getStatusBarHeight(this)
        val topLayoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40f) + statusBarHeight)
        top_layout.layoutParams = topLayoutParams
        top_layout.setPadding(0, statusBarHeight, 0, 0)

        common_back.setOnClickListener { finish() }
        common_title_text.text = "工作经历"

        // The chosen date is stored only as the text returned by getTime, and saveOrUpdate later
        // sends that text as "startData".
        work_exp_rzsj.setOnClickListener {
            showTimePicker("入职时间", OnTimeSelectListener { date, v ->
                work_exp_rzsj.text = getTime(date)
            })
        }

        work_exp_lzsj.setOnClickListener {
            showTimePicker("离职时间", OnTimeSelectListener { date, v ->
                work_exp_lzsj.text = getTime(date)
            })
        }

        // The industry picker is not opened here; it opens in branch 4 of onSuccess once the list
        // arrives, so every tap sends a new request.
        work_exp_sshy.setOnClickListener {
            getPost("getSshyData", HashMap(), 4, false)
        }

        // The "jianliID" extra is required, and `!!` throws a NullPointerException if it is
        // absent.
        val jianliId = intent.getStringExtra("jianliID")!!
        // A missing or empty "id" means a new entry: no load is made, the delete button keeps its
        // layout visibility, and the save leaves "id" out.
        val id = intent.getStringExtra("id")

        // An existing record: allow deleting it and load its current values
        if(!id.isNullOrEmpty()){
            delete_btn.visibility = View.VISIBLE
            delete_btn.setOnClickListener {
                delete(id)
            }
            val params = HashMap<String, String>()
            params["id"] = id
            getPost("getGzjlByIdForWX", params, 2, false)
        }

        // The listener captures the id read above, so a screen opened for an existing entry always
        // saves with that id.
        save_btn.setOnClickListener {
            saveOrUpdate(id, jianliId)
        }
    }

    /**
     * The fields are checked in screen order, and the first blank one gets a toast and focus
     * before the method returns without a request. Only blankness is checked, so nothing compares
     * the leaving date with the start date.
     */
    private fun saveOrUpdate(id: String?, jianliId: String){
        if(work_exp_gsmc.text.isBlank()){
            shortToast(this, "请输入公司名称")
            setFocus(work_exp_gsmc)
            return
        }

        if(work_exp_sshy.text.isBlank()){
            shortToast(this, "请选择所属行业")
            setFocus(work_exp_sshy)
            return
        }

        if(work_exp_zwmc.text.isBlank()){
            shortToast(this, "请输入职位名称")
            setFocus(work_exp_zwmc)
            return
        }

        if(work_exp_rzsj.text.isBlank()){
            shortToast(this, "请选择入职时间")
            setFocus(work_exp_rzsj)
            return
        }

        if(work_exp_lzsj.text.isBlank()){
            shortToast(this, "请选择离职时间")
            setFocus(work_exp_lzsj)
            return
        }

        if(work_exp_sqyx.text.isBlank()){
            shortToast(this, "请输入税前月薪")
            setFocus(work_exp_sqyx)
            return
        }

        if(work_exp_gzms.text.isBlank()){
            shortToast(this, "请输入工作描述")
            setFocus(work_exp_gzms)
            return
        }

        // The same request is used for creating and updating an entry; the only difference is
        // whether the "id" key is present.
        val params = HashMap<String, String>()
        if(!id.isNullOrEmpty()){
            params["id"] = id
        }
        params["jianliId"] = jianliId
        params["companyName"] = work_exp_gsmc.text.toString()
        params["sshy"] = work_exp_sshy.text.toString()
        params["zwmc"] = work_exp_zwmc.text.toString()
        params["startData"] = work_exp_rzsj.text.toString()
        params["endData"] = work_exp_lzsj.text.toString()
        params["sqyx"] = work_exp_sqyx.text.toString()
        params["gzms"] = work_exp_gzms.text.toString()

        getPost("saveZpJianliGzjlForWX", params, 1, false)

    }

    private fun delete(id: String){
        val params = HashMap<String, String>()
        params["id"] = id
        getPost("deleteGzjlForWX", params, 3, false)
    }

    /**
     * Dispatches on the code that was passed to getPost; a code outside 1 to 4 is ignored.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        when(code){
            1 -> {
                shortToast(this, "保存成功！")
                // Both the save branch and the delete branch hand 1002 to the caller as the result
                // code before closing.
                setResult(1002)
                finish()
            }

            2 -> {
                // A missing or JSON-null text field falls back to "", which leaves its field empty.
                val result = obj.get("result").asJsonObject
                work_exp_gsmc.setText(if (result.get("companyName") != null && !result.get("companyName").isJsonNull) result.get("companyName").asString else "")
                work_exp_sshy.text = if (result.get("sshy") != null && !result.get("sshy").isJsonNull) result.get("sshy").asString else ""
                work_exp_zwmc.setText(if (result.get("zwmc") != null && !result.get("zwmc").isJsonNull) result.get("zwmc").asString else "")
                var startData = if (result.get("startData") != null && !result.get("startData").isJsonNull) result.get("startData").asString else ""
                // Both loaded dates are cut to at most their first 7 characters so they match the
                // "yyyy-MM" text that getTime writes; a shorter value, including the empty fallback
                // for a missing or null field, is shown as it is.
                work_exp_rzsj.text = startData.take(7)
                var endData = if (result.get("endData") != null && !result.get("endData").isJsonNull) result.get("endData").asString else ""
                work_exp_lzsj.text = endData.take(7)
                work_exp_sqyx.setText(if (result.get("sqyx") != null && !result.get("sqyx").isJsonNull) result.get("sqyx").asString else "")
                work_exp_gzms.setText(if (result.get("gzms") != null && !result.get("gzms").isJsonNull) result.get("gzms").asString else "")
            }

            3 -> {
                shortToast(this, "删除成功！")
                setResult(1002)
                finish()
            }

            4 -> {
                val items = ArrayList<EventTypeBeans>()
                if(obj.get("result") != null && !obj.get("result").isJsonNull){
                    val result = obj.get("result").asJsonObject
                    // Rows are read only when "total" is positive; with a null "result" or a total
                    // of 0, the picker opens with an empty list.
                    val total = result.get("total").asInt
                    if(total > 0){
                        val array = result.get("rows").asJsonArray
                        // The loop is bounded by the size of "rows", which can be smaller than
                        // "total" when the answer is paged.
                        for(i in 0 until array.size()){
                            val iObj = array.get(i).asJsonObject
                            val enumValue = iObj.get("enumValue").asString
                            val enumName = iObj.get("enumName").asString
                            items.add(EventTypeBeans(enumValue, enumName))
                        }
                    }
                }

                // The chosen item's name, not its enumValue, goes into the field, so the "sshy"
                // value that is saved is the displayed name.
                showOptionsPicker("所属行业", items, OnOptionsSelectListener { options1, option2, options3, v -> work_exp_sshy.text = items[options1].name })
            }
        }
    }

    private fun showOptionsPicker(title: String ,items: ArrayList<EventTypeBeans>, optionsSelectListener: OnOptionsSelectListener){
        val pvOption = OptionsPickerBuilder(this, optionsSelectListener)
            .setTitleText(title)
            .isRestoreItem(false)
            .build<EventTypeBeans>()
        pvOption.setPicker(items)
        pvOption.show()
    }

    /**
     * Each time it opens, the picker starts at the current month, not at the date already shown in
     * the field.
     */
    fun showTimePicker(title: String, timeSelectListener: OnTimeSelectListener) {
        // Year and month only
        val pvTime = TimePickerBuilder(this, timeSelectListener)
            .setTitleText(title)
            .setType(booleanArrayOf(true,true,false,false,false,false))
            .build()
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }

    /**
     * Formats with the pattern "yyyy-MM" in the default locale, so a date in the fifth month gives
     * its year followed by "-05"; the load branch cuts server dates to 7 characters to match this
     * form.
     */
    fun getTime(date: Date): String{
        val format = SimpleDateFormat("yyyy-MM")
        return format.format(date)
    }


    /**
     * Supplies the layout whose views the synthetic imports give access to.
     */
    override fun setContentLayout(): Int = R.layout.activity_work_exp

}
