/*
 * Displays a list of insurance orders, held as a Gson JsonArray of objects, as RecyclerView rows.
 * setData replaces the whole list and redraws it, while addData appends a page and notifies only
 * the new range. getItemCount and onBindViewHolder both read that one array. Each bind copies
 * string fields into cached TextViews and turns a missing or JSON-null field into an empty string.
 * Tapping a row opens InsuranceOrderItemActivity with the order's "id".
 */
package com.calrilia.app.mgb.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.calrilia.app.mgb.InsuranceOrderItemActivity
import com.calrilia.app.mgb.R

class InsuranceOrderAdapter(val context: Context) : RecyclerView.Adapter<InsuranceOrderAdapter.ItemViewHolder>() {
    private val mInflater = LayoutInflater.from(context)

    /**
     * Starts empty, so the list shows no rows until data arrives.
     */
    private var array = JsonArray()

    /**
     * Keeps the caller's array by reference, so a later addData also adds its items to that same
     * array object.
     */
    fun setData(result: JsonArray) {
        array = result
        notifyDataSetChanged()
    }

    fun addData(result: JsonArray?) {
        // A null argument makes the safe call yield null, which is not false, so nothing is added.
        if (result?.isJsonNull == false) {
            // Captured before appending: with 10 rows and 5 new items, rows 10 to 14 are reported
            // as inserted.
            val startIndex = array.size()
            array.addAll(result).apply {
                notifyItemRangeInserted(startIndex, result.size())
            }
        }
    }

    /**
     * Looks up each view once when the row is inflated, not on every bind.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ddHao: TextView = itemView.findViewById(R.id.order_ddHao)
        var bxJfzq: TextView = itemView.findViewById(R.id.order_bxJfzq)
        var orderYxq: TextView = itemView.findViewById(R.id.order_yxq)
        var arrearsStatus: TextView = itemView.findViewById(R.id.order_arrearsStatus)

        val bxZongJe: TextView = itemView.findViewById(R.id.order_bxZongJe)
        val yongjinJe: TextView = itemView.findViewById(R.id.order_yongjinJe)
        val zzjfJe: TextView = itemView.findViewById(R.id.order_zzjfJe)
        val txCbJsje: TextView = itemView.findViewById(R.id.order_txCbJsje)
        val bxMeiyueJe: TextView = itemView.findViewById(R.id.order_bxMeiyueJe)
        val ddStatus: TextView = itemView.findViewById(R.id.order_ddStatus)
        val bxSxyf: TextView = itemView.findViewById(R.id.order_bxSxyf)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Passes false because the RecyclerView attaches the row itself.
        val view = mInflater.inflate(R.layout.layout_insurance_order_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Every element must be a JSON object, or asJsonObject throws.
        val json = array.get(position).asJsonObject
        // get returns null for an absent key and JsonNull for an explicit null; both show as "".
        holder.ddHao.text = if (json.get("ddHao") == null || json.get("ddHao").isJsonNull) "" else json.get("ddHao").asString
        holder.bxJfzq.text = if (json.get("bxJfzq") == null || json.get("bxJfzq").isJsonNull) "" else json.get("bxJfzq").asString
        val ddYxqStart = if (json.get("bxSxyf") == null || json.get("bxSxyf").isJsonNull) "" else json.get("bxSxyf").asString
        val ddYxqEnd = if (json.get("shixsj") == null || json.get("shixsj").isJsonNull) "" else json.get("shixsj").asString
        // Only the year-month part (first 7 characters) of the dates is shown
        holder.orderYxq.text = ddYxqStart.take(7) + " ~ " + ddYxqEnd.take(7)
        holder.arrearsStatus.text = if (json.get("arrearsStatus") == null || json.get("arrearsStatus").isJsonNull) "" else json.get("arrearsStatus").asString
        // An absent amount still shows the currency suffix on its own.
        holder.bxZongJe.text = (if (json.get("bxZongJe") == null || json.get("bxZongJe").isJsonNull) "" else json.get("bxZongJe").asString) + "元"
        holder.yongjinJe.text = (if (json.get("yongjinJe") == null || json.get("yongjinJe").isJsonNull) "" else json.get("yongjinJe").asString) + "元"
        holder.zzjfJe.text = (if (json.get("zzjfJe") == null || json.get("zzjfJe").isJsonNull) "" else json.get("zzjfJe").asString) + "元"
        holder.txCbJsje.text = (if (json.get("txCbJsje") == null || json.get("txCbJsje").isJsonNull) "" else json.get("txCbJsje").asString) + "元"
        holder.bxMeiyueJe.text = (if (json.get("bxMeiyueJe") == null || json.get("bxMeiyueJe").isJsonNull) "" else json.get("bxMeiyueJe").asString) + "元"
        holder.ddStatus.text = if (json.get("ddStatus") == null || json.get("ddStatus").isJsonNull) "" else json.get("ddStatus").asString
        holder.bxSxyf.text = ddYxqStart.take(7)
        // Set on every bind, so a recycled row opens the order it now shows.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, InsuranceOrderItemActivity::class.java)
            // Unlike the other fields, "id" is read without a null check, so each order needs one.
            intent.putExtra("id", json.get("id").asString)
            context.startActivity(intent)
        }
    }
}
