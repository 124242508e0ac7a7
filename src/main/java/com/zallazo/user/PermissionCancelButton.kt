/*
 * Permission-alert Cancel handler that finishes only LoginActivity, whereas dismissal finishes its
 * whole affinity group.
 */
package com.zallazo.user

import android.content.DialogInterface

internal class PermissionCancelButton(private val activity: LoginActivity) : (DialogInterface) -> Unit
{
  override operator fun invoke(dialog: DialogInterface)
  {
    activity.finish()
  }
}
