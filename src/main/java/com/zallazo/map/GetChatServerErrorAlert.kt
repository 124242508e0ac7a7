/*
 * Prepares an Anko alert whose OK button and cancel handler both call finishAffinity on the
 * owner's mapBoxInit, finishing it and the activities below it.
 */
package com.zallazo.map

import android.content.DialogInterface

internal class GetChatServerErrorAlert(private val owner: MapBoxInit.GetChatClass)
    : (org.jetbrains.anko.AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: org.jetbrains.anko.AlertBuilder<DialogInterface>) {
        builder.positiveButton("OK") { owner.mapBoxInit.finishAffinity() }
        builder.onCancelled { owner.mapBoxInit.finishAffinity() }
    }
}
