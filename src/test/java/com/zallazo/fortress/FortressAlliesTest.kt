/*
 * Tests FortressAlliesActivity against the game server: the noAllies notice with no allies, Beta's
 * name once the alliance poll passes, an ally id with no fortress dropped while others stay, and a
 * failed name lookup not repeated. Each test waits on the listAlliance rows, then checks again
 * after settling.
 */
package com.zallazo.fortress

import android.view.View
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectFortressDetail
import com.zallazo.fortress.activity.FortressAlliesActivity
import com.zallazo.fortress.utils.OwnerFortressInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class FortressAlliesTest : FortressTestBase() {
    /** Job 13: no allies shows its notice; once the alliance is voted, the ally's name. */
    @Test
    fun alliesShowTheirNamesOrTheNotice() {
        signIn()
        found("Alpha")
        // Beta belongs to a second player, bob, giving Alpha someone to ally with.
        val beta = found("Beta", signUp("bob"), 0.0003)
        openMap()
        tapFortress("Alpha")
        var allies = open(R.string.mapAllies, FortressAlliesActivity::class.java)
        assertEquals(View.VISIBLE, allies.findViewById<View>(R.id.noAllies).visibility)
        assertEquals(listOf<List<String>>(), rows(allies, R.id.listAlliance))

        // Asks to ally with Beta, takes the poll id from the reply and votes yes; the later wait
        // expects that one vote to carry it.
        api("PATCH", "/polls/" + idOf(api("POST", "/fortresses/mine/ally", mapOf("id" to beta)).body), mapOf("vote" to "yes"))
        tapFortress("Alpha")
        allies = open(R.string.mapAllies, FortressAlliesActivity::class.java)
        waitFor("the ally's name") { rows(allies, R.id.listAlliance) == listOf(listOf("Beta")) }
        assertEquals(View.GONE, allies.findViewById<View>(R.id.noAllies).visibility)
        // The server's detail must also hold exactly Beta's id.
        assertEquals(listOf(beta), json(api("GET", "/fortresses/mine/detail").body, ObjectFortressDetail::class.java).allies!!.toList())
    }

    /** An ally whose fortress is gone drops out of the list; the others stay. */
    @Test
    fun aGoneAllyIsDroppedAndTheOthersStay() {
        signIn()
        found("Alpha")
        val beta = found("Beta", signUp("bob"), 0.0003)
        // The activity reads OwnerFortressInfo directly, so the list is set by hand with "gone",
        // an id naming no fortress.
        OwnerFortressInfo.allies = arrayListOf("gone", beta)
        val allies = Robolectric.buildActivity(FortressAlliesActivity::class.java).setup().get()
        waitFor("the ally's name") { rows(allies, R.id.listAlliance) == listOf(listOf("Beta")) }
        // Settling after the first match shows no later reply brings the gone ally back.
        settle()
        assertEquals(listOf(listOf("Beta")), rows(allies, R.id.listAlliance))
    }

    /** A name the server fails to give is asked once, not again on every redraw. */
    @Test
    fun aFailedNameIsNotAskedAgainAndAgain() {
        OwnerFortressInfo.allies = arrayListOf("f1")
        // With server.failing set, looking up f1 ends in an error dialog.
        server.failing = true
        Robolectric.buildActivity(FortressAlliesActivity::class.java).setup()
        waitFor("the error") { dialogMessage() != null }
        settle()
        // Counts shown dialogs, waits another second and counts again: a retry on each redraw
        // would add dialogs.
        val shown = ShadowDialog.getShownDialogs().size
        settle(1000)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
