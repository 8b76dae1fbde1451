/*
 * Shows at most eight tasks from a Gson JsonArray in a RecyclerView, each with a state button
 * whose label, colours and click depend on the task's type and state. setData swaps the whole
 * array and redraws every row, and getItemCount caps the count so positions past the eighth are
 * never bound. onBindViewHolder reads each field with a guard against a missing key or a JSON
 * null, then picks one of several button looks. States that allow an action send the task's id
 * back to the owning HomeFragment through bidding or jieDan, and even and odd positions get
 * mirrored margins.
 */
package com.calrilia.app.mgb.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.fragment.HomeFragment
import com.calrilia.app.mgb.utils.DisplayUtil

class HomeTaskAdapter(val context: Context, private val fragment: HomeFragment):RecyclerView.Adapter<HomeTaskAdapter.ItemViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Starts empty, so the list shows no rows until setData is called.
     */
    private var array: JsonArray = JsonArray()

    /**
     * Replaces the array reference with no diffing, so every visible row is bound again.
     */
    fun setData(result: JsonArray){
        array = result
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = mInflater.inflate(R.layout.layout_home_new_task, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Caps the count at eight: an array of 12 shows 8 rows, while an array of 3 shows 3.
        return if (array.size() <= 8){
            array.size()
        } else{
            8
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        //绑定数据
        val json:JsonObject = array[position].asJsonObject
        // A missing key and an explicit JSON null both fall back to an empty string.
        holder.taskName.text = if (json["taskName"]!=null && !json["taskName"].isJsonNull) json["taskName"].asString else ""
        holder.taskNo.text = "编号：" + if (json["taskNo"]!=null && !json["taskNo"].isJsonNull) json["taskNo"].asString else ""
        val taskType = if (json["taskType"]!=null && !json["taskType"].isJsonNull) json["taskType"].asString else ""
        holder.taskType.text = "分类：" + taskType
        // 当任务类型为招标：
        val taskState:String = if (json["taskState"] != null && !json["taskState"].isJsonNull) json["taskState"].asString else ""
        // A recycled row drops the previous row's click, so a state without an action has none.
        holder.taskState.setOnClickListener(null)

        // For the 招标 type the button shows the raw state text, and only the state 招标中 is
        // clickable.
        if (taskType == "招标") {
            holder.taskState.text = taskState
            if (taskState == "招标中") {
                holder.taskState.setTextColor(Color.parseColor("#1692FA"))
                holder.taskState.setBackgroundResource(R.drawable.task_cz_bg_shenqing)
                holder.taskState.setOnClickListener(View.OnClickListener {
                    // The id is read when the button is clicked, from the JsonObject captured for
                    // this bind.
                    val id: String = json["id"].asString
                    fragment.bidding(id)
                })
            } else {
                holder.taskState.setTextColor(Color.parseColor("#999999"))
                holder.taskState.setBackgroundResource(R.drawable.task_cz_bg_yiwancheng)
            }
        } else {
            // For every other type, three states share the 申请中 label and click through to jieDan,
            // 已完成 keeps its own label, and any other state, including an empty one, shows 进行中.
            if (taskState == "发布中" || taskState == "审核任务人员未通过" || taskState == "待任务重复处理") {
                holder.taskState.text = "申请中"
                holder.taskState.setTextColor(Color.parseColor("#1692FA"))
                holder.taskState.setBackgroundResource(R.drawable.task_cz_bg_shenqing)
                holder.taskState.setOnClickListener(View.OnClickListener {
                    val id: String = json["id"].asString
                    fragment.jieDan(id)
                })
            } else if (taskState == "已完成") {
                holder.taskState.text = "已完成"
                holder.taskState.setTextColor(Color.parseColor("#999999"))
                holder.taskState.setBackgroundResource(R.drawable.task_cz_bg_yiwancheng)
            } else {
                holder.taskState.text = "进行中"
                holder.taskState.setTextColor(Color.parseColor("#FDBB44"))
                holder.taskState.setBackgroundResource(R.drawable.task_cz_bg_fenpei)
            }
        }

        //设置layout参数
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 100f)
        )
        // Each row is 100dp tall after dip2px conversion, and top and bottom margins are always
        // 5dp. Position 0 gets 5dp on the left and 2.5dp on the right, and position 1 gets the
        // reverse.
        if (position % 2 == 0) {
            layoutParams.setMargins(
                DisplayUtil.dip2px(context, 5f), DisplayUtil.dip2px(context, 5f),
                DisplayUtil.dip2px(context, 2.5f), DisplayUtil.dip2px(context, 5f)
            )
        } else {
            layoutParams.setMargins(
                DisplayUtil.dip2px(context, 2.5f), DisplayUtil.dip2px(context, 5f),
                DisplayUtil.dip2px(context, 5f), DisplayUtil.dip2px(context, 5f)
            )
        }
        // 设置layout参数
        holder.layout.layoutParams = layoutParams
    }

    /**
     * Each view is looked up once when the holder is created and then reused for every row the
     * holder binds.
     */
    inner class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var taskName: TextView = itemView.findViewById(R.id.task_name)
        var taskNo: TextView = itemView.findViewById(R.id.task_no)
        var taskType: TextView = itemView.findViewById(R.id.task_type)
        var taskState: Button = itemView.findViewById(R.id.task_state)
        val layout: LinearLayout = itemView.findViewById(R.id.new_task_layout)
    }

}
