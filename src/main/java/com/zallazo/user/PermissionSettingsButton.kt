/*
 * OK handler of the permission alert that opens the system app-details settings screen for this
 * package.
 */
package com.zallazo.user

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class PermissionSettingsButton(private val activity: LoginActivity) : (DialogInterface) -> Unit
{
  override operator fun invoke(dialog: DialogInterface)
  {
    val intent: Intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    // The settings screen finds the app from a URI with the package scheme and the app's package
    // name.
    intent.data = Uri.fromParts("package", activity.packageName, null)
    activity.startActivity(intent)
  }
}
