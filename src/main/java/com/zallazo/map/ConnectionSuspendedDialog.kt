/*
 * Configures an Anko alert where OK opens the system settings screen and then finishes the task's
 * activities, and Cancel finishes them directly.
 */
package com.zallazo.map

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.zallazo.R
import org.jetbrains.anko.AlertBuilder

class ConnectionSuspendedDialog(private val mapBoxInit: MapBoxInit) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.apply {
            positiveButton("OK") {
                mapBoxInit.startActivity(Intent(Settings.ACTION_SETTINGS))
                mapBoxInit.finishAffinity()
            }
            val cancel = mapBoxInit.getString(R.string.cancel)
            negativeButton(cancel) { mapBoxInit.finishAffinity() }
            // Cancelling by back press takes the same exit, so closing the dialog without a button
            // still ends in finishAffinity.
            onCancelled { mapBoxInit.finishAffinity() }

        }
    }

}
