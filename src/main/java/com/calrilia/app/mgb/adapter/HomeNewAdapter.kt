/*
 * Fills a news list from a JsonArray, showing at most the first five items. Each row gets trimmed
 * title, content and time text, and an image loaded with Glide from picPath followed by picName. A
 * tap on a row opens ZxxqActivity with that item's id, which that screen sends to fetch the full
 * notice.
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

class HomeNewAdapter(val context: Context) :
    RecyclerView.Adapter<HomeNewAdapter.ItemViewHolder>() {

    private val mInflater = LayoutInflater.from(context)
    private var array = JsonArray()

    /**
     * Replaces the list wholesale; there is no append path, so every refresh redraws all rows.
     */
    fun setData(array: JsonArray) {
        this.array = array
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = mInflater.inflate(R.layout.layout_home_zx_new, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Caps the list at five: 8 items give 5 rows and 3 items give 3, so positions past 4 are
        // never bound.
        return if (array.size() <= 5) {
            array.size()
        } else {
            5
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // asJsonObject throws if an element of the array is not an object.
        val json = array[position].asJsonObject

        holder.title.text =
            if (json.get("title") != null && !json.get("title").isJsonNull) {
                json.get("title").asString.trim()
            } else {
                ""
            }

        holder.content.text =
            if (json.get("content") != null && !json.get("content").isJsonNull) {
                json.get("content").asString.trim()
            } else {
                ""
            }

        holder.newsTime.text =
            if (json.get("newsTime") != null && !json.get("newsTime").isJsonNull) {
                json.get("newsTime").asString.trim()
            } else {
                ""
            }

        // Trimmed values serve only the presence check below, so parts made only of whitespace
        // count as missing.
        val path = if (json.get("picPath") != null && !json.get("picPath").isJsonNull) {
            json.get("picPath").asString.trim()
        } else {
            ""
        }

        val name = if (json.get("picName") != null && !json.get("picName").isJsonNull) {
            json.get("picName").asString.trim()
        } else {
            ""
        }

        // The image is loaded only when both parts are present after trimming. Otherwise the view
        // is cleared, so a recycled row does not keep another item's picture.
        if (name.isNotEmpty() && path.isNotEmpty()) {
            // The URL joins the untrimmed stored strings with no separator, so "dir/" and "a.jpg"
            // give "dir/a.jpg".
            Glide.with(context)
                .load(json.get("picPath").asString + json.get("picName").asString)
                .into(holder.picName)
        } else {
            Glide.with(context).clear(holder.picName)
        }

        // The click reads "id" from this row's object on each tap, so a missing id throws only
        // then. Rebinding sets a new listener, so a recycled row opens its current item.
        holder.layout.setOnClickListener {
            context.startActivity(Intent(context, ZxxqActivity::class.java).apply {
                putExtra("id", json.get("id").asString)
            })
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var content: TextView = itemView.findViewById(R.id.content)
        var newsTime: TextView = itemView.findViewById(R.id.newsTime)
        var picName: ImageView = itemView.findViewById(R.id.pic_name)
        val layout: LinearLayout = itemView.findViewById(R.id.new_layout)
    }
}
