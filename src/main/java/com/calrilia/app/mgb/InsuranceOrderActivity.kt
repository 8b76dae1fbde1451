/*
 * Lists insurance orders from hbxGetDdxxForWX in a pull-to-refresh RecyclerView. initView sets up
 * the header, underlines the all-categories label, wires refresh and load-more, and starts with a
 * refresh. The page counter advances only in onSuccess, after appended rows arrive, so OnLoad
 * always asks for the page after the last one shown. The response's result is an object whose rows
 * array feeds the adapter.
 */
package com.calrilia.app.mgb

import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.calrilia.app.mgb.adapter.InsuranceOrderAdapter
import com.calrilia.app.mgb.utils.DisplayUtil
import kotlinx.android.synthetic.main.activity_insurance_order.*

class InsuranceOrderActivity : BaseActivity() {
    private var adapter: InsuranceOrderAdapter? = null
    private var page: Int = 1
    // Sent as pagesize with every request from this screen.
    private var pageSize: Int = 5

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        val llBodyParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight + DisplayUtil.dip2px(this,40f))
        top_layout.layoutParams = llBodyParam
        top_layout.setPadding(0,statusBarHeight,0,0)
        common_back.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        common_title_text.text = "保险订单"
        //分类选中
        order_fenlei_all.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        mRefreshLayout.setOnRefreshListener { this.OnRefresh() }
        mRefreshLayout.setOnLoadMoreListener {
            this.OnLoad()
        }
        val layoutManager = LinearLayoutManager(this)
        layout_recyclerview.layoutManager = layoutManager

        adapter = InsuranceOrderAdapter(this)
        layout_recyclerview.adapter = adapter

        OnRefresh()
    }

    override fun OnRefresh() {
        // A refresh restarts at page 1, and its rows replace the adapter contents instead of being
        // added to them.
        page = 1
        val params = HashMap<String, Any>()
        params["page"] = page
        params["pagesize"] = pageSize
        getPost("hbxGetDdxxForWX", params, 1, true)
    }

    override fun OnLoad() {
        // The counter advances only when the next page arrives, so a failed load-more asks again.
        val params = HashMap<String, Any>()
        params["page"] = page + 1
        params["pagesize"] = pageSize
        getPost("hbxGetDdxxForWX", params, 1, false)
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_insurance_order
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        val resultObj = obj["result"]
        // A missing or JSON-null result is skipped, and the list stays as it was.
        if (resultObj != null && !resultObj.isJsonNull){
            val resultArray = resultObj.asJsonObject["rows"].asJsonArray

            if (isRefresh){
                adapter?.setData(resultArray)
                mRefreshLayout.finishRefresh()
            }else{
                // For example, after a refresh page is 1 and OnLoad asks for 2. Only this line
                // makes page 2, so the next load-more asks for 3.
                page += 1
                adapter?.addData(resultArray)
                mRefreshLayout.finishLoadMore()
            }
        }
    }
}
