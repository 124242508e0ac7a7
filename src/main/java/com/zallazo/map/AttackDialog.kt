/*
 * Configures an Anko alert with a single OK button whose handler is empty, so pressing it only
 * dismisses.
 */
package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object AttackDialog : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.apply {
            positiveButton("OK") {}
        }
    }
}
