/*
 * Holds an id, a game string, an HRLocation, hp and a nextGame Long.
 */
package com.zallazo.api.jsonobject

class ObjectInterest {

    var id: String? = null
        private set
    var game: String? = null
        private set
    var loc: HRLocation? = null
        private set
    var hp: Int? = null
        private set
    var nextGame: Long? = null
        private set

    override fun toString(): String {
        // loc must be non-null, since both coordinates are read through !!.
        return "{id=$id; Lat=${loc!!.lat}; Lon=${loc!!.lon}; hp=$hp; nextGame=$nextGame; type=$game}"
    }

}
