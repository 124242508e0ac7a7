package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Same exit as the first variant: OK or cancel finishes the whole task.
 */
class GetRadiowaveServerErrorAlert(val grc:MapBoxInit.GetRadiowaveClass):((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){grc.mapBoxInit.finishAffinity()}
        builder.onCancelled{grc.mapBoxInit.finishAffinity()}
    }

}
