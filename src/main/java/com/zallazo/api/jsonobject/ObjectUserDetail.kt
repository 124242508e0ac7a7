/*
 * Holds a user's id, username, email, fortress string, hp, maxhp and score, plus a private
 * HRLocation.
 */
package com.zallazo.api.jsonobject

class ObjectUserDetail {
    var id: String? = null
        private set
    var username: String? = null
        private set
    var email: String? = null
        private set
    var fortress: String? = null
        private set
    /**
     * loc has no public getter or setter, so nothing outside the class can read it; toString is
     * where it is used.
     */
    private var loc: HRLocation? = null
    var hp: Int? = null
        private set
    var maxhp: Int? = null
        private set
    var score: Int? = null
        private set

    override fun toString(): String {
        return "{id=$id; email=$email; username=$username; fortress=$fortress; loc=$loc; hp=$hp; maxhp=$maxhp; score=$score}"
    }
}
