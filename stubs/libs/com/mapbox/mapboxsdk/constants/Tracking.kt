// Stands in for the Mapbox Maps SDK's tracking mode constants (com.mapbox.mapboxsdk.constants
// MyLocationTracking and MyBearingTracking): a plain stand-in with the SDK's values.
package com.mapbox.mapboxsdk.constants

object MyLocationTracking {
    const val TRACKING_FOLLOW = 0x00000004
}

object MyBearingTracking {
    const val COMPASS = 0x00000004
}
