/*
 * Shows a paged, searchable job list in a RecyclerView inside a SmartRefreshLayout.
 * Pull-to-refresh, init and a tap on the search field reset the page to 1 and post
 * getZhiweiListForWX. Load-more raises the page by one and posts the same request. Both send page,
 * pagesize and, when the search box is not blank, its text as search_columName. onSuccess replaces
 * the adapter data for refresh results and appends load-more results, then stops the matching
 * animation.
 */
package com.calrilia.app.mgb.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.adapter.PositionAdapter
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class PositionFragment : BaseFragment() {

    /**
     * Page to request next: OnRefresh sets it to 1 and each OnLoad adds one, so one refresh and
     * then two load-mores ask for page 3.
     */
    private var page = 1
    private var pageSize = 10

    private var adapter: PositionAdapter? = null

    override fun setContentLayout(): Int {
        return R.layout.fragment_position
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setAndroidNativeLightStatusBar(false)
        // The top bar is set to the status bar height plus 40dp and padded at the top by that
        // height, so the title sits below the status bar; with a 60px status bar and 120px for
        // 40dp it is 180px tall with 60px top padding.
        var statusbarHeight = getStatusBarHeight(requireContext()) //状态栏高度
        var param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            statusbarHeight + DisplayUtil.dip2px(requireContext(), 40f)
        )
        view!!.findViewById<View>(R.id.top_layout).layoutParams = param
        view!!.findViewById<View>(R.id.top_layout).setPadding(0, statusbarHeight, 0, 0)

        view!!.findViewById<Button>(R.id.common_back).visibility = View.INVISIBLE
        view!!.findViewById<TextView>(R.id.common_title_text).text = "职位"

        view!!.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener {
            OnRefresh()
        }
        view!!.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnLoadMoreListener {
            OnLoad()
        }
        view!!.findViewById<RecyclerView>(R.id.layout_recyclerview).layoutManager = LinearLayoutManager(requireContext())
        adapter = PositionAdapter(requireContext())
        view!!.findViewById<RecyclerView>(R.id.layout_recyclerview).adapter = adapter
        // Search fires on a tap of the field itself, not on text changes; blank text only shows a
        // toast and leaves the current list as it is.
        view!!.findViewById<EditText>(R.id.position_et).setOnClickListener {
            if(view!!.findViewById<EditText>(R.id.position_et).text.isNullOrBlank()){
                shortToast(requireContext(),"请输入搜索内容")
            }else{
                OnRefresh()
            }
        }
    }

    public fun init() {
        OnRefresh()
    }

    override fun OnRefresh() {
        page = 1;

        var map = HashMap<String, Any>();
        map["page"] = page;
        map["pagesize"] = pageSize;
        if(!view!!.findViewById<EditText>(R.id.position_et).text.isNullOrBlank()){
            map["search_columName"] = view!!.findViewById<EditText>(R.id.position_et).text.toString()
        }
        // This request passes true and OnLoad passes false; onSuccess uses isRefresh to choose
        // between replacing and appending the list.
        getPost("getZhiweiListForWX", map, 1, true)
    }

    override fun OnLoad() {
        // The page is raised before the map is built, so the request asks for the page after the
        // last one loaded.
        page++;

        var map = HashMap<String, Any>();
        map["page"] = page;
        map["pagesize"] = pageSize;
        if(!view!!.findViewById<EditText>(R.id.position_et).text.isNullOrBlank()){
            map["search_columName"] = view!!.findViewById<EditText>(R.id.position_et).text.toString()
        }
        getPost("getZhiweiListForWX", map, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // Only responses with code 1 are handled; both list requests here pass 1.
        if (code == 1) {
            var result = obj["result"].getAsJsonArray()

            // A refresh replaces the list and ends the refresh spinner; otherwise the rows are
            // appended and the load-more indicator is stopped.
            if (isRefresh) {
                adapter?.setData(result)
                view!!.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh()
            } else {
                adapter?.addData(result)
                view!!.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishLoadMore()
            }
        }
    }

}
