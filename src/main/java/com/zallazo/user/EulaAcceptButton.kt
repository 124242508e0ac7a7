/*
 * Positive-button handler for the EULA dialog that stores true under the app_eula preference key.
 */
package com.zallazo.user

import android.content.DialogInterface

import com.zallazo.R
import com.zallazo.preference.MySharedPreferences

internal class EulaAcceptButton(private val activity: LoginActivity) : (DialogInterface) -> Unit
{
    override operator fun invoke(dialog: DialogInterface)
    {
      // Unlike decline and dismissal, acceptance does not finish the activity.
      MySharedPreferences.setPreferenceBoolean(activity.getString(R.string.app_eula), true, activity.applicationContext)
    }
}
