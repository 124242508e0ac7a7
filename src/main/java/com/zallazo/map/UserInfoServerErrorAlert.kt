/*
 * Anko alert setup whose OK button calls finishAffinity on userInfoClass's mapBoxInit.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class UserInfoServerErrorAlert(private val userInfoClass: MapBoxInit.UserInfoClass) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(asyncAlert: AlertBuilder<DialogInterface>) {
        asyncAlert.positiveButton("OK") {
            userInfoClass.mapBoxInit.finishAffinity()
        }
        // Cancelling does the same, so a back press cannot skip closing.
        asyncAlert.onCancelled {
            userInfoClass.mapBoxInit.finishAffinity()
        }
    }
}
