/*
 * Short and long Toast helpers that show either text or a string resource at once; call them from
 * a thread with a Looper, usually the main thread.
 */
package com.calrilia.app.mgb.utils

import android.content.Context
import android.widget.Toast

fun shortToast(context: Context?, text: CharSequence?) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

fun shortToast(context: Context?, resID: Int) {
    Toast.makeText(context, resID, Toast.LENGTH_SHORT).show()
}

fun longToast(context: Context?, text: CharSequence?) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

fun longToast(context: Context?, resID: Int) {
    Toast.makeText(context, resID, Toast.LENGTH_LONG).show()
}
