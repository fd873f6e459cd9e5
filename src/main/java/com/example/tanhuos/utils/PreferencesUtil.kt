/*
 * Reads and writes the private "tanhuo" SharedPreferences file, getting it from
 * MainApplication.instance() on every call. It covers strings, ints and booleans, with typed
 * saving and multi-key removal. All writes use apply.
 */
package com.example.tanhuos.utils

import android.content.Context
import android.content.SharedPreferences
import com.example.tanhuos.MainApplication

object PreferencesUtil {
    // Looked up on each call so it works before any Activity and follows a new Application.
    private fun prefs(): SharedPreferences =
        MainApplication.instance().getSharedPreferences("tanhuo", Context.MODE_PRIVATE)

    /**
     * A stored null is replaced by default, so the result is never null.
     */
    fun getString(key: String, default: String = ""): String = prefs().getString(key, default) ?: default

    fun getBoolean(key: String, default: Boolean): Boolean = prefs().getBoolean(key, default)

    fun getInt(key: String, default: Int): Int = prefs().getInt(key, default)

    fun saveValue(key: String, value: Any?) {
        val editor = prefs().edit()
        when (value) {
            // A null value deletes the key. A type other than String, Int, Boolean or Long is
            // stored as its toString, so it can only be read back with getString.
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply()
    }

    fun remove(vararg keys: String) {
        val editor = prefs().edit()
        // Keys that are absent are ignored; all removals share one apply.
        keys.forEach { editor.remove(it) }
        editor.apply()
    }
}
