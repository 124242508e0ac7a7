// Stands in for the Mapbox Maps SDK's marker annotations (com.mapbox.mapboxsdk.annotations):
// a plain stand-in. A Marker is made by MapboxMap.addMarker from its MarkerOptions.
package com.mapbox.mapboxsdk.annotations

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.mapbox.mapboxsdk.geometry.LatLng

/** A marker image: keeps its bitmap. */
class Icon(val bitmap: Bitmap)

class IconFactory private constructor(private val context: Context) {
    /** Draws the drawable resource (a bitmap or an XML drawable) into a new bitmap. */
    fun fromResource(resId: Int): Icon {
        val drawable = context.resources.getDrawable(resId, context.theme)
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return Icon(bitmap)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): IconFactory = IconFactory(context.applicationContext)
    }
}

class MarkerOptions {
    internal var markerPosition: LatLng? = null
    internal var markerTitle: String? = null
    internal var markerSnippet: String? = null
    internal var markerIcon: Icon? = null

    fun position(position: LatLng): MarkerOptions = apply { markerPosition = position }
    fun title(title: String?): MarkerOptions = apply { markerTitle = title }
    fun snippet(snippet: String?): MarkerOptions = apply { markerSnippet = snippet }
    fun icon(icon: Icon?): MarkerOptions = apply { markerIcon = icon }
}

class Marker internal constructor(val id: Long, options: MarkerOptions) {
    var position: LatLng = options.markerPosition!!
    var title: String? = options.markerTitle
    var snippet: String? = options.markerSnippet
    var icon: Icon? = options.markerIcon
}
