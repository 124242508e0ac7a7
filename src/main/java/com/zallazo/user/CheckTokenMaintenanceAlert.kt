/*
 * Sets up an Anko alert where both confirming and cancelling end the login activity via
 * finishAffinity.
 */
package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class CheckTokenMaintenanceAlert(private val owner: LoginActivity.CheckTokenClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        // Handling cancellation too keeps the user from dismissing the alert and staying on login.
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
