// Stands in for the Mapbox Maps SDK's MapboxMap (com.mapbox.mapboxsdk.maps): a plain stand-in.
// It keeps the markers in the order added, each with a unique id, and the camera; selecting a
// marker puts the info window adapter's view for it into the MapView.
package com.mapbox.mapboxsdk.maps

import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate

class MapboxMap internal constructor(private val mapView: MapView) {
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
    }

    val uiSettings = UiSettings()
    val trackingSettings = TrackingSettings()

    private val markerList = ArrayList<Marker>()
    private var nextMarkerId = 0L
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var infoWindow: View? = null
    private var minZoom = 0.0
    private var maxZoom = 22.0

    var cameraPosition = CameraPosition(null, 0.0)
        private set

    /** The markers, in the order they were added. */
    val markers: List<Marker>
        get() = ArrayList(markerList)

    fun setMaxZoomPreference(maxZoom: Double) {
        this.maxZoom = maxZoom
        moveCamera(CameraUpdate(cameraPosition.target, cameraPosition.zoom))
    }

    fun setMinZoomPreference(minZoom: Double) {
        this.minZoom = minZoom
        moveCamera(CameraUpdate(cameraPosition.target, cameraPosition.zoom))
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter) {
        infoWindowAdapter = adapter
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(nextMarkerId++, options)
        markerList.add(marker)
        mapView.invalidate()
        return marker
    }

    fun removeMarker(marker: Marker) {
        markerList.remove(marker)
        mapView.invalidate()
    }

    fun clear() {
        deselectMarkers()
        markerList.clear()
        mapView.invalidate()
    }

    /** Shows the info window adapter's view for the marker, replacing any shown before. */
    fun selectMarker(marker: Marker) {
        deselectMarkers()
        val view = infoWindowAdapter?.getInfoWindow(marker) ?: return
        mapView.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        infoWindow = view
    }

    fun deselectMarkers() {
        val view = infoWindow ?: return
        mapView.removeView(view)
        infoWindow = null
    }

    // There is no animation to run: the camera is simply moved.
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun moveCamera(update: CameraUpdate) {
        val zoom = (update.zoom ?: cameraPosition.zoom).coerceIn(minZoom, maxZoom)
        cameraPosition = CameraPosition(update.target ?: cameraPosition.target, zoom)
        mapView.invalidate()
    }

    /** Draws each marker's icon at its offset from the camera target, web-map scale at the zoom. */
    internal fun drawMarkers(canvas: Canvas, width: Int, height: Int) {
        val target = cameraPosition.target ?: return
        val pixelsPerDegree = 256.0 * Math.pow(2.0, cameraPosition.zoom) / 360.0
        for (marker in markerList) {
            val bitmap = marker.icon?.bitmap ?: continue
            val x = width / 2.0 + (marker.position.longitude - target.longitude) * pixelsPerDegree
            val y = height / 2.0 - (marker.position.latitude - target.latitude) * pixelsPerDegree
            canvas.drawBitmap(bitmap, (x - bitmap.width / 2.0).toFloat(), (y - bitmap.height).toFloat(), null)
        }
    }
}
