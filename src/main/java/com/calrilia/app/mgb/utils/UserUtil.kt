/*
 * Persists login data (user name, password, token and a user JSON object) as strings through the
 * inherited putString and getString under fixed keys. setUser serializes the object to JSON text
 * and getUser parses it back, so they work as a pair.
 */
package com.calrilia.app.mgb.utils

import android.content.Context
import android.util.Log

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object UserUtil : SharedUtil() {
    private const val keyToken = "token"
    private const val keyPassword = "password"
    private const val keyUserName = "user_name"
    private const val keyUser = "user"

    fun setUserName(context: Context, userName:String){
        putString(context, keyUserName,userName)
    }
    fun getUserName(context: Context):String{
        return getString(context, keyUserName)
    }

    fun setPassword(context: Context, password:String){
        putString(context, keyPassword,password)
    }
    fun getPassword(context: Context):String{
        return getString(context, keyPassword)
    }

    fun setToken(context: Context, token:String){
        putString(context, keyToken,token)
    }
    fun getToken(context: Context):String{
        return getString(context, keyToken)
    }

    fun setUser(context: Context, user:JsonObject?){
        // Both a Kotlin null and a JsonNull are written as null rather than as the text "null".
        if (user!=null && !user.isJsonNull) putString(context, keyUser,user.toString())
        else putString(context, keyUser,null)
    }
    fun getUser(context: Context):JsonObject?{
        val user = getString(context, keyUser)
        // Stops before parsing, because asJsonObject would throw on empty text.
        if (user==null || user.isEmpty()) return null
        Log.e("UserUtil",user)
        return JsonParser.parseString(user).asJsonObject
    }
}
