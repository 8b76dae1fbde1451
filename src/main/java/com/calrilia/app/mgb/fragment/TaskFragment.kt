/*
 * Shows a searchable, paged list of tasks and lets the user bid on a task or accept an order, each
 * after a confirmation dialog. Setup in onActivityCreated wires pull-to-refresh, load-more and the
 * search field to OnRefresh and OnLoad. Both send the same list request through getPost and differ
 * only in the page number and the isRefresh flag they pass. The results come back through
 * onSuccess, where request code 1 means a list page and code 2 means an accepted order. The page
 * field is shared state between OnRefresh and OnLoad.
 */
package com.calrilia.app.mgb.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.TenderInfoActivity
import com.calrilia.app.mgb.adapter.TaskAdapter
import com.calrilia.app.mgb.net.StringCallback
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.shortToast
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class TaskFragment : BaseFragment() {
    /**
     * Created in onActivityCreated, so it stays null until then; onSuccess uses safe calls so a
     * null adapter is skipped.
     */
    private var adapter: TaskAdapter? = null
    /**
     * One-based page index: OnRefresh resets it to 1 and OnLoad advances it, so three load-mores
     * after a refresh request page 4.
     */
    private var page = 1
    private var pageSize = 10
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setAndroidNativeLightStatusBar(false)
        val statusBarHeight = getStatusBarHeight(requireContext())
        // The title bar is the status bar height plus 40 dp; with a 72 px status bar and dip2px
        // returning 120 px, the bar is 192 px tall.
        val titleHeight = statusBarHeight + DisplayUtil.dip2px(
            requireContext(), 40f
        )
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, titleHeight
        )
        requireView().findViewById<View>(R.id.top_layout).layoutParams = layoutParams
        // The top padding equals the status bar height, so the title content sits below the status
        // bar while the bar's background fills behind it.
        requireView().findViewById<View>(R.id.top_layout).setPadding(
            0, statusBarHeight, 0, 0
        )
        val back = requireView().findViewById<Button>(R.id.common_back)
        back.visibility = View.INVISIBLE
        val title = requireView().findViewById<TextView>(R.id.common_title_text)
        title.text = "任务"
        val all = requireView().findViewById<TextView>(R.id.home_task_fenlei_all)
        all.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        // Both gestures resolve to the overrides below, so onSuccess gets the isRefresh flag that
        // decides whether the list is replaced or appended.
        requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                OnRefresh()
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                OnLoad()
            }
        })
        requireView().findViewById<RecyclerView>(R.id.layout_recyclerview).layoutManager =
            LinearLayoutManager(requireContext())
        adapter = TaskAdapter(requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.layout_recyclerview).adapter = adapter
        requireView().findViewById<EditText>(R.id.task_et).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A blank search shows a toast instead of requesting; any other text restarts the
                // list from page 1 with that text as the filter.
                if (requireView().findViewById<EditText>(R.id.task_et).text.isNullOrBlank()){
                    shortToast(requireContext(), "请输入搜索内容")
                }else{
                    OnRefresh()
                }
            }
        })
        // Loads the first page as soon as the views are wired up.
        OnRefresh()
    }

    /**
     * Called with a task id, presumably from TaskAdapter, which receives this fragment; confirming
     * sends the bid request and the result is handled inline rather than through onSuccess.
     */
    fun bidding(id: String) {
      val d= AlertDialog.Builder(activity).setTitle("温馨提示").setPositiveButton("确定",  object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                di.cancel()
                getPost("toubiaoClickForWX", object : HashMap<String, Any?>() {
                    init {
                        put("rwTaskId", id)
                    }
                }, object : StringCallback() {
                    override fun onStart() {
                        // dialogInt counts requests in flight, so only the first of overlapping
                        // requests opens the progress dialog.
                        if (dialogInt == 0) {
                            ProgressDialog()
                        }
                        dialogInt++
                    }

                    // An empty body is treated as a timeout. A JSON body that is not an object is
                    // ignored, and a parse failure shows its exception message in a dialog.
                    override fun onNext(s: String?) {
                        if (s.isNullOrEmpty()) {
                            showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                            return
                        }
                        try {
                            val je = JsonParser.parseString(s)
                            if (je.isJsonObject) {
                                val jo = je.asJsonObject
                                // Only code 200 opens TenderInfoActivity for the same task id;
                                // every other code goes to errorResult.
                                if (jo["code"].asInt == 200) {
                                    startActivity(Intent(requireContext(), TenderInfoActivity::class.java).also{
                                        it.putExtra("id", id)
                                    })
                                } else {
                                    errorResult(jo)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showDialog("服务错误", e.message, 0)
                        }
                    }

                    override fun onError(e: Throwable) {
                        showDialog("请求超时", "网络连接失败，请检查！", 0)
                    }

                    // Decrements the counter and dismisses the progress dialog only when the last
                    // overlapping request finishes.
                    override fun onCancel() {
                        dialogInt--
                        if (dialogInt == 0) {
                            dismiss()
                        }
                    }
                })
            }

        }).setNegativeButton("取消",
            object: DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface, p1: Int) {
                    di.cancel()
                }
            }
       ).create()
        // Not cancelable, so the dialog closes only through one of its two buttons.
        d.setCancelable(false)
        d.setMessage("确定投标吗?")
        d.show()
    }

    fun jieDan(id: String) {
        val d= AlertDialog.Builder(activity).setTitle("提示").setPositiveButton("确定",  object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                di.cancel()
                // Request code 2 with isRefresh false; the success path is the code 2 branch in
                // onSuccess.
                getPost("jiedanForWX", object : HashMap<String, Any?>() {
                    init {
                        put("id", id)
                    }
                }, 2,false)
            }

        }).setNegativeButton("取消",
            object: DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface, p1: Int) {
                    di.cancel()
                }
            }
        ).create()
        d.setCancelable(false)
        d.setMessage("确定接受此订单吗?")
        d.show()
    }

    override fun OnRefresh() {
        page = 1
        val mp: MutableMap<String, Any> = HashMap()
        mp["page"] = page
        mp["pagesize"] = pageSize
        // The search text is sent only when non-blank, so an empty field requests the unfiltered
        // list.
        if(!requireView().findViewById<EditText>(R.id.task_et).text.isNullOrBlank()) {
            mp["search_columName"] = requireView().findViewById<EditText>(R.id.task_et).text.toString()
        }
        getPost("getZuixinFabuzhongRwListForWX", mp, 1, true)
    }

    /**
     * The page is advanced before the request is sent, so the request asks for the next page.
     */
    override fun OnLoad() {
        page++
        val mp: MutableMap<String, Any> = HashMap()
        mp["page"] = page
        mp["pagesize"] = pageSize
        if(!requireView().findViewById<EditText>(R.id.task_et).text.isNullOrBlank()) {
            mp["search_columName"] = requireView().findViewById<EditText>(R.id.task_et).text.toString()
        }
        getPost("getZuixinFabuzhongRwListForWX", mp, 1, false)
    }

    /**
     * For code 1, the result array replaces the adapter's data on refresh or is appended on
     * load-more, and only the matching refresh-layout animation is finished.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (code == 1) {
            val arr = obj["result"].asJsonArray
            if (isRefresh) {
                adapter?.setData(arr)
                requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh()
            } else {
                adapter?.addData(arr)
                requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishLoadMore()
            }
        }else if(code==2){
            showDialog(null,"接单成功！", 0)
        }
    }

    override fun setContentLayout(): Int {
        return R.layout.fragment_task
    }
}
