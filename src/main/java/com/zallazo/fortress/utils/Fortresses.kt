package com.zallazo.fortress.utils

/**
 * Map containing Fortresses from the map
 */
object Fortresses {

    //Map of fortresses from the map, keyed by id
    var fortressesMap: MutableMap<String, FortressInfo> = mutableMapOf()

    /**
     * Add a fortress, replacing any with the same id
     */
    fun addFortress(fortressToAdd: FortressInfo){
        fortressesMap[fortressToAdd.id] = fortressToAdd
    }

    /**
     * Get a fortress by its id
     */
    fun getFortress(fortressToGet: String): FortressInfo? {
        // Stored values are never null, so an unknown id is the only way to get null here.
        fortressesMap[fortressToGet]?.let {
            return it
        }
        return null
    }

    /**
     * Remove a fortress if present
     */
    fun removeFortress(fortressToRemove: FortressInfo){
        // Removal goes by id only, so a different object with the same id is removed too.
        fortressesMap.remove(fortressToRemove.id)
    }

    /**
     * Reset the map
     */
    fun removeAll(){
        fortressesMap.clear()
    }

    /**
     * ---------------------------------Detail-------------------------------------
     */

    //Fortress's detail
    private var fortressesDetail : FortressDetailInfo? = null

    /**
     * Add a new fortress detail
     */
    fun addFortressDetail(fortressToAdd: FortressDetailInfo){
        // Only one detail is kept at a time; adding replaces the previous one.
        fortressesDetail = fortressToAdd
    }

    /**
     * Get the detail
     */
    fun getFortressDetail(): FortressDetailInfo?{
        return fortressesDetail
    }

    /**
     * Reset the detail
     */
    fun removeFortressDetail(){
        fortressesDetail = null
    }

}
