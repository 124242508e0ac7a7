/*
 * Holds one message: its id, a user id and username, a Long time and the content text, all
 * nullable.
 */
package com.zallazo.api.jsonobject

class ObjectMessage {
    var id: String? = null
        private set
    var user: String? = null
        private set
    var username: String? = null
        private set
    var time: Long? = null
        private set
    var content: String? = null
        private set

    override fun toString(): String {
        return "{id=$id; user=$user; username=$username; time=$time; content=$content}"
    }
}
