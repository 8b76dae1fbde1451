/*
 * Runs a screen where the user picks a province and city, enters a base amount, sees the computed
 * per-item amounts, picks a payment standard and pays through WeChat. initView wires every button
 * and starts the chain with findCity. Each server call goes through getPost with an integer code,
 * and onSuccess branches on that code: 1 loads the city lists, 2 loads the accepted base range, 3
 * shows the calculation, 4 offers the standards and 5 starts payment. The fields cityId, minjs,
 * maxjs, srjs, count, payCount and yjId carry values between these steps, so the calculation (code
 * 3) must finish before a standard choice can compute a total.
 */
package com.calrilia.app.mgb

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.bean.EventTypeBeans
import com.calrilia.app.mgb.bean.EventTypeJson
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MyInsuranceActivity : BaseActivity() {
    /**
     * Created in initView and read by wxPay, which stops with a toast when it is null or WeChat is
     * missing.
     */
    private var api: IWXAPI? = null
    /**
     * check1 and check2 remember the last city-picker choice so the next picker opens on it; they
     * are written only by the picker listener.
     */
    var check1 = 0
        private set
    var check2 = 0
        private set
    /**
     * maxjs and minjs bound the base accepted by the calculate button; they are set from the code
     * 2 response and are both 0.0 when that response is empty.
     */
    private var maxjs = 0.0
    private var minjs = 0.0
    private var payCount = 0.0
    private var srjs = 0.0
    /**
     * The picker reads options2Items[i] as the cities of options1Items[i], so the two lists must
     * line up by index.
     */
    val options1Items: ArrayList<EventTypeJson> = ArrayList()
    val options2Items: ArrayList<List<EventTypeJson>> = ArrayList()
    var cityId: String = ""
        private set
    private var count: String = ""
    private var yjId: String = ""
    override fun setContentLayout(): Int {
        return R.layout.activity_my_insurance
    }

    override fun initView() {
        // The handle made here is the one wxPay later checks and sends the PayReq through.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        setAndroidNativeLightStatusBar(false)
        val height = getStatusBarHeight(this)
        // The top bar is 40dp (converted to pixels) plus the status bar height, and the top
        // padding pushes its content below the status bar.
        val layoutParmas = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dip2px(this, 40f) + height)
        findViewById<View>(R.id.top_layout).layoutParams = layoutParmas
        findViewById<View>(R.id.top_layout).setPadding(0, height, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener { finish() }
        val textView = findViewById<TextView>(R.id.common_title_text)
        textView.text = "我的保险"
        // Reset clears only the input and hides the result and detail blocks; the chosen city and
        // the loaded range stay.
        findViewById<Button>(R.id.reset_btn).setOnClickListener {
            findViewById<EditText>(R.id.insurance_tv_jishu).setText("")
            findViewById<LinearLayout>(R.id.insurance_layout_result).visibility = View.GONE
            findViewById<LinearLayout>(R.id.insurance_layout_jfxq).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.insurance_layout_city).setOnClickListener {
            // On selection the indices are saved for preselection, the label is rebuilt from both
            // lists, and the range for the new city is requested with code 2.
            showOptionsPicker(OnOptionsSelectListener { options1, options2, options3, v ->
                check1 = options1
                this.check2 = options2
                findViewById<TextView>(R.id.insurance_tv_city).text = "${options1Items[options1].name}-${options2Items[options1][options2].name}"

                // also stores the chosen city id in cityId while the request parameters are built,
                // so later requests use the new city.
                getPost("getAreaBilieById", hashMapOf(Pair("id", options2Items[options1][options2].id.also { this.cityId = it })), 2, false)
            })
        }
        findViewById<Button>(R.id.calculation_btn).setOnClickListener {
            val srjs = findViewById<EditText>(R.id.insurance_tv_jishu).text.toString()
            // Non-numeric input and input outside [minjs, maxjs] get the same dialog; for example
            // 5000 passes with a range 3000–20000, while with an empty range (both 0.0) only 0
            // passes.
            if (srjs.toDoubleOrNull() == null) {
                showDialog(null, "请输入正确基数", 0)
                setFocus(findViewById<EditText>(R.id.insurance_tv_jishu))
            } else {
                this.srjs = srjs.toDouble()
                if (!(this.srjs >= minjs && this.srjs <= this.maxjs)) {
                    showDialog(null, "请输入正确基数", 0)
                    setFocus(findViewById<EditText>(R.id.insurance_tv_jishu))
                } else {
                    // The parsed base stays in srjs, because the pay request sends it again.
                    getPost("hbxYueGzbGetBaseCount", hashMapOf(Pair("id", cityId), Pair("jishu", this.srjs)), 3, false)
                }
            }
        }
        // Shows the detail block with the monthly amount from the last calculation and blanks the
        // standard, yj and total fields, so pay is refused until a standard is chosen again.
        findViewById<Button>(R.id.wycb_btn).setOnClickListener {
            findViewById<Button>(R.id.wycb_btn).visibility = View.GONE
            findViewById<TextView>(R.id.insurance_tv_yjfy).text = "${count}元/月"
            findViewById<LinearLayout>(R.id.insurance_layout_jfxq).visibility = View.VISIBLE
            findViewById<TextView>(R.id.insurance_tv_jfbz).text = ""
            findViewById<TextView>(R.id.insurance_tv_yj).text = ""
            findViewById<TextView>(R.id.insurance_tv_zje).text = ""
        }
        findViewById<LinearLayout>(R.id.insurance_layout_jfbz).setOnClickListener {
            getPost("hbxYjDzbGetAll", hashMapOf(Pair("id", cityId)), 4, false)
        }
        findViewById<Button>(R.id.pay_btn).setOnClickListener {
            // An empty standard label means no standard was chosen since the last calculation, so
            // payCount and yjId are not current yet.
            if (findViewById<TextView>(R.id.insurance_tv_jfbz).text.isNullOrBlank()) {
                shortToast(this, "请选择缴费标准")
                return@setOnClickListener
            } else {
                // Sends the values gathered in the earlier steps; the response comes back as code
                // 5 and goes to wxPay.
                getPost("unifiedOrder", hashMapOf(Pair("txCbJsje", this.srjs),
                        Pair("dqId", cityId),
                        Pair("totalFee", payCount),
                        Pair("yjId", yjId),
                        Pair("tradeType", "app")), 5, false)
            }
        }

        findCity()
    }

    private fun findCity() {
        getPost("getShengAndShi", hashMapOf(), 1, false)
    }

    /**
     * Every branch reads "result" from the response; codes other than 1 to 5 are ignored.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (code == 1) {
            val resultObj = obj["result"].asJsonObject
            val shengArray = resultObj["sheng"].asJsonArray
            val shiArray = resultObj["shi"].asJsonArray

            shengArray.forEach {
                val item = it.asJsonObject
                val id = item["id"].asString
                val name = item["name"].asString
                options1Items.add(EventTypeJson(id, name, item))
            }
            // cities arrive ordered by parentId; group them per province
            var tempID = ""
            var list = ArrayList<EventTypeJson>()
            shiArray.forEach {
                val item = it.asJsonObject
                val parentId = item["parentId"].asString
                if (tempID != parentId) {
                    // The check on tempID keeps an empty list from being added before the first
                    // city.
                    if (tempID.isNotEmpty()) {
                        options2Items.add(list)
                        list = ArrayList()
                    }
                    tempID = parentId
                }
                val id = item["id"].asString
                val name = item["name"].asString
                list.add(EventTypeJson(id, name, item))
            }
            // The last group is never closed inside the loop, so it is added here unless there
            // were no cities at all.
            if (tempID.isNotEmpty()) {
                options2Items.add(list)
            }

            // Defaults to the first province and its first city, so at least one of each is
            // required, and it loads that city's range at once.
            findViewById<TextView>(R.id.insurance_tv_city).text = "${options1Items[0].name}-${options2Items[0][0].name}"

            getPost("getAreaBilieById", hashMapOf(Pair("id", options2Items[0][0].id.also { this.cityId = it })), 2, false)
        } else if (code == 2) {
            // A missing or JSON-null result counts as empty, which resets the range to zero.
            val resultArray = obj["result"]?.takeUnless { it.isJsonNull }?.asJsonArray
            if (resultArray != null && resultArray.size() > 0) {
                // zgjs becomes the upper bound and zdjs the lower bound checked by the calculate
                // button.
                this.maxjs = resultArray[0].asJsonObject["zgjs"].asDouble
                this.minjs = resultArray[0].asJsonObject["zdjs"].asDouble
                findViewById<TextView>(R.id.insurance_tv_zdjs).text = resultArray[0].asJsonObject["zdjs"].asString + "元"
                findViewById<TextView>(R.id.insurance_tv_zgjs).text = resultArray[0].asJsonObject["zgjs"].asString + "元"
            } else {
                this.maxjs = 0.0
                this.minjs = 0.0
                findViewById<TextView>(R.id.insurance_tv_zdjs).text = "元"
                findViewById<TextView>(R.id.insurance_tv_zgjs).text = "元"
            }
        } else if (code == 3) {
            val resultObj = obj["result"].asJsonObject
            findViewById<TextView>(R.id.insurance_tv_result_yanglaobx).text = "${resultObj["yanglaobx"].asString}元"
            findViewById<TextView>(R.id.insurance_tv_result_shiyebx).text = "${resultObj["shiyebx"].asString}元"
            findViewById<TextView>(R.id.insurance_tv_result_gsbx).text = "${resultObj["gsbx"].asString}元"
            findViewById<TextView>(R.id.insurance_tv_result_shengyubx).text = "${resultObj["shengyubx"].asString}元"
            findViewById<TextView>(R.id.insurance_tv_result_yiliaobx).text = "${resultObj["yiliaobx"].asString}元"
            findViewById<TextView>(R.id.insurance_tv_result_dbyiliaobx).text = "${resultObj["dbyiliaobx"].asString}元"
            findViewById<TextView>(R.id.insurance_tv_result_gjj).text = "${resultObj["gjj"].asString}元"
            findViewById<TextView>(R.id.insurance_tv_result_canbaoj).text = "${resultObj["canbaoj"].asString}元"
            // count stays a string because it is shown in two places and converted to a number
            // only when a total is computed.
            count = resultObj["count"].asString
            findViewById<TextView>(R.id.insurance_tv_result_count).text = "${count}元"
            findViewById<LinearLayout>(R.id.insurance_layout_result).visibility = View.VISIBLE
            // The result block and the button that opens the payment details appear together, only
            // after a successful calculation.
            findViewById<Button>(R.id.wycb_btn).visibility = View.VISIBLE
        } else if (code == 4) {
            val optionsItems = ArrayList<EventTypeBeans>()

            if (obj["result"] != null && !obj["result"].isJsonNull) {
                val resultObject = obj["result"].asJsonObject
                val total = resultObject["total"].asInt
                if (total > 0) {
                    // Reads total rows from the array; each label is jfZq, used as both fields of
                    // the bean.
                    val rows = resultObject["rows"].asJsonArray

                    //遍历社保类型
                    if (rows != null) {
                        var i = 0
                        while (i < total) {
                            optionsItems.add(EventTypeBeans(rows[i].asJsonObject["jfZq"].asString, rows[i].asJsonObject["jfZq"].asString))
                            i++
                        }
                    }

                    // Picking a standard sets the total as yj plus count times sum; for yj "100",
                    // count "500" and sum 3 that gives 100 + 1500 = 1600.0, shown as "1600.0元".
                    showOptionsPicker(optionsItems, OnOptionsSelectListener { options1, options2, options3, v ->
                        findViewById<TextView>(R.id.insurance_tv_jfbz).text = optionsItems[options1].name
                        val yj = rows!![options1].asJsonObject
                        val yjstr = yj["yj"].asString
                        val sum = yj["sum"].asInt
                        val totalFee: Double = yjstr.toDouble() + (count.toDouble() * sum)
                        // payCount and yjId are read later by the pay button.
                        payCount = totalFee
                        this.yjId = yj["id"].asString
                        findViewById<TextView>(R.id.insurance_tv_yj).text = "${yjstr}元"
                        findViewById<TextView>(R.id.insurance_tv_zje).text = "${totalFee}元"
                    })
                    // Returns so that the empty picker below is not also shown.
                    return
                }
            }
            // With no result or a total of 0 an empty picker is shown whose listener does nothing.
            showOptionsPicker(optionsItems, OnOptionsSelectListener { options1, options2, options3, v -> })

        } else if (code == 5) {
            val resultObject = obj["result"].asJsonObject
            wxPay(resultObject)
        }
    }

    /**
     * Copies the server-signed order fields into a PayReq; the app id is set here, not taken from
     * the response.
     */
    private fun wxPay(result: JsonObject) {
        if (api != null && api!!.isWXAppInstalled()) {

            val req = PayReq()
            req.appId = "YOUR_WECHAT_APP_ID"
            req.partnerId = result["partnerid"].asString
            req.prepayId = result["prepayid"].asString
            //从后端获取
            req.packageValue = result["package"].asString
            //从后端获取
            req.nonceStr = result["noncestr"].asString
            req.timeStamp = result["timestamp"].asString
            req.sign = result["sign"].asString
            api?.sendReq(req)
        } else {
            shortToast(this, "未安装微信，不能发起支付！")
        }
    }


    /**
     * Two-level city picker over options1Items and options2Items, opened on the last chosen
     * indices.
     */
    fun showOptionsPicker(listener: OnOptionsSelectListener) {

        //条件选择器
        val pvOptions: OptionsPickerView<EventTypeJson> = OptionsPickerBuilder(this, listener)
                .setTitleText("参保城市")
                .isRestoreItem(false) //切换时是否还原，设置默认选中第一项。
                .setSelectOptions(this.check1, this.check2) //设置默认选中项
                .build<EventTypeJson>()

        pvOptions.setPicker(options1Items, options2Items)
        pvOptions.show()
    }

    /**
     * One-level picker over the given beans with no preselection.
     */
    private fun showOptionsPicker(objects: ArrayList<EventTypeBeans>, listener: OnOptionsSelectListener) {
        val pvOptions: OptionsPickerView<EventTypeBeans> = OptionsPickerBuilder(this, listener)
                .setTitleText("缴费标准")
                .isRestoreItem(false) //切换时是否还原，设置默认选中第一项。
                .build<EventTypeBeans>()

        pvOptions.setPicker(objects)
        pvOptions.show()
    }
}
