/*
 * Sets up an Anko alert whose OK button and cancellation both finish the login activity's
 * affinity.
 */
package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class GetConstantsMaintenanceAlert(private val owner: LoginActivity.GetConstantsClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        // Without this, back-press or outside tap would close the alert and leave login open.
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
