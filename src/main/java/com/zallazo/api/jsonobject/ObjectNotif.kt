/*
 * Holds a notification's type, id, Long date and one parameter string, printed by toString with id
 * first.
 */
package com.zallazo.api.jsonobject

class ObjectNotif {
    var type: String? = null
        private set
    var id: String? = null
        private set
    var date: Long? = null
        private set
    var parameter: String? = null
        private set

    override fun toString(): String {
        return "{id=$id; type=$type; parameter=$parameter; date=$date}"
    }
}
