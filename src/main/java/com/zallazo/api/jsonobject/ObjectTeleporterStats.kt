/*
 * Holds only a nullable array of rates whose entries may also be null, and defines no toString.
 */
package com.zallazo.api.jsonobject

class ObjectTeleporterStats {

    var rates: Array<Int?>? = null
        private set
}
