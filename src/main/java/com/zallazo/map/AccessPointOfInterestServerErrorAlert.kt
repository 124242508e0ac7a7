package com.zallazo.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * This class serves the onPostExecute method of AccessPointOfInterest and prepares the buttons of its alert dialog.
 */
internal class AccessPointOfInterestServerErrorAlert(private val interest: MapBoxInit.AccessPointOfInterest)
    : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>) {
        alertBuilder.apply {
            // OK or cancel -> finish all activities of the task
            positiveButton("OK") { interest.mapBoxInit.finishAffinity() }
            // Back key or outside tap can cancel without pressing OK; repeating finishAffinity
            // here keeps a cancelled dialog from leaving activities open.
            onCancelled { interest.mapBoxInit.finishAffinity() }
        }
    }
}
