/*
 * Prepares an Anko alert: tapping OK runs finishAffinity on updatePositionClass.mapBoxInit,
 * without showing the alert.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class UpdatePositionServerErrorAlert(private val updatePositionClass: MapBoxInit.UpdatePositionClass) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(asyncAlert: AlertBuilder<DialogInterface>) {
        asyncAlert.positiveButton("OK") {
            updatePositionClass.mapBoxInit.finishAffinity()
        }
        // Cancelling runs the same call, so backing out also ends that activity and those below it
        // in its task.
        asyncAlert.onCancelled {
            updatePositionClass.mapBoxInit.finishAffinity()
        }
    }
}
