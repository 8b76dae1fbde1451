/*
 * Shows a list of insurance order records in a RecyclerView, one row per element of a Gson
 * JsonArray. Callers load rows with setData for a full replace or with addData to append. The
 * RecyclerView then calls onCreateViewHolder to inflate a row and onBindViewHolder to copy that
 * record's fields into the holder's TextViews. Each amount field is written to two views, one with
 * the y prefix and one with the h prefix, each with the same suffix appended. Rows whose
 * arrearsStatus matches a fixed value show a button that passes the row's id and arrears amount
 * back to the hosting InsuranceOrderItemActivity.
 */
package com.calrilia.app.mgb.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.calrilia.app.mgb.InsuranceOrderItemActivity
import com.calrilia.app.mgb.R

/**
 * The context must be an InsuranceOrderItemActivity, because the button handler in
 * onBindViewHolder casts it to that type; any other context throws ClassCastException when the
 * button is clicked.
 */
class InsuranceOrderItemAdapter(val context: Context): RecyclerView.Adapter<InsuranceOrderItemAdapter.ItemViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the rows shown. It starts empty, so getItemCount returns 0 until data arrives.
     */
    private var array = JsonArray()

    /**
     * Stores the given array itself, not a copy, so later addData calls also append into the
     * caller's JsonArray. Every row is then redrawn.
     */
    fun setData(result: JsonArray){
        array = result
        this.notifyDataSetChanged()
    }

    /**
     * A null or JSON-null argument is ignored and triggers no notify call.
     */
    fun addData(result: JsonArray?){
        if (result != null && !result.isJsonNull){
            val start = array.size()
            array.addAll(result)
            // Rows appended at the end are reported as inserted, starting at the old size; for 10
            // existing rows plus 5 new ones this reports positions 10 to 14.
            this.notifyItemRangeInserted(start, result.size())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = mInflater.inflate(R.layout.layout_insurance_order_item_item, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    /**
     * Looks up every view once per inflated row, so binding only sets text and visibility.
     */
    inner class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var cbNyYue: TextView = itemView.findViewById(R.id.order_cbNyYue)
        var ydbylJe: TextView = itemView.findViewById(R.id.order_y_dbylJe)
        var ygjjJe: TextView = itemView.findViewById(R.id.order_y_gjjJe)
        var ycanbaojJe: TextView = itemView.findViewById(R.id.order_y_canbaojJe)
        val ygsbxJe: TextView = itemView.findViewById(R.id.order_y_gsbxJe)
        val ysybxJe: TextView = itemView.findViewById(R.id.order_y_sybxJe)
        val yshengyubxJe: TextView = itemView.findViewById(R.id.order_y_shengyubxJe)
        val yyalbxJe: TextView = itemView.findViewById(R.id.order_y_yalbxJe)
        val yyilbxJe: TextView = itemView.findViewById(R.id.order_y_yilbxJe)
        val yyuejiaoZongJe: TextView = itemView.findViewById(R.id.order_y_yuejiaoZongJe)
        var hdbylJe: TextView = itemView.findViewById(R.id.order_h_dbylJe)
        var hgjjJe: TextView = itemView.findViewById(R.id.order_h_gjjJe)
        var hcanbaojJe: TextView = itemView.findViewById(R.id.order_h_canbaojJe)
        val hgsbxJe: TextView = itemView.findViewById(R.id.order_h_gsbxJe)
        val hsybxJe: TextView = itemView.findViewById(R.id.order_h_sybxJe)
        val hshengyubxJe: TextView = itemView.findViewById(R.id.order_h_shengyubxJe)
        val hyalbxJe: TextView = itemView.findViewById(R.id.order_h_yalbxJe)
        val hyilbxJe: TextView = itemView.findViewById(R.id.order_h_yilbxJe)
        val hyuejiaoZongJe: TextView = itemView.findViewById(R.id.order_h_yuejiaoZongJe)
        val arrearsAmount: TextView = itemView.findViewById(R.id.order_arrearsAmount)
        val bjBtn: Button = itemView.findViewById(R.id.bj_btn)
        val layout: LinearLayout = itemView.findViewById(R.id.order_arrearsStatus)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Each element must be a JSON object, because asJsonObject throws otherwise.
        val jo = array.get(position).asJsonObject
        // A missing key, where get returns null, or a JSON null gives an empty string. A present
        // value that is an object or array would make asString throw.
        holder.cbNyYue.text = if (jo.get("cbNyYue") != null && !jo.get("cbNyYue").isJsonNull)
                                    jo.get("cbNyYue").asString else ""
        // For example, a dbylJe of "120" shows "120元" in both ydbylJe and hdbylJe, while a missing
        // value shows only the suffix.
        val dbylJe = if (jo.get("dbylJe") != null && !jo.get("dbylJe").isJsonNull)
            jo.get("dbylJe").asString else ""
        holder.ydbylJe.text = dbylJe + "元"
        holder.hdbylJe.text = dbylJe + "元"
        val gjjJe = if (jo.get("gjjJe") != null && !jo.get("gjjJe").isJsonNull)
            jo.get("gjjJe").asString else ""
        holder.ygjjJe.text = gjjJe + "元"
        holder.hgjjJe.text = gjjJe + "元"
        val canbaojJe = if (jo.get("canbaojJe") != null && !jo.get("canbaojJe").isJsonNull)
            jo.get("canbaojJe").asString else ""
        holder.ycanbaojJe.text = canbaojJe + "元"
        holder.hcanbaojJe.text = canbaojJe + "元"
        val gsbxJe = if (jo.get("gsbxJe") != null && !jo.get("gsbxJe").isJsonNull)
            jo.get("gsbxJe").asString else ""
        holder.ygsbxJe.text = gsbxJe + "元"
        holder.hgsbxJe.text = gsbxJe + "元"
        val sybxJe = if (jo.get("sybxJe") != null && !jo.get("sybxJe").isJsonNull)
            jo.get("sybxJe").asString else ""
        holder.ysybxJe.text = sybxJe + "元"
        holder.hsybxJe.text = sybxJe + "元"
        val shengyubxJe = if (jo.get("shengyubxJe") != null && !jo.get("shengyubxJe").isJsonNull)
            jo.get("shengyubxJe").asString else ""
        holder.yshengyubxJe.text = shengyubxJe + "元"
        holder.hshengyubxJe.text = shengyubxJe + "元"
        val yalbxJe = if (jo.get("yalbxJe") != null && !jo.get("yalbxJe").isJsonNull)
            jo.get("yalbxJe").asString else ""
        holder.yyalbxJe.text = yalbxJe + "元"
        holder.hyalbxJe.text = yalbxJe + "元"
        val yilbxJe = if (jo.get("yilbxJe") != null && !jo.get("yilbxJe").isJsonNull)
            jo.get("yilbxJe").asString else ""
        holder.yyilbxJe.text = yilbxJe + "元"
        holder.hyilbxJe.text = yilbxJe + "元"
        val yuejiaoZongJe = if (jo.get("yuejiaoZongJe") != null && !jo.get("yuejiaoZongJe").isJsonNull)
            jo.get("yuejiaoZongJe").asString else ""
        holder.yyuejiaoZongJe.text = yuejiaoZongJe + "元"
        holder.hyuejiaoZongJe.text = yuejiaoZongJe + "元"
        val arrearsAmount = if (jo.get("arrearsAmount") != null && !jo.get("arrearsAmount").isJsonNull)
            jo.get("arrearsAmount").asString else ""
        holder.arrearsAmount.text = arrearsAmount + "元"
        // arrearsStatus is only compared here and is never displayed.
        val arrearsStatus = if (jo.get("arrearsStatus") != null && !jo.get("arrearsStatus").isJsonNull)
            jo.get("arrearsStatus").asString else ""
        // Orders in arrears show the back-payment button
        if (arrearsStatus == "欠费"){
            holder.layout.visibility = LinearLayout.VISIBLE
            // id and arrearsAmount are captured on each bind, so a reused holder's new listener
            // replaces the previous row's values.
            val id = if (jo.get("id") != null && !jo.get("id").isJsonNull)
                jo.get("id").asString else ""
            holder.bjBtn.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val activity = context as InsuranceOrderItemActivity
                    activity.sbbj(id, arrearsAmount)
                }
            })
        }else{
            // Hiding is needed because holders are reused; a row last bound to an arrears record
            // would otherwise keep its button section visible.
            holder.layout.visibility = LinearLayout.GONE
        }
    }
}
