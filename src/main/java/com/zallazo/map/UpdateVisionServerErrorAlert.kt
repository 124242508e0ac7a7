/*
 * Sets up an Anko alert whose OK button and cancel handler both call finishAffinity on
 * updateVisionClass.mapBoxInit, finishing it and the activities below it; invoking it does not
 * show the alert.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class UpdateVisionServerErrorAlert(private val updateVisionClass: MapBoxInit.UpdateVisionClass ) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(asyncAlert: AlertBuilder<DialogInterface>) {
        asyncAlert.positiveButton("OK") {
            updateVisionClass.mapBoxInit.finishAffinity()
        }
        asyncAlert.onCancelled {
            updateVisionClass.mapBoxInit.finishAffinity()
        }
    }
}
