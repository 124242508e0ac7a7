/*
 * Fills the 500 alert of the join-fortress task; the OK button and any cancel both end the map
 * activity and those below it through finishAffinity.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Behaves like JoinFortressMaintenanceAlert: OK or cancel calls finishAffinity.
 */
class JoinFortressServerErrorAlert( val task:MapBoxInit.JoinFortressClass):((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){task.mapBoxInit.finishAffinity()}
        builder.onCancelled{task.mapBoxInit.finishAffinity()}
    }

}
