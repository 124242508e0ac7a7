package com.zallazo.fortress.utils

/**
 * Data of a building that can be crafted
 */
data class CraftableBuilding(
    var name: String,
    var numberLevel: Int,
    var itemsNeeded: HashMap<String, Int>,
    var buildingsNeeded: HashMap<String, Int>,
    var craftable: Boolean,
    var endtime: Long?
)
