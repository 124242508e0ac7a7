/*
 * Process-wide holder for an Int array; reading it before assignment throws
 * UninitializedPropertyAccessException.
 */
package com.zallazo.utils

object Constants {
    lateinit var teleporterRates : Array<Int>
}
