// Stands in for the Mapbox Maps SDK's MapView (com.mapbox.mapboxsdk.maps): a plain stand-in.
// The real view renders through a native library that does not load off a device; this one is
// a FrameLayout that draws each marker's icon around the camera target and shows the info window
// of the selected marker as a child view.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = MapboxMap(this)

    init {
        setWillNotDraw(false)
    }

    // The lifecycle calls have nothing to load or release here: the map lives in memory.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {
        map.deselectMarkers()
    }
    fun onSaveInstanceState(outState: Bundle) {}

    /** Hands the map over on the main thread once the current work there is done. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        map.drawMarkers(canvas, width, height)
    }
}
