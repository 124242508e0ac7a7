/*
 * Anko alert setup where OK calls finishAffinity on owner's loginActivity, ending its affinity's
 * activities.
 */
package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class APIVersionServerErrorAlert(private val owner: LoginActivity.APIVersionClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        // Cancelling mirrors OK, so a back press never leaves login running.
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
