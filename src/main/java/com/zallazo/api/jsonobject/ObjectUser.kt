/*
 * Holds a user's id, username and a fortress string, all nullable and readable but not settable by
 * callers.
 */
package com.zallazo.api.jsonobject

class ObjectUser {
    var id: String? = null
        private set
    var username: String? = null
        private set
    var fortress: String? = null
        private set

    override fun toString(): String {
        return "{id=$id; username=$username; fortress=$fortress}"
    }
}
