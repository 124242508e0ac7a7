/*
 * Titles an Anko alert with the localized updateAvailable string and gives it an OK button that
 * merely dismisses it.
 */
package com.zallazo.user

import android.content.DialogInterface
import com.zallazo.R
import org.jetbrains.anko.AlertBuilder

internal class UpdateAvailableAlert(private val owner: LoginActivity.APIVersionClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        val updateAvailable = owner.loginActivity.getString(R.string.updateAvailable)
        builder.title = updateAvailable
        // Empty handler: unlike the other alerts here, confirming leaves the login activity
        // running.
        builder.positiveButton("OK") {}
    }
}
