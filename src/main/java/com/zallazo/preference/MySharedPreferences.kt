/*
 * Reads and writes single string, long and boolean values in the app's default shared preferences,
 * fetched again from the given context on every call. Each setter opens an editor, stores one key
 * and calls apply, so the write reaches disk in the background while later reads in the same
 * process already see the new value.
 */
package com.zallazo.preference

import android.content.Context
import android.content.SharedPreferences.Editor
import android.preference.PreferenceManager

object MySharedPreferences{


    fun getPreferencesString(key: String, context: Context): String
    {
        // A key that was never written reads as an empty string.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "")
    }

    fun setPreferencesString(key:String , value : String, context: Context)
    {
        val editor: Editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun getPreferencesLong(key: String, context: Context): Long
    {
        // A missing key reads as 0, the same as a stored zero.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0)
    }

    fun setPreferencesLong(key:String , value : Long, context: Context)
    {
        val editor: Editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun getPreferenceBoolean(key: String, context: Context): Boolean
    {
        // A missing key reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false)
    }

    fun setPreferenceBoolean(key: String, value: Boolean, context: Context)
    {
        val editor: Editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }




}
