package com.calrilia.app.mgb

import android.app.Activity
import java.util.Stack

/**
 * Keeps the open activities so that every screen can be closed at once (logout, session expiry).
 */
class AppManager private constructor() {

    private val activityStack = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    /**
     * Drops the activity from the stack; it is already finishing.
     */
    fun finishActivity(activity: Activity) {
        activityStack.remove(activity)
    }

    fun finishAllActivity() {
        for (activity in ArrayList(activityStack)) {
            if (!activity.isFinishing) activity.finish()
        }
        activityStack.clear()
    }

    companion object {
        private val instance = AppManager()

        fun getInstance(): AppManager {
            return instance
        }
    }
}
