/*
 * Mutable data record holding a name, a nullable image Int, a count, a flag and an Item-keyed Int
 * map.
 */
package com.zallazo.user.utils

import java.util.HashMap

data class CraftableItem(
        var name : String,
        var img : Int?,
        var numberCrafted : Int,
        var itemsNeeded : HashMap<Item, Int>,
        var craftable : Boolean

)
