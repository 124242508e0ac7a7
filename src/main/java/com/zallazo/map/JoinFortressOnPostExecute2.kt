package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Behaves like JoinFortressOnPostExecute1: OK or cancel calls finishAffinity.
 */
class JoinFortressOnPostExecute2( val jfc:MapBoxInit.JoinFortressClass):((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){jfc.mapBoxInit.finishAffinity()}
        builder.onCancelled{jfc.mapBoxInit.finishAffinity()}
    }

}
