// Stands in for the Mapbox Maps SDK's LatLng (com.mapbox.mapboxsdk.geometry): a plain stand-in.
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)
