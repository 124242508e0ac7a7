/*
 * Configures an Anko alert that ends the login activity through finishAffinity whether confirmed
 * or cancelled.
 */
package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class GetConstantsServerErrorAlert(private val owner: LoginActivity.GetConstantsClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        // Both exits share one action, so any dismissal closes the activity stack below.
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
