/*
 * Pairs a fortress id with its map marker and an optional relation type; the marker's id links
 * info-window clicks back to this entry.
 */
package com.zallazo.map.utils

import com.mapbox.mapboxsdk.annotations.Marker

class FortressMapInfo(val id: String,  val icon: Marker, var type: FortressMapInfo.Type?) {
    enum class Type {
        OWNER, ALLIED, OTHER
    }

    override fun toString(): String {
        return "$TAG{id=$id; type=${icon.title}; pos=${icon.position}; type=$type}"
    }

    companion object {
        private val TAG = FortressMapInfo::class.java.simpleName
    }
}
