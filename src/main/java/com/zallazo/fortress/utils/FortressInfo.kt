/*
 * Holds the summary of one fortress on the map: coordinates, member count, age, and optional type,
 * vision, ally count and member list, printable for logging.
 */
package com.zallazo.fortress.utils

import com.zallazo.map.utils.FortressMapInfo

/**
 * Basic data of Fortresses from all over the map
 */
class FortressInfo(
    val id: String,
    val Name: String,
    val Lon: Double,
    val Lat: Double,
    val Users: Int,
    val Age: Int,
    var Type: FortressMapInfo.Type?,
    var vision: Int?,
    var AlliesNb: Int?,
    var UsersList: Array<String>?
) {
    override fun toString(): String {
        // The Users count is labelled UsersID and followed by a comma instead of a semicolon;
        // UsersList is null-safe and prints null when absent.
        return "$TAG{" +
                "Name=" + this.Name + "; " +
                "id=" + this.id + "; " +
                "Lon=" + this.Lon + "; " +
                "Lat=" + this.Lat + "; " +
                "Type=" + this.Type + "; " +
                "Vision=" + this.vision + "; " +
                "UsersID=" + this.Users + ", " +
                "AlliesNb=" + this.AlliesNb + "; " +
                "UsersList=" + this.UsersList?.joinToString() +
                "}"
    }

    companion object {
        private val TAG = FortressInfo::class.java.simpleName
    }
}
