/*
 * Keeps string values in a separate private "tanhuo_cache" preferences file. getArray parses a
 * stored value as a JSON array.
 */
package com.example.tanhuos.utils

import android.content.Context
import android.content.SharedPreferences
import com.example.tanhuos.MainApplication
import com.google.gson.Gson
import com.google.gson.JsonArray

object PreferencesUtilCache {
    private fun prefs(): SharedPreferences =
        MainApplication.instance().getSharedPreferences("tanhuo_cache", Context.MODE_PRIVATE)

    fun getString(key: String, default: String): String = prefs().getString(key, default) ?: default

    /**
     * An absent key parses "[]" into an empty array; a stored text that is not a JSON array makes
     * fromJson throw.
     */
    fun getArray(key: String): JsonArray = Gson().fromJson(getString(key, "[]"), JsonArray::class.java)

    fun saveValue(key: String, value: String) {
        prefs().edit().putString(key, value).apply()
    }
}
