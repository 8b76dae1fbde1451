package com.calrilia.app.mgb

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.adapter.InvestedInfoAdapter
import com.calrilia.app.mgb.utils.DisplayUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * The positions the user has applied for.
 */
class InvestedInfoActivity : BaseActivity() {

    override fun setContentLayout(): Int {
        return R.layout.activity_invested_info
    }
    private var adapter: InvestedInfoAdapter? = null
    private var page = 1
    private var pageSize = 10

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusHeight = getStatusBarHeight(this)
        findViewById<View>(R.id.top_layout).layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DisplayUtil.dip2px(this, 40f) + statusHeight
        )
        findViewById<View>(R.id.top_layout).setPadding(0, statusHeight, 0, 0)
        findViewById<Button>(R.id.common_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.common_title_text).text = "已投职位"

        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener { OnRefresh() }
        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnLoadMoreListener { OnLoad() }

        findViewById<RecyclerView>(R.id.layout_recyclerview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.layout_recyclerview).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        adapter = InvestedInfoAdapter(this)
        findViewById<RecyclerView>(R.id.layout_recyclerview).adapter = adapter
        OnRefresh()
    }

    override fun OnRefresh() {
        page = 1
        val parem = HashMap<String, Any>()
        parem["page"] = page
        parem["pagesize"] = pageSize
        getPost("getYitouzhiweiListForWX", parem, 1, true)
    }

    override fun OnLoad() {
        page++
        val parem = HashMap<String, Any>()
        parem["page"] = page
        parem["pagesize"] = pageSize
        getPost("getYitouzhiweiListForWX", parem, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        val array = obj.get("result").asJsonArray
        if (isRefresh) {
            adapter?.setData(array)
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh()
        } else {
            adapter?.addData(array)
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishLoadMore()
        }
    }
}
