// Stands in for the Mapbox Maps SDK's camera classes (com.mapbox.mapboxsdk.camera): a plain
// stand-in; an update names a target and, where given, a zoom.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double)

class CameraUpdate internal constructor(val target: LatLng?, val zoom: Double?)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate(latLng, zoom)

    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate(latLng, null)
}
