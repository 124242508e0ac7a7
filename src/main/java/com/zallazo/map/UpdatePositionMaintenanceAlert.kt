/*
 * Prepares an Anko alert whose OK tap and cancellation both call finishAffinity on the task's
 * mapBoxInit, finishing it and the activities under it.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class UpdatePositionMaintenanceAlert(private val task: MapBoxInit.UpdatePositionClass): (AlertBuilder<out DialogInterface>) -> Unit
{
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { task.mapBoxInit.finishAffinity() }

        builder.onCancelled { task.mapBoxInit.finishAffinity() }


    }
}
