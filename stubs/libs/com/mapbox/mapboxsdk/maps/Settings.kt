// Stands in for the Mapbox Maps SDK's UiSettings and TrackingSettings (com.mapbox.mapboxsdk.maps):
// a plain stand-in that keeps the values it is given.
package com.mapbox.mapboxsdk.maps

class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isCompassEnabled = true
    var isTiltGesturesEnabled = true
}

class TrackingSettings internal constructor() {
    var myLocationTrackingMode = 0
    var myBearingTrackingMode = 0
}
