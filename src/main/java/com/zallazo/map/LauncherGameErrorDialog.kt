/*
 * Supplies Anko alert setup as a function value, adding only an OK button with an empty handler.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object LauncherGameErrorDialog:((AlertBuilder<out DialogInterface>)->Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK"){}
    }
}
