/*
 * Fills in an Anko alert without showing it: both OK and cancelling call finishAffinity on
 * updateVisionClass.mapBoxInit, ending it and the activities beneath it.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class UpdateVisionMaintenanceAlert(private val updateVisionClass: MapBoxInit.UpdateVisionClass) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(asyncAlert: AlertBuilder<DialogInterface>) {
        asyncAlert.positiveButton("OK") {
            updateVisionClass.mapBoxInit.finishAffinity()
        }
        asyncAlert.onCancelled {
            updateVisionClass.mapBoxInit.finishAffinity()
        }
    }
}
