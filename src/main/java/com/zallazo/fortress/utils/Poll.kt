package com.zallazo.fortress.utils

data class Poll(
        var id: String,
        var question: Type?,
        var targetname: String,
        var owntrade: java.util.HashMap<String, Int>?,
        var targettrade: java.util.HashMap<String, Int>?,
        var yesvote: Int,
        var novote: Int,
        var closetime: Long,
        var alreadyVoted: Boolean) {

    /**
     * question is nullable, so a poll can carry neither type.
     */
    enum class Type { ALLY, PILLAGE }

    /**
     * Equality and the hash code depend only on id, so two polls with the same id but different
     * votes, trades or close times are equal and share one hash slot.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Poll

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
