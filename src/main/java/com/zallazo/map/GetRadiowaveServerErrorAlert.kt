/*
 * Gives an Anko alert of any DialogInterface subtype an OK button and a cancel handler, both
 * ending the task's mapBoxInit activity through finishAffinity.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class GetRadiowaveServerErrorAlert(val task:MapBoxInit.GetRadiowaveClass):((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){task.mapBoxInit.finishAffinity()}
        builder.onCancelled{task.mapBoxInit.finishAffinity()}
    }

}
