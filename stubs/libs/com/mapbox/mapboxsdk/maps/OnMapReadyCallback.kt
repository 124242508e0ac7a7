// Stands in for the Mapbox Maps SDK's OnMapReadyCallback (com.mapbox.mapboxsdk.maps): a plain
// stand-in.
package com.mapbox.mapboxsdk.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapboxMap)
}
