/*
 * Configures an Anko alert that shuts down the login activity with finishAffinity on OK or cancel.
 */
package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class CheckTokenServerErrorAlert(private val owner: LoginActivity.CheckTokenClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        // Cancellation gets the same handler, so dismissing without OK still ends the activity.
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
