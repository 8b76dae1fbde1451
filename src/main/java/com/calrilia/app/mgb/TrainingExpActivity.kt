/*
 * Lets the user create, load, edit or delete one training record tied to the "jianliID" extra.
 * initView wires the year-month pickers and the buttons. When an "id" extra is present, it also
 * shows the delete button and requests the existing record. saveOrUpdate checks the four fields
 * before posting, and delete posts only the id. All three requests go through getPost with codes
 * 1, 2 and 3, and onSuccess branches on that code: save and delete return result 1005 and close,
 * while a load fills the form.
 */
package com.calrilia.app.mgb

import android.view.View
import android.widget.LinearLayout
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.JsonObject
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import kotlinx.android.synthetic.main.activity_training_exp.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class TrainingExpActivity : BaseActivity() {
    override fun setContentLayout(): Int {
        return R.layout.activity_training_exp
    }

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        // The header is 40dp plus the status bar height, and the same amount is padded at the top
        // so its content sits below the status bar.
        var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40f)+statusBarHeight)
        top_layout.layoutParams = params
        top_layout.setPadding(0, statusBarHeight, 0, 0)

        common_back.setOnClickListener {
            finish()
        }
        common_title_text.text = "培训经历"
        training_exp_kssj.setOnClickListener {
            showTimePicker("开始时间", OnTimeSelectListener { date, v -> //选中事件回调
                training_exp_kssj.text = getTime(date)
            })
        }
        training_exp_jssj.setOnClickListener {
            showTimePicker("结束时间", OnTimeSelectListener { date, v -> //选中事件回调
                training_exp_jssj.text = getTime(date)
            })
        }

        // "jianliID" is required, since !! throws when it is missing; "id" is optional, and a null
        // or empty value means a new record.
        val jlId = intent.getStringExtra("jianliID")!!
        val id = intent.getStringExtra("id")
        if (!id.isNullOrEmpty()) {
            delete_btn.visibility = View.VISIBLE
            delete_btn.setOnClickListener {
                delete(id)
            }
            val params: MutableMap<String, String> = HashMap()
            params["id"] = id
            // Code 3 routes the response to the branch of onSuccess that fills the form.
            getPost("getPxjlByIdForWX", params, 3, false)
        }
        save_btn.setOnClickListener {
            // The id captured here is sent back on save, so an existing record is updated rather
            // than added again.
            saveOrUpdate(id, jlId)
        }
    }

    private fun saveOrUpdate(id: String?, jlId: String) {
        // Checks run in on-screen order and stop at the first blank field, so only one toast
        // appears and focus moves to that field.
        if (training_exp_kssj.text.isNullOrBlank()) {
            shortToast(this, "请选择开始时间")
            setFocus(training_exp_kssj)
            return
        } else if (training_exp_jssj.text.isNullOrBlank()) {
            shortToast(this, "请选择结束时间")
            setFocus(training_exp_jssj)
            return
        } else if (training_exp_pxjg.text.isNullOrBlank()) {
            shortToast(this, "请输入培训机构")
            setFocus(training_exp_pxjg)
            return
        } else if (training_exp_pxkc.text.isNullOrBlank()) {
            shortToast(this, "请输入培训课程")
            setFocus(training_exp_pxkc)
            return
        }
        val params: MutableMap<String, String> = HashMap()
        // A new record is posted without an "id" key at all.
        if (!id.isNullOrEmpty()) {
            params["id"] = id
        }
        params["jianliId"] = jlId
        params["pxjg"] = training_exp_pxjg.text.toString()
        // Dates are sent in the yyyy-MM form that getTime and the code-3 branch put into these
        // fields.
        params["startDate"] = training_exp_kssj.text.toString()
        params["endDate"] = training_exp_jssj.text.toString()
        params["pxkc"] = training_exp_pxkc.text.toString()
        getPost("saveZpJianliPxjlForWX", params, 1, false)
    }

    private fun delete(id: String) {
        val mParams: MutableMap<String, String> = HashMap()
        mParams["id"] = id
        getPost("deletePxjlForWX", mParams, 2, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (code == 1) {
            shortToast(this, "保存成功！")
            // Save and delete both hand result code 1005 back to the caller before closing.
            setResult(1005)
            finish()
        } else if (code == 2) {
            shortToast(this, "删除成功！")
            setResult(1005)
            finish()
        } else if (code == 3) {
            val data = obj.get("result").asJsonObject
            var temp = ""

            //日期只显示 年-月
            temp = if (data.get("startDate") != null && !data.get("startDate").isJsonNull) data.get("startDate").asString else ""
            // take(7) keeps the first seven characters, the length of a yyyy-MM string, so a
            // longer date is cut to year and month and a shorter one is kept whole.
            training_exp_kssj.text = temp.take(7)

            temp = if (data.get("endDate") != null && !data.get("endDate").isJsonNull) data.get("endDate").asString else ""
            training_exp_jssj.text = temp.take(7)

            temp = if (data.get("pxjg") != null && !data.get("pxjg").isJsonNull) data.get("pxjg").asString else ""
            training_exp_pxjg.setText(temp)
            temp = if (data.get("pxkc") != null && !data.get("pxkc").isJsonNull) data.get("pxkc").asString else ""
            training_exp_pxkc.setText(temp)
        }
    }

    internal fun showTimePicker(title: String, listener: OnTimeSelectListener) {
        val pvTime = TimePickerBuilder(this, listener)
                .setTitleText(title)
                .setType(booleanArrayOf(true, true, false, false, false, false))//只显示年、月
                .build()
        pvTime.setDate(Calendar.getInstance())//弹出时以当前时间为初始值
        pvTime.show()
    }

    internal fun getTime(date: Date): String { //格式化为 年-月
        val format = SimpleDateFormat("yyyy-MM")
        return format.format(date)
    }
}
