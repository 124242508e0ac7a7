/*
 * Prepares an Anko alert: its OK button and its cancel handler both run finishAffinity on the
 * task's mapBoxInit, ending that activity and those below it.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class MyFortressServerErrorAlert(private val task: MapBoxInit.MyFortressGetClass): (AlertBuilder<out DialogInterface>) -> Unit
{
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { task.mapBoxInit.finishAffinity() }

        builder.onCancelled { task.mapBoxInit.finishAffinity() }


    }
}
