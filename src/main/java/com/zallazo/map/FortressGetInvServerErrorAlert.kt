/*
 * Fills the server-error dialog of the fortress inventory task: OK and cancel both call
 * finishAffinity on the map activity.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class FortressGetInvServerErrorAlert(private val owner: MapBoxInit.FortressGetInvClass)
    : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton("OK") { owner.mapBoxInit.finishAffinity() }
        builder.onCancelled { owner.mapBoxInit.finishAffinity() }
    }
}
