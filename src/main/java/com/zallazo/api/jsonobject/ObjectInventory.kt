/*
 * Holds a size, a maxsize and an array of ObjectItem type-and-amount pairs, all nullable and
 * read-only to callers.
 */
package com.zallazo.api.jsonobject

class ObjectInventory {

    var size: Int? = null
        private set
    var maxsize: Int? = null
        private set
    var items: Array<ObjectItem>? = null
        private set

    override fun toString(): String {
        return "{size=$size; maxsize=$maxsize; items=${items?.joinToString()}}"
    }

    /**
     * ObjectPoll reuses this nested class for both of its inventory arrays.
     */
    class ObjectItem {
        var type: String? = null
            private set
        var amount: Int? = null
            private set

        override fun toString(): String {
            return "{type=$type; amound=$amount}"
        }
    }
}
