/*
 * Gives an Anko alert an OK button and a cancel handler, each calling finishAffinity on
 * userInfoClass.mapBoxInit, so either way of closing the alert leaves that screen.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class UserInfoMaintenanceAlert(private val userInfoClass: MapBoxInit.UserInfoClass) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(asyncAlert: AlertBuilder<DialogInterface>) {
        asyncAlert.positiveButton("OK") {
            userInfoClass.mapBoxInit.finishAffinity()
        }
        asyncAlert.onCancelled {
            userInfoClass.mapBoxInit.finishAffinity()
        }
    }
}
