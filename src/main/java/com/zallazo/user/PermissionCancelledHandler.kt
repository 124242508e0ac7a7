/*
 * Runs when the permission alert is dismissed, finishing LoginActivity and the activities below it
 * that share its affinity.
 */
package com.zallazo.user

import android.content.DialogInterface

internal class PermissionCancelledHandler(private val activity: LoginActivity) : (DialogInterface) -> Unit
{
  override operator fun invoke(dialog: DialogInterface)
  {
    activity.finishAffinity()
  }
}
