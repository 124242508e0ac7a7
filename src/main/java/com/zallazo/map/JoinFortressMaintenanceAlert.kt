/*
 * Sets up an Anko alert: both its OK button and its cancel handler call finishAffinity on the
 * task's mapBoxInit, closing it and the activities under it.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class JoinFortressMaintenanceAlert(val task:MapBoxInit.JoinFortressClass):((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){task.mapBoxInit.finishAffinity()}
        builder.onCancelled{task.mapBoxInit.finishAffinity()}
    }

}
