/*
 * Pairs an optional tower id with its map marker, matched by marker id when an info window is
 * clicked.
 */
package com.zallazo.map.utils

import com.mapbox.mapboxsdk.annotations.Marker

class TowerMapInfo(val id: String?,  val icon: Marker) {
    enum class Type {
        SCAVENGING, WAVES
    }

    override fun toString(): String {
        return "$TAG{; id=$id; pos=${icon.position}}"
    }

    companion object {
        private val TAG = TowerMapInfo::class.java.simpleName
    }
}
