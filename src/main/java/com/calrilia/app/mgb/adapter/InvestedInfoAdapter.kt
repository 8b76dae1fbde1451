/*
 * Shows rows from a Gson JsonArray in a RecyclerView, one layout_invsted_info_item view per
 * element. The caller fills it with setData to replace everything or with addData to append a
 * page, and each call tells the RecyclerView which rows to redraw. onBindViewHolder reads each
 * row's fields as strings and shows empty text when a key is absent or JSON null. It also makes
 * both the row and its chakan button open PositionItemActivity for that row's id.
 */
package com.calrilia.app.mgb.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.calrilia.app.mgb.PositionItemActivity
import com.calrilia.app.mgb.R

/**
 * The same context inflates rows and starts PositionItemActivity when a row or button is tapped.
 */
class InvestedInfoAdapter(private val context: Context) :
    RecyclerView.Adapter<InvestedInfoAdapter.ItemViewHolder>() {
    private val mInflater: LayoutInflater

    fun getContext(): Context {
        return context
    }

    /**
     * Holds the rows currently shown and starts empty, so getItemCount is 0 until data arrives.
     */
    private var array = JsonArray()
    /**
     * Keeps the given array itself rather than a copy, so later addData calls also append into the
     * caller's array; notifyDataSetChanged redraws every row.
     */
    fun setData(result: JsonArray) {
        array = result
        notifyDataSetChanged()
    }

    /**
     * Appends a page of rows; a null or JSON-null page is ignored. With 10 rows and 5 new ones,
     * the range inserted starts at 10 with count 5.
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
        val view: View = mInflater.inflate(R.layout.layout_invsted_info_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Each element must be a JSON object, and each field below is read on its own.
        val json = array[position].asJsonObject
        holder.name.text = if ((json["zwmc"] != null) && !json["zwmc"].isJsonNull) {
            json["zwmc"].asString
        } else {
            ""
        }

        val date = if ((json["createDate"] != null) && !json["createDate"].isJsonNull) {
            json["createDate"].asString
        } else {
            ""
        }
        // Only the first 10 characters of createDate are shown; a shorter value appears whole and
        // a missing one stays empty.
        holder.date.text = date.take(10)
        // The 人 suffix is added even when zprs is absent, so such a row shows only 人.
        holder.renshu.text =
            (if ((json["zprs"] != null) && !json["zprs"].isJsonNull) {
                json["zprs"].asString
            } else {
                ""
            }) + "人"

        holder.type.text = if ((json["zwlb"] != null) && !json["zwlb"].isJsonNull) {
            json["zwlb"].asString
        } else {
            ""
        }

        // The 年 suffix is added after an empty value as well, so a missing gznx shows only 年.
        holder.time.text = (if ((json["gznx"] != null) && !json["gznx"].isJsonNull) {
            json["gznx"].asString
        } else {
            ""
        }) + "年"

        holder.education.text =
            if ((json["zdxl"] != null) && !json["zdxl"].isJsonNull) {
                json["zdxl"].asString
            } else {
                ""
            }

        // The listener captures this bind's json, so when a recycled holder is rebound, the new
        // listener replaces the old one and uses the new row's id. Tapping the row and tapping
        // chakan start the same activity with the id and ck set to 1.
        holder.layout.setOnClickListener {
            context.startActivity(
                Intent(context, PositionItemActivity::class.java)
                    .putExtra("id", json["id"].asString)
                    .putExtra("ck", 1)
            )
        }
        holder.chakan.setOnClickListener {
            context.startActivity(
                Intent(context, PositionItemActivity::class.java)
                    .putExtra("id", json["id"].asString)
                    .putExtra("ck", 1)
            )
        }
    }

    /**
     * Looks up each view once per holder, so binding does not search the layout again; every id
     * must exist in layout_invsted_info_item.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)

        var date: TextView = itemView.findViewById(R.id.date)

        var renshu: TextView = itemView.findViewById(R.id.renshu)

        var type: TextView = itemView.findViewById(R.id.type)

        var time: TextView = itemView.findViewById(R.id.time)

        var education: TextView = itemView.findViewById(R.id.education)

        var chakan: Button = itemView.findViewById(R.id.chakan)

        val layout: LinearLayout = itemView.findViewById(R.id.invsted_info_layout)

    }
}
