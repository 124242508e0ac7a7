/*
 * Holds two nullable strings, a version and an android value, readable but not settable by
 * callers.
 */
package com.zallazo.api.jsonobject

class ObjectVersion {
    var version: String? = null
        private set
    var android: String? = null
        private set

    override fun toString(): String {
        return "{version=$version; android=$android}"
    }
}
