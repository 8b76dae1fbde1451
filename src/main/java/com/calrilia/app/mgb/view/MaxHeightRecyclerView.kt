package com.calrilia.app.mgb.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView for the short lists of the home page, measured to the height of its rows.
 */
class MaxHeightRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    init {
        isNestedScrollingEnabled = false
    }
}
