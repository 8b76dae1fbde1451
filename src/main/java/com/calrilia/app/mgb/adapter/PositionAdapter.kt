/*
 * Lists rows from a Gson JsonArray, one inflated row per element, using the same replace-or-append
 * data flow as NewAdapter. Binding maps each element's fields to six text views, adds unit
 * suffixes and shortens the creation time. Tapping a row opens PositionItemActivity with the
 * element's id.
 */
package com.calrilia.app.mgb.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.calrilia.app.mgb.PositionItemActivity
import com.calrilia.app.mgb.R

class PositionAdapter(val context: Context): RecyclerView.Adapter<PositionAdapter.ItemViewHolder>() {
    private val mInflater = LayoutInflater.from(context)

    private var array:JsonArray = JsonArray()

    inner class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var date: TextView = itemView.findViewById(R.id.date)
        var renshu: TextView = itemView.findViewById(R.id.renshu)
        var type: TextView = itemView.findViewById(R.id.type)
        var time: TextView = itemView.findViewById(R.id.time)
        var education: TextView = itemView.findViewById(R.id.education)
        val layout:LinearLayout = itemView.findViewById(R.id.positon_layout)
    }

    fun setData(result: JsonArray) {
        this.array = result
        notifyDataSetChanged()
    }

    /**
     * Null input is ignored. Otherwise the rows are appended after the current last row, and only
     * the new range is announced.
     */
    fun addData(result: JsonArray?) {
        if(result != null && !result.isJsonNull) {
            var start = array.size()
            array.addAll(result)
            notifyItemRangeInserted(start, result.size())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = mInflater.inflate(R.layout.layout_position_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        var json = array[position].asJsonObject
        // Missing or JSON-null fields show as an empty string; unlike NewAdapter, the values here
        // are not trimmed.
        holder.name.text = if(json["zwmc"]!=null && !json["zwmc"].isJsonNull) json["zwmc"].asString else ""
        var createDate = if (json["createDate"] != null && !json["createDate"].isJsonNull) json["createDate"].asString else ""
        // Keeps at most the first 10 characters, so a 19-character timestamp shows only its first
        // 10 and an empty value stays empty.
        holder.date.text = createDate.take(10)
        // The suffix is added even when the value is absent: "5" shows "5人", while a missing count
        // shows just "人". The years suffix below works the same way.
        holder.renshu.text = (if(json["zprs"]!=null && !json["zprs"].isJsonNull)json["zprs"].asString else "") + "人"
        holder.type.text = if(json["zwlb"]!=null && !json["zwlb"].isJsonNull) json["zwlb"].asString else ""
        holder.time.text = (if(json["gznx"]!=null && !json["gznx"].isJsonNull) json["gznx"].asString else "") + "年"
        holder.education.text = if(json["zdxl"]!=null && !json["zdxl"].isJsonNull) json["zdxl"].asString else ""
        holder.layout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var intent = Intent(context, PositionItemActivity::class.java)
                intent.putExtra("id", json["id"].asString)
                // The ck extra is always 0 when opened from this list.
                intent.putExtra("ck", 0)
                context.startActivity(intent)
            }
        })
    }
}
