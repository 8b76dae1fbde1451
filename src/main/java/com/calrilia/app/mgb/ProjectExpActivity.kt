/*
 * Creates or edits one project-experience entry of the resume given by the "jianliID" extra. When
 * an "id" extra is present, initView shows the delete button and requests that entry with code 3,
 * and onSuccess fills the form from the response. Saving checks four fields in order and posts
 * them with code 1, and deleting posts with code 2. After either result the screen sets result
 * code 1004 and closes. Both dates are chosen with a year-month picker and kept as "yyyy-MM" text
 * in their fields.
 */
package com.calrilia.app.mgb

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ProjectExpActivity : BaseActivity() {

    override fun setContentLayout(): Int {
        return R.layout.activity_project_exp
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)

        // The header sizing matches PositionItemActivity: the status bar height plus 40dp tall,
        // with the status bar height as top padding.
        val statusHeight = getStatusBarHeight(this)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusHeight + DisplayUtil.dip2px(this, 40f))
        findViewById<View>(R.id.top_layout).layoutParams = layoutParams
        findViewById<View>(R.id.top_layout).setPadding(0, statusHeight, 0, 0)

        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = "项目经历"

        findViewById<TextView>(R.id.projec_exp_kssj).setOnClickListener {
            // Each picker writes its chosen date, formatted by getTime, straight into the field it
            // was opened from. That field text is what saveOrUpdate later checks and sends.
            showTimePicker("开始时间") { date, _ -> run { findViewById<TextView>(R.id.projec_exp_kssj).text = getTime(date) } }

        }
        findViewById<TextView>(R.id.projec_exp_jssj).setOnClickListener {
            showTimePicker("结束时间") { date, _ -> run { findViewById<TextView>(R.id.projec_exp_jssj).text = getTime(date) } }
        }

        // jianliID is required, and the !! throws when it is missing. id is optional, and its
        // presence decides between editing an existing entry and creating a new one.
        val jianliID = intent.getStringExtra("jianliID")!!
        val id = intent.getStringExtra("id")
        if (!id.isNullOrEmpty()) {
            findViewById<Button>(R.id.delete_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.delete_btn).setOnClickListener {
                delete(id)
            }
            val params = HashMap<String, String>()
            params["id"] = id
            getPost("getXmjlByIdForWX", params, 3, false)
        }

        findViewById<Button>(R.id.save_btn).setOnClickListener {
            saveOrUpdate(id, jianliID)
        }
    }

    /**
     * The checks run in field order and stop at the first blank field, showing one toast and
     * focusing that field, so each tap gives at most one message. A field counts as blank when it
     * is empty or holds only whitespace.
     */
    private fun saveOrUpdate(id: String?, jianliID: String) {
        if (findViewById<EditText>(R.id.projec_exp_xmmc).text.isNullOrBlank()) {
            shortToast(this, "请输入项目名称")
            setFocus(findViewById(R.id.projec_exp_xmmc))
            return
        }
        if (findViewById<TextView>(R.id.projec_exp_kssj).text.isNullOrBlank()) {
            shortToast(this, "请选择开始时间")
            setFocus(findViewById(R.id.projec_exp_kssj))
            return
        }
        if (findViewById<TextView>(R.id.projec_exp_jssj).text.isNullOrBlank()) {
            shortToast(this, "请选择结束时间")
            setFocus(findViewById(R.id.projec_exp_jssj))
            return
        }
        if (findViewById<EditText>(R.id.projec_exp_xmms).text.isNullOrBlank()) {
            shortToast(this, "请输入项目描述")
            setFocus(findViewById(R.id.projec_exp_xmms))
            return
        }

        val params = HashMap<String, String>()
        // A new entry sends no "id" key at all, while an edited entry sends the id it was loaded
        // with.
        if (!id.isNullOrEmpty())
            params["id"] = id
        params["jianliId"] = jianliID
        params["xmmc"] = findViewById<EditText>(R.id.projec_exp_xmmc).text.toString()
        // Dates are sent as the text shown in the field, for example "2021-03" from the picker or
        // the server value cut to seven characters.
        params["startDate"] = findViewById<TextView>(R.id.projec_exp_kssj).text.toString()
        params["endDate"] = findViewById<TextView>(R.id.projec_exp_jssj).text.toString()
        params["xmms"] = findViewById<EditText>(R.id.projec_exp_xmms).text.toString()

        getPost("saveZpJianliXmjlForWX", params, 1, false)
    }

    private fun delete(id: String) {
        val params = HashMap<String, String>()
        params["id"] = id
        getPost("deleteXmjlForWX", params, 2, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (code == 1) {
            shortToast(this, "保存成功！")
            // Save and delete both set result code 1004, so the calling screen gets the same
            // signal for either change.
            this.setResult(1004)
            this.finish()
        } else if (code == 2) {
            shortToast(this, "删除成功！")
            this.setResult(1004)
            this.finish()
        } else if (code == 3) {
            val jsonObject = obj.get("result").asJsonObject

            findViewById<EditText>(R.id.projec_exp_xmmc).setText(if (jsonObject.get("xmmc") != null && !jsonObject.get("xmmc").isJsonNull)
                jsonObject.get("xmmc").asString else "")

            val kssj = if (jsonObject.get("startDate") != null && !jsonObject.get("startDate").isJsonNull)
                jsonObject.get("startDate").asString else ""
            // At most the first 7 characters are kept, e.g. "2021-03-15" becomes "2021-03", to match
            // what the picker produces. A missing or shorter date is shown as it is.
            findViewById<TextView>(R.id.projec_exp_kssj).text = kssj.take(7)

            val jssj = if (jsonObject.get("endDate") != null && !jsonObject.get("endDate").isJsonNull)
                jsonObject.get("endDate").asString else ""
            findViewById<TextView>(R.id.projec_exp_jssj).text = jssj.take(7)

            findViewById<EditText>(R.id.projec_exp_xmms).setText(if (jsonObject.get("xmms") != null && !jsonObject.get("xmms").isJsonNull)
                jsonObject.get("xmms").asString else "")
        }
    }

    /**
     * Only the first two type flags are true, so the picker shows just the year and month columns.
     * It always opens on the current date, not on the value already in the field.
     */
    private fun showTimePicker(title: String, listener: OnTimeSelectListener?) {
        val selectedDate = Calendar.getInstance()//系统当前时间
        val pvTime = TimePickerBuilder(this, listener)
            .setTitleText(title)
            .setType(booleanArrayOf(true, true, false, false, false, false))
            .build()
        pvTime.setDate(selectedDate)
        pvTime.show()
    }

    private fun getTime(date: Date): String {
        // For example, 15 March 2021 formats as "2021-03", the same length as the server dates
        // after take(7). The formatter uses the device's default locale.
        val format = SimpleDateFormat("yyyy-MM")
        return format.format(date)
    }

}
