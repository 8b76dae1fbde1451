/*
 * Loads the stored user at process start and hands it to User before any activity is created.
 */
package com.calrilia.app.mgb

import android.app.Application
import com.calrilia.app.mgb.consts.User
import com.calrilia.app.mgb.utils.UserUtil

class MgbApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        User.setUser(
            this, UserUtil.getUser(this)
        )
    }
}
