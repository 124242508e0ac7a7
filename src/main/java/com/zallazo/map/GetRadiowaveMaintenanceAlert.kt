/*
 * Sets up Anko alert builders of any DialogInterface subtype so that OK and cancelling both call
 * finishAffinity on the task's mapBoxInit, ending that screen.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class GetRadiowaveMaintenanceAlert(val task:MapBoxInit.GetRadiowaveClass) : ((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder:AlertBuilder<out DialogInterface>){
        builder.positiveButton("OK"){task.mapBoxInit.finishAffinity()}
        builder.onCancelled{task.mapBoxInit.finishAffinity()}
    }
}
