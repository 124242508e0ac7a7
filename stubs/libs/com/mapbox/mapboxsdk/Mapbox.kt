// Stands in for the Mapbox Maps SDK's entry point (com.mapbox.mapboxsdk.Mapbox): a plain
// stand-in that only keeps the application context and the access token.
package com.mapbox.mapboxsdk

import android.content.Context

class Mapbox private constructor(val context: Context, var accessToken: String?) {
    companion object {
        private var instance: Mapbox? = null

        @JvmStatic
        fun getInstance(context: Context, accessToken: String?): Mapbox {
            val current = instance
            if (current == null) {
                val created = Mapbox(context.applicationContext, accessToken)
                instance = created
                return created
            }
            current.accessToken = accessToken
            return current
        }
    }
}
