/*
 * Sets up an Anko alert where confirming or cancelling both close the login activity via
 * finishAffinity.
 */
package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class UserLoginMaintenanceAlert(private val owner: LoginActivity.UserLoginTask) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        // Covers dismissal by back-press or outside tap, so login never stays usable afterwards.
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
