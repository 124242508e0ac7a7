/*
 * Groups an array of ObjectFortress with an array of ObjectInterest.
 */
package com.zallazo.api.jsonobject

class ObjectVision {
    var fortresses: Array<ObjectFortress>? = null
        private set
    var interests: Array<ObjectInterest>? = null
        private set

    override fun toString(): String {
        // Both arrays must be set, and each element's own !! checks on userslist and loc also
        // apply here.
        return "{fortresses=${fortresses!!.joinToString()}; interests=${interests!!.joinToString()}}"
    }
}
