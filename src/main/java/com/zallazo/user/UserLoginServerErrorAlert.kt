/*
 * Configures a login server-error alert in which both OK and dismissal finish LoginActivity and
 * the activities below it that share its affinity.
 */
package com.zallazo.user

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class UserLoginServerErrorAlert(private val activity: LoginActivity) : (AlertBuilder<out DialogInterface>) -> Unit
{
  override operator fun invoke(builder: AlertBuilder<out DialogInterface>)
  {
    builder.positiveButton("OK")
    {
      activity.finishAffinity()
    }
    builder.onCancelled()
    {
      activity.finishAffinity()
    }
  }
}
