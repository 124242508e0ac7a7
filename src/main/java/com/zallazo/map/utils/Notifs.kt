/*
 * Holds one notification: target id, type key, optional parameter, date value.
 */
package com.zallazo.map.utils

data class Notifs(
        val targetID: String,
        val type: String,
        val parameter: String?,
        val date: Long
)
