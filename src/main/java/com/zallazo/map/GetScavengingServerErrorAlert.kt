/*
 * Prepares an Anko alert, accepting any DialogInterface subtype, so that OK or cancelling runs
 * finishAffinity on the task's mapBoxInit and leaves that screen.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class GetScavengingServerErrorAlert(val task:MapBoxInit.GetScavengingClass):((AlertBuilder<out DialogInterface>)->Unit)  {
    override  fun invoke (builder:AlertBuilder<out DialogInterface>){
        builder.positiveButton("OK"){task.mapBoxInit.finishAffinity()}
        builder.onCancelled{task.mapBoxInit.finishAffinity()}
    }
}
