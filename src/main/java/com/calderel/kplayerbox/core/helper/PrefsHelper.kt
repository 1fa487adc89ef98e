/*
 * Wraps one private SharedPreferences file named by PREFS_FILENAME. The setters write each value
 * at once, and the getters fall back to fixed defaults when a key is missing.
 */
package com.calderel.kplayerbox.core.helper

import android.content.Context
import android.content.SharedPreferences

class PrefsHelper constructor(context: Context){
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
    /**
     * One editor is kept for the object's whole life and reused by every setter. Each apply()
     * commits its change in memory and writes it to disk in the background.
     */
    var editor: SharedPreferences.Editor = prefs.edit()

    fun setPref(name: String, value: String) {
        editor.putString(name, value)
        editor.apply()
    }

    fun setPref(name: String, value: Long) {
        editor.putLong(name, value)
        editor.apply()
    }

    fun setPref(name: String, value: Boolean) {
        editor.putBoolean(name, value)
        editor.apply()
    }

    fun setPref(name: String, value: Int) {
        editor.putInt(name, value)
        editor.apply()
    }

    fun getPrefString(name: String): String? {
        return prefs.getString(name, null)
    }

    fun getPrefString(name: String, def: String): String{
        // Given a non-null default, getString returns that default for a missing key, so the throw
        // exists only to satisfy the non-null return type.
        return prefs.getString(name, def) ?: throw NullPointerException()
    }

    fun getPrefLong(name: String): Long{
        // A missing key returns -1, so a stored -1 can't be told apart from an absent value.
        // getPrefInt below works the same way.
        return prefs.getLong(name, -1)
    }


    fun getPrefInt(name: String): Int{
        return prefs.getInt(name, -1)
    }

    fun getPrefBoolean(name: String): Boolean{
        return prefs.getBoolean(name, false)
    }
    fun clearAll() {
        // Unlike the setters' apply(), commit() writes synchronously, so the cleared file is on
        // disk when this returns.
        editor.clear().commit()
    }

    companion object {
        const val PREFS_FILENAME = "com.calderel.kplayerbox.prefs"
    }
}
