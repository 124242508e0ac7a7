/*
 * EULA negative-button handler that, like dismissal, stores false under the app_eula key and
 * finishes the activity with its affinity group.
 */
package com.zallazo.user

import android.content.DialogInterface

import com.zallazo.R
import com.zallazo.preference.MySharedPreferences

internal class EulaDeclineButton(private val activity: LoginActivity) : (DialogInterface) -> Unit
{
  override operator fun invoke(dialog: DialogInterface)
  {
    MySharedPreferences.setPreferenceBoolean(activity.getString(R.string.app_eula), false, activity.applicationContext)
    activity.finishAffinity()
  }
}
