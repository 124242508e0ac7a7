/*
 * Adds OK and cancel handling to an Anko alert of any DialogInterface subtype; either path calls
 * finishAffinity on the task's mapBoxInit activity.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class LauncherGameMaintenanceAlert(val task:MapBoxInit.LauncherGameClass):((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){task.mapBoxInit.finishAffinity()}
        builder.onCancelled{task.mapBoxInit.finishAffinity()}
    }

}
