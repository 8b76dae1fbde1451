/*
 * Shows a paged list from getApplyRwListForWX in a RecyclerView with pull-to-refresh and
 * load-more. OnRefresh resets page to 1, OnLoad advances it, and both send page and pagesize
 * through getPost with request code 1 and a refresh flag. onSuccess uses its isRefresh argument to
 * decide whether to replace or append the adapter rows, and which refresh indicator to stop.
 */
package com.calrilia.app.mgb

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.adapter.MyTaskAdapter
import com.calrilia.app.mgb.utils.DisplayUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class MyTaskActivity : BaseActivity() {

    override fun setContentLayout(): Int {
        return R.layout.activity_my_task
    }
    private var adapter: MyTaskAdapter? = null
    private var page = 1
    /**
     * Sent as pagesize on every request, so each page asks for 10 rows.
     */
    private var pageSize = 10

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        // The header is 40dp plus the status bar height, with top padding equal to the status bar
        // height. For example, a 72px status bar at density 3 gives 120 + 72 = 192px.
        val statusHeight = getStatusBarHeight(this)
        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dip2px(this, 40f) + statusHeight
            )
        findViewById<View>(R.id.top_layout).layoutParams = params
        findViewById<View>(R.id.top_layout).setPadding(
            0,
            statusHeight,
            0,
            0
        )

        findViewById<Button>(R.id.common_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.common_title_text).text = "我的申请"

        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener { OnRefresh() }
        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnLoadMoreListener { OnLoad() }

        findViewById<RecyclerView>(R.id.layout_recyclerview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.layout_recyclerview).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        adapter = MyTaskAdapter(this)
        findViewById<RecyclerView>(R.id.layout_recyclerview).adapter = adapter
        // The first load goes through OnRefresh, so page 1 replaces any rows instead of appending
        // to them.
        OnRefresh()
    }

    override fun OnRefresh() {
        page = 1
        val parem = HashMap<String, Any>()
        parem["page"] = page
        parem["pagesize"] = pageSize
        getPost("getApplyRwListForWX", parem, 1, true)
    }

    override fun OnLoad() {
        // Page is incremented before the request is sent, so the first load-more after a refresh
        // asks for page 2.
        page++
        val parem = HashMap<String, Any>()
        parem["page"] = page
        parem["pagesize"] = pageSize
        getPost("getApplyRwListForWX", parem, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // Reads the rows from the response's "result" array.
        val array = obj.get("result").asJsonArray
        // A refresh replaces all rows and stops the pull-to-refresh indicator. A load-more appends
        // the rows and stops the load-more footer.
        if(isRefresh) {
            adapter?.setData(array)
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh()
        }else{
            adapter?.addData(array)
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishLoadMore()
        }
    }

}
