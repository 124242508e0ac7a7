/*
 * Sets up an Anko alert so that tapping OK or cancelling calls finishAffinity on the task's
 * mapBoxInit; invoking it does not show the alert.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class MyFortressMaintenanceAlert(private val task: MapBoxInit.MyFortressGetClass): (AlertBuilder<out DialogInterface>) -> Unit
{
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { task.mapBoxInit.finishAffinity() }

        builder.onCancelled { task.mapBoxInit.finishAffinity() }


    }
}
