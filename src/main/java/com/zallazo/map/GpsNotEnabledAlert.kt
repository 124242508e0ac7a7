/*
 * Shows a GPS-disabled alert on the given activity when run; every outcome ends in finishAffinity,
 * closing the activities in its task.
 */
package com.zallazo.map

import android.content.Intent

import com.zallazo.R
import com.zallazo.api.Token
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.LoginActivity

import org.jetbrains.anko.alert

internal class GpsNotEnabledAlert(private val mapBoxInit: MapBoxInit):Runnable {
    override fun run() {
        mapBoxInit.alert(  mapBoxInit.getString(R.string.gpsNotEnabledMSG), mapBoxInit.getString(R.string.gpsNotEnabled)) {
            positiveButton("OK") {
                // Opens system location settings so the user can enable location.
                val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                mapBoxInit.startActivity(intent)
                mapBoxInit.finishAffinity()
            }
            negativeButton(mapBoxInit.getString(R.string.cancel)) {
                // Clears the in-memory token and blanks its stored preference before opening the
                // login screen.
                Token.token = null
                MySharedPreferences.setPreferencesString(mapBoxInit.getString(R.string.preference_token), "", mapBoxInit.applicationContext )
                val intent = Intent(mapBoxInit, LoginActivity::class.java)
                mapBoxInit.startActivity(intent)
                mapBoxInit.finishAffinity()
            }
            // Dismissal without a button just closes the activities, with no redirect.
            onCancelled {
                mapBoxInit.finishAffinity()
            }
        }.show()
    }
}
