/*
 * Adds to an Anko alert an OK button and a cancel handler that each call finishAffinity on the
 * task's mapBoxInit; invoking it does not show the alert.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class GetScavengingMaintenanceAlert(val task:MapBoxInit.GetScavengingClass):((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){task.mapBoxInit.finishAffinity()}
        builder.onCancelled{task.mapBoxInit.finishAffinity()}
    }
}
