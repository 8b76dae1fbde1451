/*
 * Shows a paged, searchable news list in a RecyclerView inside a pull-to-refresh layout. initView
 * wires pull-to-refresh, load-more and the search button to OnRefresh and OnLoad, then runs a
 * first refresh. Both build a map with page, pagesize and an optional search term and post it to
 * the same endpoint. onSuccess reads result.records and either replaces the list or appends to it.
 * The page counter and the saved search term are the state these steps share.
 */
package com.calrilia.app.mgb

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.calrilia.app.mgb.adapter.NewAdapter
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import java.util.HashMap

class NewsActivity : BaseActivity() {

    private var adapter: NewAdapter? = null

    private var page = 1
    private var pageSize = 10
    private var search = ""

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        // The header is 40dp plus the status bar height, padded at the top by that height so its
        // content sits below the status bar.
        val statusBarHeight = this.getStatusBarHeight(this)
        val topLayoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 40f) + statusBarHeight)
        findViewById<View>(R.id.top_layout).layoutParams = topLayoutParams
        findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)

        findViewById<Button>(R.id.common_back).setOnClickListener {
            finish()
        }
        (findViewById<TextView>(R.id.common_title_text)).text = "资讯"

        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener {
            OnRefresh()
        }
        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnLoadMoreListener {
            OnLoad()
        }

        findViewById<RecyclerView>(R.id.layout_zx_new).layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.layout_zx_new).addItemDecoration(dividerItemDecoration);

        this.adapter = NewAdapter(this)
        findViewById<RecyclerView>(R.id.layout_zx_new).adapter = adapter

        findViewById<Button>(R.id.new_btn).setOnClickListener {
            // A blank field is refused only for the button; pull-to-refresh still runs with a
            // blank field and then sends no search filter.
            if (findViewById<EditText>(R.id.news_et).text.isNullOrBlank()) {
                shortToast(this, "请输入搜索内容")
            } else {
                OnRefresh()
            }
        }

        // Loads the first page as soon as the views and listeners are in place.
        OnRefresh()
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_news
    }

    override fun OnRefresh() {
        // Resetting to page 1 makes the next load-more ask for page 2.
        page = 1
        val map = HashMap<String, Any>()
        map["page"] = page
        map["pagesize"] = pageSize
        // The search term is read from the field here and kept, so later load-more pages filter
        // by the same term even if the field is edited meanwhile.
        search = findViewById<EditText>(R.id.news_et).text.toString()
        if (search.isNotBlank()) {
            map["search_zixunName"] = search
        }
        // Passes true here and false in OnLoad; onSuccess branches on a matching isRefresh flag.
        getPost("getZixunSearchForWX", map, 1, true)
    }

    /**
     * Asks for the page after the last one shown; the counter advances only when that page
     * arrives, so a failed load is asked for again by the next load-more request.
     */
    override fun OnLoad() {
        val map = HashMap<String, Any>()
        map["page"] = page + 1
        map["pagesize"] = pageSize
        if (search.isNotBlank()) {
            map["search_zixunName"] = search
        }
        getPost("getZixunSearchForWX", map, 1, false)
    }

    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // Expects the response to hold a result object with a records array.
        val jsonArray = obj["result"].asJsonObject["records"].asJsonArray
        if (isRefresh) {
            // A refresh replaces the adapter's list; a load-more below appends to it.
            adapter?.setData(jsonArray)
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh()
        } else {
            // The page advances only here. After a refresh page is 1, OnLoad asks for 2, and this
            // success sets page to 2, so the next OnLoad asks for 3.
            page++
            adapter?.addData(jsonArray)
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishLoadMore()
        }
    }
}
