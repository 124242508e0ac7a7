/*
 * Describes one entry: an id, a name, an HRLocation, counts for days, users, vision and allies,
 * and a list of user strings, all null at first.
 */
package com.zallazo.api.jsonobject

class ObjectFortress {

    var id: String? = null
        private set
    var name: String? = null
        private set
    var loc: HRLocation? = null
        private set
    var days: Int? = null
        private set
    var users: Int? = null
        private set
    var vision: Int? = null
        private set
    var alliesnb: Int? = null
        private set
    var userslist: Array<String>? = null
        private set

    override fun toString(): String {
        // userslist must be set before toString runs, since !! throws on null; a null loc prints
        // as null.
        return "{id=$id; type=$name; loc=$loc; users=$users; days=$days; vision=$vision; alliesnb=$alliesnb; userslist=${userslist!!.joinToString()}}"
    }
}
