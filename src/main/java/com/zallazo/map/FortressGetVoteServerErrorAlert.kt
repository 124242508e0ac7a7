/*
 * Sets an OK button and a cancel handler on an Anko alert, both calling finishAffinity on the
 * owner's mapBoxInit; invoking it does not show the alert.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class FortressGetVoteServerErrorAlert(private val owner: MapBoxInit.FortressGetVoteClass)
    : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton("OK") { owner.mapBoxInit.finishAffinity() }
        builder.onCancelled { owner.mapBoxInit.finishAffinity() }
    }
}
