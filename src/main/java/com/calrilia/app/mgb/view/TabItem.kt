package com.calrilia.app.mgb.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.ScaleAnimation
import androidx.appcompat.widget.AppCompatImageView

/**
 * Icon of a bottom tab; StartAnimation gives it a short bounce when it is selected.
 */
class TabItem(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    fun StartAnimation() {
        val animation = ScaleAnimation(0.8f, 1f, 0.8f, 1f, width / 2f, height / 2f)
        animation.duration = 200
        startAnimation(animation)
    }
}
