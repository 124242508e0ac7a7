package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * OK and cancel both end the task; neither path returns to the map.
 */
class GetScavengingServerErrorAlert(val gsc:MapBoxInit.GetScavengingClass):((AlertBuilder<out DialogInterface>)->Unit)  {
    override  fun invoke (builder:AlertBuilder<out DialogInterface>){
        builder.positiveButton("OK"){gsc.mapBoxInit.finishAffinity()}
        builder.onCancelled{gsc.mapBoxInit.finishAffinity()}
    }
}
