/*
 * Shows a list of the user's orders, five rows per request, with pull-to-refresh and load-more.
 * initView sizes the header to sit below the status bar, wires both gestures, attaches the adapter
 * and triggers the first refresh. OnRefresh and OnLoad both post "getUserOrder" and differ only in
 * the page they ask for and the flag they pass. onSuccess reads result.rows and either replaces
 * the list or appends to it. Only onSuccess advances the shared page counter.
 */
package com.calrilia.app.mgb

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.calrilia.app.mgb.adapter.TaxationOrderAdapter
import com.calrilia.app.mgb.utils.DisplayUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class TaxationOrderActivity : BaseActivity() {
    /**
     * Number of the last page shown. For example, after a refresh it is 1, a load-more asks for 2,
     * and a successful reply makes it 2.
     */
    private var page = 1
    private var pageSize = 5
    private var adapter: TaxationOrderAdapter? = null

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = this.getStatusBarHeight(this)
        // The header height is 40dp plus the status bar height, and the top padding below pushes
        // its content under the bar.
        val topParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40f) + statusBarHeight)
        findViewById<View>(R.id.top_layout).layoutParams = topParams
        findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)

        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.common_title_text).text = "纳税订单"
        findViewById<TextView>(R.id.order_fenlei_all).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener {
            OnRefresh()
        }
        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnLoadMoreListener {
            OnLoad()
        }
        findViewById<RecyclerView>(R.id.layout_recyclerview).layoutManager = LinearLayoutManager(this)
        adapter = TaxationOrderAdapter(this)
        findViewById<RecyclerView>(R.id.layout_recyclerview).adapter = adapter
        OnRefresh()
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_taxation_order
    }

    override fun OnRefresh() {
        // Resets the counter before sending, so later load-mores continue from page 1 whatever was
        // loaded before.
        page = 1
        val param = HashMap<String, Any>()
        param["page"] = page
        param["pagesize"] = pageSize
        // Passes true where OnLoad passes false; onSuccess branches on isRefresh to replace rather
        // than append.
        this.getPost("getUserOrder", param, 1, true)
    }

    override fun OnLoad() {
        // Asks for the page after the last one shown; the counter advances only when that page
        // arrives, so an unanswered load-more is asked for again.
        val param = HashMap<String, Any>()
        param["page"] = page + 1
        param["pagesize"] = pageSize
        this.getPost("getUserOrder", param, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        val rows = obj["result"]?.let {
            // A JSON-null result or absent rows array returns early, leaving the list and the page
            // counter untouched.
            if (it.isJsonNull) return
            it.asJsonObject["rows"]?.asJsonArray
        } ?: return
        if(isRefresh) {
            adapter?.setData(rows)
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh()
        } else {
            page++
            adapter?.addData(rows)
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishLoadMore()
        }
    }
}
