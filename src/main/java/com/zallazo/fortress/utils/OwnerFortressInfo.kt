/*
 * Process-wide state of a fortress: polls, item and building counts keyed by name, craftable
 * buildings, alliance lists, players and messages, all emptied by reset.
 */
package com.zallazo.fortress.utils

import com.zallazo.api.jsonobject.ObjectMessage

/**
 * Data's fortress members
 */
object OwnerFortressInfo {
    var size : Int? = null
    var polls: HashMap<String, Poll> = HashMap()
    var inventory: HashMap<String, Int> = HashMap()
    var building: HashMap<String, Int> = HashMap()
    var craftBuilds: HashMap<String, CraftableBuilding> = HashMap()
    var allies: ArrayList<String> = ArrayList()
    var toAlly: ArrayList<String> = ArrayList()
    var players: ArrayList<String> = ArrayList()
    var messages: ArrayList<ObjectMessage> = ArrayList()

    fun reset(){
        polls.clear()
        inventory.clear()
        // size is set to null rather than zero, so after reset it reads as unknown.
        size = null
        building.clear()
        craftBuilds.clear()
        allies.clear()
        toAlly.clear()
        players.clear()
        messages.clear()
    }
}
