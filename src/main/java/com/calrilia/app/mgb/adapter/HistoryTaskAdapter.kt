/*
 * Lists history tasks from a JsonArray of objects, one row each showing the task name, number and
 * last update date. setData replaces the whole list and redraws every row. addData appends a
 * further page and announces only the new range, so the rows already shown stay in place.
 */
package com.calrilia.app.mgb.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.calrilia.app.mgb.HistoryTaskActivity
import com.calrilia.app.mgb.R

class HistoryTaskAdapter(val context: HistoryTaskActivity) :
    RecyclerView.Adapter<HistoryTaskAdapter.ItemViewHolder>() {

    private val mInflater = LayoutInflater.from(context)
    private var array = JsonArray()

    /**
     * The passed array itself is kept, not a copy, so later addData calls append into the caller's
     * object.
     */
    fun setData(result: JsonArray) {
        array = result
        this.notifyDataSetChanged()
    }

    fun addData(result: JsonArray?) {
        // A null page is ignored, leaving the list and its notifications untouched.
        if (result != null && !result.isJsonNull) {
            // The insert range starts at the old size: with 10 rows and 5 new items, positions 10
            // to 14 are announced.
            val lastPosition = array.size()
            array.addAll(result)
            notifyItemRangeInserted(lastPosition, result.size())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = mInflater.inflate(R.layout.layout_history_task_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val json = array[position].asJsonObject

        // Absent or JSON null fields show as empty text, which also overwrites whatever a recycled
        // row displayed before.
        holder.taskName.text =
            if (json.get("taskName") != null && !json.get("taskName").isJsonNull) {
                json.get("taskName").asString
            } else {
                ""
            }
        holder.taskNo.text = if (json.get("taskNo") != null && !json.get("taskNo").isJsonNull) {
            json.get("taskNo").asString
        } else {
            ""
        }
        holder.lastUpdateDate.text =
            if (json.get("lastUpdateDate") != null && !json.get("lastUpdateDate").isJsonNull) {
                json.get("lastUpdateDate").asString
            } else {
                ""
            }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var taskName: TextView = itemView.findViewById(R.id.home_rw_taskName)
        var taskNo: TextView = itemView.findViewById(R.id.home_rw_taskNo)
        /**
         * The update date is shown in the view with id home_rw_catalogName.
         */
        var lastUpdateDate: TextView = itemView.findViewById(R.id.home_rw_catalogName)
        val layout: LinearLayout = itemView.findViewById(R.id.layout_view)
    }
}
