/*
 * Handles dismissal of the EULA dialog: it stores false under the app_eula key, then finishes
 * LoginActivity and the activities below it that share its affinity.
 */
package com.zallazo.user

import android.content.DialogInterface

import com.zallazo.R
import com.zallazo.preference.MySharedPreferences

internal class EulaCancelledHandler(private val activity: LoginActivity) : (DialogInterface) -> Unit
{
  override operator fun invoke(dialog: DialogInterface)
  {
    MySharedPreferences.setPreferenceBoolean(activity.getString(R.string.app_eula), false, activity.applicationContext)
    activity.finishAffinity()
  }
}
