/*
 * Shows a scrolling list of entries held in one Gson JsonArray, with one inflated row per element.
 * Callers either replace the whole array with setData or append a page with addData, and each path
 * sends the matching RecyclerView change notice. onBindViewHolder reads the text and image fields
 * of the element at the bound position, then loads or clears the row image through Glide. Tapping
 * a row opens ZxxqActivity with that element's id.
 */
package com.calrilia.app.mgb.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.ZxxqActivity

/**
 * 资讯信息adapter
 */
class NewAdapter(val context: Context): RecyclerView.Adapter<NewAdapter.ItemViewHolder>(){
    private val mInflater = LayoutInflater.from(context)

    /**
     * Starts empty, so getItemCount returns 0 before any data arrives. setData swaps in the
     * caller's own array object, and addData later appends to that same object.
     */
    private var array:JsonArray = JsonArray()

    inner class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var title:TextView = itemView.findViewById(R.id.title)
        var content:TextView = itemView.findViewById(R.id.content)
        var newsTime:TextView = itemView.findViewById(R.id.newsTime)
        var picName:ImageView = itemView.findViewById(R.id.pic_name)
        val layout:LinearLayout = itemView.findViewById(R.id.new_layout)
    }

    fun addData(result: JsonArray?) {
        if(result != null && !result.isJsonNull) {
            // The old size marks where the new rows begin: with 10 rows and 5 added, rows 10
            // through 14 are reported as inserted without a full refresh.
            var start = array.size()
            array.addAll(result)
            notifyItemRangeInserted(start, result.size())
        }
    }

    fun setData(result: JsonArray) {
        this.array = result
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = mInflater.inflate(R.layout.layout_home_zx_new, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        var json = array[position].asJsonObject
        // Each text falls back to an empty string when its key is missing or JSON null, and is
        // trimmed otherwise.
        holder.title.text = if(json["title"] != null && !json["title"].isJsonNull) json["title"].asString.trim() else ""
        holder.content.text = if(json["content"] != null && !json["content"].isJsonNull) json["content"].asString.trim() else ""
        holder.newsTime.text = if(json["newsTime"] != null && !json["newsTime"].isJsonNull) json["newsTime"].asString.trim() else ""
        var picPath:String = if(json["picPath"] != null && !json["picPath"].isJsonNull) json["picPath"].asString.trim() else ""
        var picName:String = if(json["picName"] != null && !json["picName"].isJsonNull) json["picName"].asString.trim() else ""

        // The image loads only when both parts are non-blank after trimming. Otherwise the
        // holder's image view is cleared, along with any load still pending for it.
        if(picName.length > 0 && picPath.length > 0) {
            // The URL is picPath with picName appended, so "img/" and "a.jpg" give "img/a.jpg".
            Glide.with(context).load(json["picPath"].asString.plus(json["picName"].asString)).into(holder.picName)
        } else {
            Glide.with(context).clear(holder.picName)
        }
        // Each bind sets a new listener in place of the old one, so a reused row opens the id of
        // the element it now shows.
        holder.layout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var intent = Intent(context, ZxxqActivity::class.java)
                intent.putExtra("id", json["id"].asString)
                context.startActivity(intent)
            }
        })
    }
}
