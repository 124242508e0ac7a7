package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Confirming or cancelling the dialog both call finishAffinity, which closes every activity in
 * this task.
 */
class GetRadiowaveMaintenanceAlert(val grc:MapBoxInit.GetRadiowaveClass) : ((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder:AlertBuilder<out DialogInterface>){
        builder.positiveButton("OK"){grc.mapBoxInit.finishAffinity()}
        builder.onCancelled{grc.mapBoxInit.finishAffinity()}
    }
}
