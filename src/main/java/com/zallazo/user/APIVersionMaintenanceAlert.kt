/*
 * Configures an Anko alert whose OK button and cancellation both close the login activity through
 * finishAffinity.
 */
package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class APIVersionMaintenanceAlert(private val owner: LoginActivity.APIVersionClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        // Back-press or outside-tap dismissal takes the same exit, so no path leaves login
        // running.
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
