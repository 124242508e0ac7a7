/*
 * Mutable data record whose equality and hash use its name, img and number.
 */
package com.zallazo.user.utils

data class Item (
        var name : String,
        var img : Int?,
        var number : Int
)
