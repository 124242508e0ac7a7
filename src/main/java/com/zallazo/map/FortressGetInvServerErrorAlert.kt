package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class FortressGetInvServerErrorAlert(private val owner: MapBoxInit.FortressGetInvClass)
    : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(p1: AlertBuilder<DialogInterface>) {
        p1.positiveButton("OK") { owner.mapBoxInit.finishAffinity() }
        p1.onCancelled { owner.mapBoxInit.finishAffinity() }
    }
}
