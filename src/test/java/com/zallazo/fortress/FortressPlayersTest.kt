/*
 * Checks the players screen opened from a fortress panel. The signed-in player founds Alpha and
 * carol joins it through the membership API, while bob founds Beta. Each panel's Players button
 * must then list exactly that fortress's members, in that order.
 */
package com.zallazo.fortress

import com.zallazo.R
import com.zallazo.fortress.activity.FortressPlayersActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class FortressPlayersTest : FortressTestBase() {
    /** Job 14: the players of the own fortress, then of another one, by name. */
    @Test
    fun playersOfOwnAndOtherFortress() {
        signIn()
        val fortress = found("Alpha")
        api("PUT", "/users/me/fortress-membership", mapOf("id" to fortress), signUp("carol"))
        // Beta is founded 0.0003 degrees north of home, so its marker is apart from Alpha's and
        // can be tapped on its own.
        found("Beta", signUp("bob"), 0.0003)
        openMap()
        tapFortress("Alpha")
        val own = open(R.string.mapPlayers, FortressPlayersActivity::class.java)
        waitFor("the names") { rows(own, R.id.listPlayer) == listOf(listOf("alice"), listOf("carol")) }

        tapFortress("Beta")
        val other = open(R.string.mapPlayers, FortressPlayersActivity::class.java)
        waitFor("the names") { rows(other, R.id.listPlayer) == listOf(listOf("bob")) }
    }
}
