/*
 * Shows tax order records from a Gson JsonArray as RecyclerView rows. setData replaces the list
 * and redraws every row, while addData appends a page and announces only the inserted range.
 * Binding copies order number, time, status and amount into four TextViews, showing missing or
 * JSON-null fields as empty text.
 */
package com.calrilia.app.mgb.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.calrilia.app.mgb.R

class TaxationOrderAdapter(val context: Context) : RecyclerView.Adapter<TaxationOrderAdapter.ItemViewHolder>() {
    private val mInflater: LayoutInflater

    private var array: JsonArray = JsonArray()

    init {
        this.mInflater = LayoutInflater.from(context)
    }

    fun setData(result: JsonArray) {
        array = result
        this.notifyDataSetChanged()
    }

    /**
     * Appends a page after the current rows; null or JSON-null input is ignored, and the inserted
     * range starts at the old size.
     */
    fun addData(result: JsonArray?) {
        if (result!=null&&!result.isJsonNull) {
            val start = array.size()
            array.addAll(result)
            this.notifyItemRangeInserted(start, result.size())
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = mInflater.inflate(R.layout.layout_taxation_order_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Each element must be a JSON object, or asJsonObject throws.
        val json = array.get(position).asJsonObject
        holder.ddbh.text=if(json.get("ddHao")!=null && !json.get("ddHao").isJsonNull) json.get("ddHao").asString else ""
        val ddsj=if(json.get("ddSj")!=null && !json.get("ddSj").isJsonNull) json.get("ddSj").asString else ""
        // show only the date part
        holder.ddsj.text=ddsj.take(10)
        holder.ddzt.text = if(json.get("ddStatus")!=null && !json.get("ddStatus").isJsonNull) json.get("ddStatus").asString else ""
        // The unit suffix is always added, so a missing amount shows the unit alone.
        holder.bsje.text=(if(json.get("bsJe")!=null && !json.get("bsJe").isJsonNull) json.get("bsJe").asString else "")+"元"
    }


    /**
     * Caches the four TextViews once per holder so each bind only sets their text.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ddbh: TextView
        var ddsj: TextView
        var ddzt: TextView
        var bsje: TextView

        init {
            ddbh = itemView.findViewById(R.id.order_ddbh)
            ddsj = itemView.findViewById(R.id.order_ddsj)
            ddzt = itemView.findViewById(R.id.order_ddzt)
            bsje = itemView.findViewById(R.id.order_bsje)
        }
    }


}
