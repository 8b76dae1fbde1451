/*
 * Shows a paged list of history tasks from getYiJiedanAndLishiRwListForWX in a pull-to-refresh
 * RecyclerView. initView places the header below the status bar, wires the refresh and load-more
 * gestures, attaches the adapter and then starts the first refresh. OnRefresh and OnLoad both post
 * page and pagesize and differ only in the page they send and the isRefresh flag. onSuccess uses
 * that flag to either replace the adapter's rows and end the refresh, or append them and end the
 * load-more.
 */
package com.calrilia.app.mgb

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.calrilia.app.mgb.adapter.HistoryTaskAdapter
import com.calrilia.app.mgb.utils.DisplayUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_history_task.*

class HistoryTaskActivity : BaseActivity() {
    private var adapter: HistoryTaskAdapter? = null
    // The page counter is shared by OnRefresh and OnLoad, and every refresh resets it to 1.
    private var page: Int = 1
    private var pageSize: Int = 10

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(this)
        // The header height is the status bar plus 40dp, and the top padding pushes its content
        // below the status bar.
        val llBodyParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight + DisplayUtil.dip2px(this,40f))
        top_layout.layoutParams = llBodyParam
        top_layout.setPadding(0,statusBarHeight,0,0)
        common_back.setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        common_title_text.text = "历史任务"

        val mRefreshLayout: SmartRefreshLayout = findViewById(R.id.mRefreshLayout)
        mRefreshLayout.setOnRefreshListener { this.OnRefresh() }
        mRefreshLayout.setOnLoadMoreListener {
            this.OnLoad()
        }
        val layoutManager = LinearLayoutManager(this)
        layout_recyclerview.layoutManager = layoutManager
        layout_recyclerview.addItemDecoration(DividerItemDecoration(this,DividerItemDecoration.VERTICAL))

        adapter = HistoryTaskAdapter(this)
        layout_recyclerview.adapter = adapter
        // Runs once at startup so the list fills without a user gesture.
        OnRefresh()
    }

    override fun OnRefresh() {
        page = 1
        val params = HashMap<String, Any>()
        params["page"] = page
        params["pagesize"] = pageSize
        getPost("getYiJiedanAndLishiRwListForWX", params, 1, true)
    }

    override fun OnLoad() {
        // The counter moves before the request is sent, so the first load-more after a refresh
        // asks for page 2.
        page += 1
        val params = HashMap<String, Any>()
        params["page"] = page
        params["pagesize"] = pageSize
        getPost("getYiJiedanAndLishiRwListForWX", params, 1, false)
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_history_task
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // The result must be a JSON array, and its rows go to the adapter unchanged.
        val resultArray = obj["result"].asJsonArray

        if (isRefresh){
            adapter?.setData(resultArray)
            mRefreshLayout.finishRefresh()
        }else{
            adapter?.addData(resultArray)
            mRefreshLayout.finishLoadMore()
        }

    }
}
