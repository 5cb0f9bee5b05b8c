/*
 * Reads and writes string settings in the private mirror_screen preferences, which are fetched
 * again on every access.
 */
package com.dalvarix.screencas.cxtpzs.utils

import android.content.Context
import com.dalvarix.screencas.cxtpzs.app.AppContext

/**
 * The app's stored settings, kept in its SharedPreferences.
 */
object SpUtils {

    private val preferences
        get() = AppContext.get().getSharedPreferences("mirror_screen", Context.MODE_PRIVATE)

    fun put(key: String, value: String?) {
        // A null value removes the key, and apply writes to disk in the background.
        preferences.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }
}
