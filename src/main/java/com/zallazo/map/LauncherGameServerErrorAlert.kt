/*
 * Prepares an Anko alert whose OK tap and cancellation both call finishAffinity on the task's
 * mapBoxInit; invoking it does not show the alert.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class LauncherGameServerErrorAlert(val task:MapBoxInit.LauncherGameClass):((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){task.mapBoxInit.finishAffinity()}
        builder.onCancelled{task.mapBoxInit.finishAffinity()}
    }

}
