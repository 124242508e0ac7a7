/*
 * Holds the session token that HRAndroidAPI puts in paths and headers.
 */
package com.zallazo.api

object Token {
    var token: String? = null
}
