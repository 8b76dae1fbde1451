/*
 * Shows task records from a Gson JsonArray as RecyclerView rows, and sends taps on a row's state
 * label back to the owning TaskFragment. setData replaces the list and redraws every row, while
 * addData appends a page and announces only the new range. onBindViewHolder reads text fields,
 * showing missing or JSON-null values as empty text. The task type and state together pick the
 * state label's text and colour, and decide whether tapping it calls the fragment's bidding or
 * jieDan with the row's id.
 */
package com.calrilia.app.mgb.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.fragment.TaskFragment

class TaskAdapter(val context: Context, val fragment: TaskFragment) : RecyclerView.Adapter<TaskAdapter.ItemViewHolder>() {
    private val mInflater: LayoutInflater

    private var array: JsonArray = JsonArray()

    init {
        this.mInflater = LayoutInflater.from(context)
    }

    /**
     * Keeps the given array by reference and redraws every row, so it suits a first load or a
     * refresh.
     */
    fun setData(result: JsonArray) {
        array = result
        this.notifyDataSetChanged()
    }

    /**
     * Appends a page; with 10 rows held and 5 received, start is 10, so positions 10 to 14 are
     * announced as inserted. Null or JSON-null input leaves the list unchanged.
     */
    fun addData(result: JsonArray?) {
        if (result!=null&&!result.isJsonNull) {
            val start = array.size()
            array.addAll(result)
            this.notifyItemRangeInserted(start, result.size())
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = mInflater.inflate(R.layout.layout_task_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Every element must be a JSON object, since asJsonObject throws for any other element.
        val json = array.get(position).asJsonObject
        holder.taskName.text=if(json.get("taskName")!=null && !json.get("taskName").isJsonNull) json.get("taskName").asString else ""
        holder.taskNo.text="编号："+if(json.get("taskNo")!=null && !json.get("taskNo").isJsonNull) json.get("taskNo").asString else ""
        val taskType=if(json.get("taskType")!=null && !json.get("taskType").isJsonNull) json.get("taskType").asString else ""
        holder.taskType.text="分类："+taskType
        val taskState=if(json.get("taskState")!=null && !json.get("taskState").isJsonNull) json.get("taskState").asString else ""
        // A recycled row drops the previous row's click, so a state without an action has none.
        holder.taskState.setOnClickListener(null)
        // The type is checked first, so a task of this type never reaches the state groups below;
        // its raw state is shown and is tappable only in one state.
        if(taskType=="招标"){//招标类任务
            holder.taskState.text=taskState
            if(taskState=="招标中"){
                holder.taskState.setTextColor(Color.parseColor("#1692FA"))
                holder.taskState.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // The id is read when the label is tapped, from the object captured when
                        // the row was bound.
                        fragment.bidding(json.get("id").asString)
                    }
                })
            }else{
                holder.taskState.setTextColor(Color.parseColor("#999999"))
            }
        }else if(taskState=="发布中" ||taskState=="审核任务人员未通过" ||taskState=="待任务重复处理"){//未接单
            holder.taskState.text="申请中"
            holder.taskState.setTextColor(Color.parseColor("#1692FA"))
            holder.taskState.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    fragment.jieDan(json.get("id").asString)
                }
            })

        }else {
            // Every remaining state other than this literal, an empty state included, is shown as
            // in progress in orange.
            if(taskState=="已完成"){
                holder.taskState.text="已完成"
                holder.taskState.setTextColor(Color.parseColor("#999999"))
            }else{
                holder.taskState.text="进行中"
                holder.taskState.setTextColor(Color.parseColor("#FDBB44"))
            }
        }

    }


    /**
     * Looks up the row's views once when the holder is created, so binding a recycled row needs no
     * further lookups.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var taskName: TextView
        var taskNo: TextView
        var taskType: TextView
        var taskState: TextView
        val layout:LinearLayout

        init {
            taskName = itemView.findViewById(R.id.task_name)
            taskNo = itemView.findViewById(R.id.task_no)
            taskType = itemView.findViewById(R.id.task_type)
            taskState = itemView.findViewById(R.id.task_state)
            layout=itemView.findViewById(R.id.new_task_layout)


        }
    }


}
