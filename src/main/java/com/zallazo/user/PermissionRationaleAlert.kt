/*
 * Configures the handlers of the permission alert: OK opens this app's system settings page,
 * Cancel finishes only the activity, and dismissal finishes its affinity group.
 */
package com.zallazo.user

import android.content.DialogInterface

import com.zallazo.R

import org.jetbrains.anko.AlertBuilder

internal class PermissionRationaleAlert(private val activity: LoginActivity) : (AlertBuilder<out DialogInterface>) -> Unit
{
  override operator fun invoke(builder: AlertBuilder<out DialogInterface>)
  {
    builder.positiveButton("OK", PermissionSettingsButton(activity))
    builder.negativeButton(activity.getString(R.string.cancel), PermissionCancelButton(activity))
    builder.onCancelled(PermissionCancelledHandler(activity))
  }
}
