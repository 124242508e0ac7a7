/*
 * Holds an error string and its description, both nullable and read-only to callers.
 */
package com.zallazo.api.jsonobject

class ObjectError {
    var desc: String? = null
        private set
    var error: String? = null
        private set

    override fun toString(): String {
        return "{error=$error; desc=$desc}"
    }
}
