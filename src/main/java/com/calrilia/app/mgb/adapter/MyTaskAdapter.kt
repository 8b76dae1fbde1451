/*
 * Lists tasks from a Gson JsonArray inside MyTaskActivity, one layout_my_task_item row per
 * element. Rows arrive through setData or addData. onBindViewHolder fills the name, number,
 * catalog and state text, picks colors for the state and the name, and sets a click handler. The
 * adapter takes MyTaskActivity rather than a plain Context because that handler calls the
 * activity's showDialog, or starts RwImageActivity when proof can be uploaded.
 */
package com.calrilia.app.mgb.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.calrilia.app.mgb.MyTaskActivity
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.RwImageActivity

class MyTaskAdapter(private val context: MyTaskActivity) :
    RecyclerView.Adapter<MyTaskAdapter.ItemViewHolder>() {
    private val mInflater: LayoutInflater

    fun getContext(): MyTaskActivity {
        return context
    }

    private var array = JsonArray()
    /**
     * Stores the caller's array itself, so rows appended later by addData land in that same array;
     * every row is then redrawn.
     */
    fun setData(result: JsonArray) {
        array = result
        notifyDataSetChanged()
    }

    /**
     * Appends a page of rows; a null or JSON-null page is ignored. With 8 rows and 4 new ones, the
     * range inserted starts at 8 with count 4.
     */
    fun addData(result: JsonArray?) {
        if (result != null && !result.isJsonNull) {
            val index = array.size()
            array.addAll(result)
            notifyItemRangeInserted(index, result.size())
        }
    }

    init {
        mInflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view: View = mInflater.inflate(R.layout.layout_my_task_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Each element must be a JSON object; a text field whose key is absent or JSON null shows
        // as empty.
        val json = array[position].asJsonObject
        holder.taskName.text =
            if ((json["taskName"] != null) && !json["taskName"].isJsonNull) {
                json["taskName"].asString
            } else {
                ""
            }
        holder.taskNo.text = if ((json["taskNo"] != null) && !json["taskNo"].isJsonNull) {
            json["taskNo"].asString
        } else {
            ""
        }
        holder.catalogName.text =
            if ((json["catalogName"] != null) && !json["catalogName"].isJsonNull) {
                json["catalogName"].asString
            } else {
                ""
            }
        val state =
            if ((json["taskState"] != null) && !json["taskState"].isJsonNull) {
                json["taskState"].asString
            } else {
                ""
            }
        holder.taskState.text = state
        // Only an exact match of 已审批通过 turns the state green. Every other value, including an
        // empty one, is red, and setting a color on both paths stops recycled rows from keeping an
        // old one.
        if (state == "已审批通过") {
            holder.taskState.setTextColor(ContextCompat.getColor(context, R.color.green))
        } else {
            holder.taskState.setTextColor(ContextCompat.getColor(context, R.color.red))
        }

        //是否可以上传任务证明
        // A missing or JSON-null flag counts as 0: no proof to upload.
        val isTaskZhanshi = if ((json["isTaskZhanshi"] != null) && !json["isTaskZhanshi"].isJsonNull) {
            json["isTaskZhanshi"].asInt
        } else {
            0
        }
        // Both branches set a color because recycled rows keep the last one.
        if (isTaskZhanshi == 1) {
            //可上传
            holder.taskName.setTextColor(ContextCompat.getColor(context, R.color.red))
        } else {
            holder.taskName.setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        }

        // The decision runs on tap, using the flag and state captured at bind time. With flag 1
        // and state 发布中, RwImageActivity opens with this row's id as taskId. With flag 1 and state
        // 待审批, the first dialog is shown. With flag 1 and any state outside the four named, the
        // node dialog is shown. A flag of 0, or any value other than 1, shows the last dialog.
        holder.layout.setOnClickListener {
            if (isTaskZhanshi == 1) {
                if (state == "待审批") {
                    context.showDialog(null, "您的申请还未通过审批,请通过审批后上传任务证明!", 0)
                } else if (state == "发布中" || state == "审核任务人员未通过" || state == "待任务重复处理") {
                    // The same path is taken for 审核任务人员未通过 and 待任务重复处理, so all three states allow
                    // opening the upload screen.
                    context.startActivity(
                        Intent(context, RwImageActivity::class.java)
                            .putExtra("taskId", json["id"].asString)
                    )
                } else {
                    context.showDialog(null, "此流程节点不允许上传或者修改任务证明", 0)
                }
            } else {
                context.showDialog(null, "此任务不需要上传任务证明", 0)
            }
        }
    }

    /**
     * Caches the four text views and the tappable row layout once per holder; every id must exist
     * in layout_my_task_item.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var taskName: TextView = itemView.findViewById(R.id.home_rw_taskName)

        var taskNo: TextView = itemView.findViewById(R.id.home_rw_taskNo)

        var catalogName: TextView = itemView.findViewById(R.id.home_rw_catalogName)

        var taskState: TextView = itemView.findViewById(R.id.home_rw_taskState)

        val layout: LinearLayout = itemView.findViewById(R.id.layout_view)

    }
}
