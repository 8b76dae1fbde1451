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

    // An unbounded height lays out every row; inside a ScrollView the plain measure would stop at
    // the height left on screen.
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
