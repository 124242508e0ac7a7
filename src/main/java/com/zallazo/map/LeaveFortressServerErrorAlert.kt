/*
 * Adds to an Anko alert of any DialogInterface subtype an OK button and a cancel handler, each
 * calling finishAffinity on the task's mapBoxInit.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class LeaveFortressServerErrorAlert(private val task: MapBoxInit.LeaveFortressClass): (AlertBuilder<out DialogInterface>) -> Unit
{
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { task.mapBoxInit.finishAffinity() }

        builder.onCancelled { task.mapBoxInit.finishAffinity() }


    }
}
