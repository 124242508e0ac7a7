/*
 * Holds one tower's id, position, hit points, optional next-game time and optional map type;
 * toString prints the class's simple name followed by braces holding name=value pairs.
 */
package com.zallazo.tower

import com.zallazo.map.utils.TowerMapInfo

class TowersInfo(
        val id: String,
        private val Lat: Double,
        private val Lon: Double,
        val hp: Int,
        val nextGame: Long?,
        val type: TowerMapInfo.Type?
) {

    override fun toString() : String
    {
        return TAG + "{id=" + id + " ; " + "Lat=" + Lat + " ; " + "Lon=" + Lon + " ; " + "hp=" + hp +
                " ; " + "nextGame=" + nextGame + " ; " + "type=" + type + "}"
    }

    companion object {
        private val TAG = TowersInfo::class.java.simpleName
    }
}
