/*
 * Holds the logged-in user, its token and a password in static fields, passing user and token on
 * to UserUtil.INSTANCE whenever setUser runs.
 */
package com.calrilia.app.mgb.consts;

import android.content.Context;

import com.google.gson.JsonObject;
import com.calrilia.app.mgb.utils.UserUtil;

public class User {
    private static JsonObject user;
    private static String password = "";
    public static String token = "";
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static JsonObject getUser() {
        return user;
    }

    public static void setUser(Context mContext, JsonObject user) {
        User.user = user;
        UserUtil.INSTANCE.setUser(mContext, user);
        // A null or JSON-null user clears the token to empty. Otherwise loginToken must be
        // present: if it is absent, get returns null and getAsString throws after the user is
        // already stored.
        if(user!=null && !user.isJsonNull()) {
            token = user.get("loginToken").getAsString();
            UserUtil.INSTANCE.setToken(mContext, token);
        }else{
            token = "";
            UserUtil.INSTANCE.setToken(mContext, token);
        }
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        User.password = password;
    }
}
