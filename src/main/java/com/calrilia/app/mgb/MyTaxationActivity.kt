/*
 * Lets the user pick a province and city, shows that city's tax-rate rules, asks the server for a
 * fee on an entered amount, and then starts a WeChat payment with the server's reply. Every server
 * call goes through getPost with a request code from 1 to 4, and onSuccess branches on that code:
 * 1 fills the picker lists and requests 2 for the first city, 2 draws the rate rows, 3 shows the
 * fee, and 4 passes the payment fields to wxPay. The click handlers and the responses share
 * cityId, je and totalFee, so payment sends whatever city, amount and fee were set last.
 */
package com.calrilia.app.mgb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.google.gson.JsonObject
import com.calrilia.app.mgb.bean.EventTypeJson
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MyTaxationActivity : BaseActivity() {

    /**
     * check1 and check2 keep the picker indices of the last selection; showOptionsPicker passes
     * them to setSelectOptions so the picker reopens on that choice.
     */
    var check1 = 0
    var check2 = 0
    private var api: IWXAPI? = null
    /**
     * Set only when a calculation is requested with input that parses; it stays 0.0 until then.
     */
    private var je: Double = 0.0

    val options1Items = ArrayList<EventTypeJson>()
    /**
     * Parallel to options1Items by index: options2Items[i] must be the city list of
     * options1Items[i], because the picker and the selection handler both look cities up that way.
     */
    val options2Items = ArrayList<List<EventTypeJson>>()
    var cityId = ""
    private var totalFee = ""

    override fun initView() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        setAndroidNativeLightStatusBar(false);

        //状态栏高度
        val height = getStatusBarHeight(this)

        //给头部加上属性
        val topLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40.0f) + height)
        // The header is 40dp plus the status bar height; with a density of 3 and a 72px status
        // bar, that is 120 + 72 = 192px. The top padding then pushes its content below the bar.
        findViewById<View>(R.id.top_layout).layoutParams = topLayoutParams
        //给头部加上padding
        findViewById<View>(R.id.top_layout).setPadding(0, height, 0, 0)

        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = "惠纳税"

        //清空按钮
        findViewById<Button>(R.id.reset_btn).setOnClickListener {
            findViewById<EditText>(R.id.insurance_tv_je).setText("")
            findViewById<LinearLayout>(R.id.insurance_layout_result).visibility = View.GONE
        }

        //城市选择
        findViewById<LinearLayout>(R.id.insurance_layout_city).setOnClickListener {
            showOptionsPicker(object : OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                    check1 = options1
                    check2 = options2
                    // options1 and options2 index the two parallel lists, so they only match when
                    // the lists were built in the same province order.
                    findViewById<TextView>(R.id.insurance_tv_city).text = options1Items[options1].name + "-" + options2Items[options1][options2].name

                    cityId = options2Items[options1][options2].id
                    // A fee calculated for the previous city no longer holds; pay sends none until
                    // the next calculation.
                    totalFee = ""
                    val map = HashMap<String, Any>()
                    map["csId"] = cityId
                    // The rate rows belong to one city, so they are fetched again for the new
                    // cityId under request code 2.
                    getPost("getAreaRuleList", map, 2, false)
                }
            })
        }

        //计算按钮
        findViewById<Button>(R.id.calculation_btn).setOnClickListener {
            val s = findViewById<EditText>(R.id.insurance_tv_je).text.toString()
            if (s.toDoubleOrNull() == null) {
                showDialog(null, "请输入正确金额", 0)
                setFocus(findViewById(R.id.insurance_tv_je))
            } else {
                je = s.toDouble()
                val map = HashMap<String, Any>()
                map["csId"] = cityId
                map["inputMoney"] = je
                getPost("getTaxesMoney", map, 3, false)
            }
        }

        //汇纳税-在线支付
        findViewById<Button>(R.id.pay_btn).setOnClickListener {
            val map = HashMap<String, Any>()
            map["csId"] = cityId
            map["inputMoney"] = je
            map["totalFee"] = totalFee
            map["tradeType"] = "app"
            // The request carries the current values; before any successful calculation, je is 0.0
            // and totalFee is empty.
            getPost("payment", map, 4, false)
        }

        // Starts the chain: the code 1 response fills the pickers and then requests the rates.
        findCity()
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_my_taxation
    }


    //城市选择
    private fun findCity() {
        val map = HashMap<String, Any>()
        getPost("getShengAndShi", map, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        //省市联动
        if (code == 1) {
            val result = obj.get("result").asJsonObject
            val shengArray = result.get("sheng").asJsonArray
            val shiArray = result.get("shi").asJsonArray
            for (i in 0 until shengArray.size()) {
                val jsonObject = shengArray.get(i).asJsonObject
                //将城市选项实体类加入到集合
                options1Items.add(EventTypeJson(jsonObject.get("id").asString, jsonObject.get("name").asString, jsonObject))
            }

            var cityGroup = ArrayList<EventTypeJson>()
            var parentId = ""
            // Grouping assumes the server lists cities in contiguous runs per parentId, in the
            // same order as the provinces. For example, parentIds A, A, B give groups of 2 and 1
            // cities, but a run A, B, A would give three groups.
            for (i in 0 until shiArray.size()) {
                val item = shiArray.get(i).asJsonObject
                if (parentId != item.get("parentId").asString) {
                    // parentId starts empty, so the first city opens a group without pushing an
                    // empty list; each later parentId change closes the previous group.
                    if (parentId.length > 0) {
                        options2Items.add(cityGroup)
                        cityGroup = ArrayList()
                    }
                    parentId = item.get("parentId").asString
                }

                cityGroup.add(EventTypeJson(item.get("id").asString, item.get("name").asString, item))
            }
            // 最后一组城市
            if (cityGroup.isNotEmpty()) {
                options2Items.add(cityGroup)
            }

            // Assumes at least one province and one city; empty arrays would make these index
            // lookups throw.
            findViewById<TextView>(R.id.insurance_tv_city).text = options1Items[0].name + "-" + options2Items[0][0].name
            cityId = options2Items[0][0].id
            val map = HashMap<String, Any>()
            map["csId"] = cityId
            getPost("getAreaRuleList", map, 2, false)
        }
        //纳税比例
        else if (code == 2) {
            // The old rows are removed first, so a city change replaces the list instead of
            // appending to it.
            findViewById<LinearLayout>(R.id.insurance_layout_nsbl).removeAllViews()
            // A missing or JSON-null result gives null here, which leaves the rate list empty.
            val jsonArray = obj.get("result")?.takeUnless { it.isJsonNull }?.asJsonArray
            if (jsonArray != null && jsonArray.size() > 0) {
                for (i in 0 until jsonArray.size()) {
                    val rule = jsonArray.get(i).asJsonObject
                    val layout = LayoutInflater.from(this).inflate(R.layout.layout_insurance_bili_item, null) as LinearLayout
                    layout.findViewById<TextView>(R.id.xzsz).text = rule.get("nsDw").asString
                    layout.findViewById<TextView>(R.id.nsbl).text = rule.get("nsBl").asString
                    findViewById<LinearLayout>(R.id.insurance_layout_nsbl).addView(layout)
                }
            }
        }
        //点击计算
        else if (code == 3) {
            // The result area is made visible even when the response carries no result, in which
            // case the previous fee text stays.
            findViewById<LinearLayout>(R.id.insurance_layout_result).visibility = View.VISIBLE
            val jsonObject = obj.get("result")
            if (jsonObject != null && !jsonObject.isJsonNull) {
                // totalFee stays empty until a calculation for the current city succeeds. The pay
                // button sends whatever value is current.
                totalFee = jsonObject.asJsonObject.get("totalFee").asString
                findViewById<TextView>(R.id.insurance_tv_zdjs).text = totalFee + "元"
            }
        }
        //点击在线支付
        else if (code == 4) {
            val jsonObject = obj.get("result").asJsonObject
            // Only code 4 responses reach wxPay, and it reads its fields from the result object.
            wxPay(jsonObject)
        }
    }

    //微信支付：参数-接口返回值
    private fun wxPay(result: JsonObject) {
        // Without WeChat installed, no request is built and only a toast is shown.
        if (api != null && api!!.isWXAppInstalled) {
            val request = PayReq()
            request.appId = "YOUR_WECHAT_APP_ID"
            // Each PayReq field is copied as a string from the server response using its lowercase
            // keys; a missing key makes get return null and the asString call fail.
            request.partnerId = result.get("partnerid").asString
            request.prepayId = result.get("prepayid").asString
            request.packageValue = result.get("package").asString
            request.nonceStr = result.get("noncestr").asString
            request.timeStamp = result.get("timestamp").asString
            request.sign = result.get("sign").asString

            if (api != null) api!!.sendReq(request)
        } else {
            shortToast(this, "未安装微信，不能发起支付！")
        }
    }

    //城市选择控件
    fun showOptionsPicker(listener: OnOptionsSelectListener) {
        val pvOptions = OptionsPickerBuilder(this@MyTaxationActivity, listener)
                .setTitleText("缴纳城市")
                .isRestoreItem(false)
                .setSelectOptions(check1, check2)
                .build<EventTypeJson>()

        // Passing both lists links the second column to the first, so each province index shows
        // options2Items at that same index.
        pvOptions.setPicker(options1Items, options2Items)
        pvOptions.show()
    }
}
