/*
 * Configures an Anko alert whose OK button and cancellation each end the login activity with
 * finishAffinity.
 */
package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class WrongAPIVersionAlert(private val owner: LoginActivity.APIVersionClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        // The cancel path mirrors OK, so dismissing the alert any way closes the activity.
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
