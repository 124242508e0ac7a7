/*
 * Holds two doubles, lat and lon, each 0.0 until assigned; callers can read them but not set them.
 */
package com.zallazo.api.jsonobject

class HRLocation {

    var lat = 0.0
        private set
    var lon = 0.0
        private set

    override fun toString() : String {
        return "{lat=$lat; lon=$lon}"
    }
}
