/*
 * Holds the detailed state of one fortress (members, life, day count, polls, alliance lists, last
 * attack) and renders it for logging; only teleporterLevel can change after construction.
 */
package com.zallazo.fortress.utils

/**
 * Basic data with more details
 */
class FortressDetailInfo(
    val id: String,
    val Name: String,
    val UsersID: Array<String>,
    val MaxUsers: Int,
    val Life: Int,
    val MaxLife: Int,
    val nbDays: Int,
    val pollsID: Array<String>?,
    val toAlly: Array<String>?,
    val allies: Array<String>?,
    val lastAttack: Long?,
    val lastAttackDamage: Int?,
    var teleporterLevel: Int?
){
    override fun toString(): String {
        // Nullable arrays go through ?.joinToString(), so a missing list prints as null while an
        // empty one prints nothing after the equals sign.
        return "$TAG{" +
                "Name=" + this.Name + "; " +
                "id=" + this.id + "; " +
                "Life=" + this.Life + "; " +
                "MaxLife=" + this.MaxLife + "; " +
                "nbDays=" + this.nbDays + "; " +
                "UsersID=" + this.UsersID.joinToString() + "; " +
                "pollsID=" + this.pollsID?.joinToString() + "; " +
                "toAlly=" + this.toAlly?.joinToString() + "; " +
                "allies=" + this.allies?.joinToString() + "; " +
                "MaxUsers=" + this.MaxUsers + "; " +
                "lastAttack=" + this.lastAttack + "; " +
                "lastAttackDamage=" + this.lastAttackDamage + "; " +
                "teleporterLevel=" + this.teleporterLevel + "" +
                "}"
    }

    companion object {
        /**
         * Computed once from the class's simple name and prefixed to every toString output.
         */
        private val TAG = FortressDetailInfo::class.java.simpleName
    }
}
