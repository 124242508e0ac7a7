/*
 * Holds the detailed state of one entry: id, name, user list with a maximum, current and maximum
 * hp, days, lists of poll, ally and toally strings, the last attack's time and damage, and a
 * teleporter level.
 */
package com.zallazo.api.jsonobject

class ObjectFortressDetail {
    var id: String? = null
        private set
    var name: String? = null
        private set
    var users: Array<String>? = null
        private set
    var maxusers: Int? = null
        private set
    var hp: Int? = null
        private set
    var maxhp: Int? = null
        private set
    var days: Int? = null
        private set
    var polls: Array<String>? = null
        private set
    var allies: Array<String>? = null
        private set
    var toally: Array<String>? = null
        private set
    var lastattack: Long? = null
        private set
    var lastattackdamage: Int? = null
        private set
    var teleporterlevel: Int? = null
        private set

    override fun toString(): String {
        // Only users is forced with !!, so it must be set before toString; polls, toally and
        // allies may be null and print as null.
        return "{id=$id; type=$name; users=${users!!.joinToString()}; maxusers=$maxusers; hp=$hp; maxhp=$maxhp; days=$days; polls=${polls?.joinToString()}; toally=${toally?.joinToString()}; allies=${allies?.joinToString()}; lastattack=$lastattack; lastattackdamage=$lastattackdamage; teleporterlever=$teleporterlevel}"
    }
}
