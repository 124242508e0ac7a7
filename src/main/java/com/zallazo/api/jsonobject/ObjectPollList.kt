/*
 * Wraps an array of ObjectPoll; toString needs polls set and each poll's two inventories set.
 */
package com.zallazo.api.jsonobject

class ObjectPollList {
    var polls: Array<ObjectPoll>? = null
        private set

    override fun toString(): String {
        return "{polls=${polls!!.joinToString()}}"
    }
}
