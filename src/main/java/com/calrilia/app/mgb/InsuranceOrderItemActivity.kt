/*
 * Shows the monthly payment entries of one insurance order and can start a WeChat payment for an
 * entry. The order id arrives as the "id" intent extra and is sent as search_cbDdxxId with every
 * page request to hbxjfxqlist. List requests use code 1 and sbbj's unified-order request uses code
 * 2, and onSuccess branches on that code. Code 1 results replace or append rows, and page advances
 * only on success, as in the order list. Code 2 results become a PayReq in wxPay. The WeChat API
 * object is created in initView, so initView must run before wxPay.
 */
package com.calrilia.app.mgb

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.calrilia.app.mgb.adapter.InsuranceOrderItemAdapter
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_insurance_order_item.*

class InsuranceOrderItemActivity : BaseActivity() {
    private var adapter: InsuranceOrderItemAdapter? = null
    private var page: Int = 1
    private var pageSize: Int = 12

    // Created once in initView. Until then it is null, and wxPay treats that the same as WeChat
    // not being installed.
    private var api: IWXAPI? = null
    private var cbDdxxId = ""

    override fun initView() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)

        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        val llBodyParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight + DisplayUtil.dip2px(this,40f))
        top_layout.layoutParams = llBodyParam
        top_layout.setPadding(0,statusBarHeight,0,0)
        common_back.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        common_title_text.text = "月缴详情"
        // The !! makes the activity throw at startup if it was launched without the id extra.
        cbDdxxId = intent.getStringExtra("id")!!

        mRefreshLayout.setOnRefreshListener { this.OnRefresh() }
        mRefreshLayout.setOnLoadMoreListener {
            this.OnLoad()
        }
        val layoutManager = LinearLayoutManager(this)
        layout_recyclerview.layoutManager = layoutManager

        adapter = InsuranceOrderItemAdapter(this)
        layout_recyclerview.adapter = adapter

        OnRefresh()
    }

    override fun OnRefresh() {
        page = 1
        val params = HashMap<String, Any>()
        params["page"] = page
        params["pagesize"] = pageSize
        params["search_cbDdxxId"] = cbDdxxId
        getPost("hbxjfxqlist", params, 1, true)
    }

    override fun OnLoad() {
        // The counter advances only when the next page arrives, so a failed load-more asks again.
        val params = HashMap<String, Any>()
        params["page"] = page + 1
        params["pagesize"] = pageSize
        params["search_cbDdxxId"] = cbDdxxId
        getPost("hbxjfxqlist", params, 1, false)
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_insurance_order_item
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // Code 1 is a list page and code 2 is a payment order; any other code is ignored.
        if (code == 1){
            val resultObj = obj["result"]
            if (resultObj != null && !resultObj.isJsonNull){
                val resultArray = resultObj.asJsonObject["rows"].asJsonArray

                if (isRefresh){
                    adapter?.setData(resultArray)
                    mRefreshLayout.finishRefresh()
                }else{
                    page += 1
                    adapter?.addData(resultArray)
                    mRefreshLayout.finishLoadMore()
                }
            }
        }else if (code == 2){
            // The payment response's result object carries the signed fields that wxPay copies
            // into the request.
            val resultObj = obj["result"].asJsonObject
            wxPay(resultObj)
        }
    }

    // Takes an entry id and an amount. The request uses code 2, so onSuccess sends the reply to
    // wxPay instead of the list. The false flag has no effect on that branch.
    fun sbbj(id:String,je:String){
        val params = HashMap<String, Any>()
        params["id"] = id
        params["totalFee"] = je
        params["tradeType"] = "app"
        getPost("payUnifiedOrder", params, 2, false)
    }

    private fun wxPay(result: JsonObject){

        // Without an installed WeChat app nothing is sent, and only a toast is shown.
        if (api != null && api!!.isWXAppInstalled){
            val req = PayReq()
            req.appId = "YOUR_WECHAT_APP_ID"
            // Each field is read as a string from the server response. A missing key makes the
            // Gson get return null, and asString then throws.
            req.partnerId = result["partnerid"].asString
            req.prepayId = result["prepayid"].asString
            req.packageValue = result["package"].asString
            req.nonceStr = result["noncestr"].asString
            req.timeStamp = result["timestamp"].asString
            req.sign = result["sign"].asString
            api?.sendReq(req)
        }else{
            shortToast(this,"未安装微信，不能发起支付！")
        }
    }
}
