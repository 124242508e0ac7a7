/*
 * Tests the fortress votes screen in two ways. One test creates real polls on the server and votes
 * through each row's Yes and No buttons. The other two put Poll objects straight into the shared
 * OwnerFortressInfo.polls map before building FortressPollActivity, and the screen lists those.
 * That map is cleared first because it is kept in an object that outlives a single screen. Rows
 * are found by their first text, the poll's title.
 */
package com.zallazo.fortress

import android.view.View
import android.widget.Button
import android.widget.ListView
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectPollList
import com.zallazo.fortress.activity.FortressPollActivity
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.fortress.utils.Poll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FortressPollTest : FortressTestBase() {
    /** Job 12: the ally and pillage polls with end time and counts; one vote each, then no buttons. */
    @Test
    fun votesOnceOnEachPoll() {
        signIn()
        val fortress = found("Alpha")
        val carol = signUp("carol")
        // carol joins Alpha and opens both polls herself, so the signed-in player sees them with
        // both counts at 0 and not yet voted.
        api("PUT", "/users/me/fortress-membership", mapOf("id" to fortress), carol)
        val beta = found("Beta", signUp("bob"), 0.0003)
        api("POST", "/fortresses/mine/ally", mapOf("id" to beta), carol)
        api("POST", "/fortresses/mine/pillage", mapOf("id" to beta), carol)
        openMap()
        tapFortress("Alpha")
        val votes = open(R.string.mapVotes, FortressPollActivity::class.java)
        waitFor { rows(votes, R.id.listFortressPoll).size == 2 }
        // The end line depends on the clock, so it is matched by pattern and filtered out. The
        // size check of 6 still proves that it is shown.
        val ends = Regex("Ends on .+ at .+")
        for (name in listOf("Alliance with Beta", "Pillage of Beta")) {
            val shown = row(votes, name)
            assertEquals(listOf(name, "0", "0", "Yes", "No"), texts(shown).filterNot { it.matches(ends) })
            assertEquals(6, texts(shown).size)
        }

        row(votes, "Alliance with Beta").findViewById<Button>(R.id.buttonYesPoll).performClick()
        // Once a vote is answered, the row drops its two buttons and four texts remain: name, end
        // line, yes count and no count. Waiting on that size waits for the server's answer.
        waitFor("the yes vote") { texts(row(votes, "Alliance with Beta")).size == 4 }
        row(votes, "Pillage of Beta").findViewById<Button>(R.id.buttonNoPoll).performClick()
        waitFor("the no vote") { texts(row(votes, "Pillage of Beta")).size == 4 }
        assertEquals(listOf("1", "0"), texts(row(votes, "Alliance with Beta")).drop(2))
        assertEquals(listOf("0", "1"), texts(row(votes, "Pillage of Beta")).drop(2))
        // The server must agree with the screen: one yes on the alliance, one no on the pillage,
        // and alreadyvoted set on both.
        val held = json(api("GET", "/polls").body, ObjectPollList::class.java).polls!!
        assertEquals(listOf(listOf(1, 0, true), listOf(0, 1, true)), held.map { listOf(it.yesvotes, it.novotes, it.alreadyvoted) })
    }

    /** A poll already voted on, or closed, shows no vote buttons; a closed one says so. */
    @Test
    fun votedOrClosedPollsCannotBeVoted() {
        // End times are in seconds since the epoch. p1 ends an hour from now but is already voted,
        // and p2 ended one second ago and is not voted, so each hides voteBar for a different
        // reason.
        val now = System.currentTimeMillis() / 1000
        OwnerFortressInfo.polls.clear()
        OwnerFortressInfo.polls["p1"] = Poll("p1", Poll.Type.ALLY, "Beta", null, null, 1, 0, now + 3600, true)
        OwnerFortressInfo.polls["p2"] = Poll("p2", Poll.Type.PILLAGE, "Gamma", null, null, 0, 0, now - 1, false)
        val votes = Robolectric.buildActivity(FortressPollActivity::class.java).setup().get()
        waitFor { rows(votes, R.id.listFortressPoll).size == 2 }
        assertEquals(View.GONE, row(votes, "Alliance with Beta").findViewById<View>(R.id.voteBar).visibility)
        assertTrue(texts(row(votes, "Alliance with Beta"))[1].startsWith("Ends on"))
        assertEquals(View.GONE, row(votes, "Pillage of Gamma").findViewById<View>(R.id.voteBar).visibility)
        // A closed poll shows "Vote closed" where an open one shows its end line.
        assertEquals("Vote closed", texts(row(votes, "Pillage of Gamma"))[1])
    }

    /** A vote on a poll the server no longer has drops that poll alone; a vote sent meanwhile still counts. */
    @Test
    fun aVoteOnAGonePollDropsOnlyThatPoll() {
        signIn()
        found("Alpha")
        val beta = found("Beta", signUp("bob"), 0.0003)
        // Only this ally poll exists on the server. "gone" lives only in the local map, so a vote
        // on it gets an answer for a poll the server does not have.
        val poll = idOf(api("POST", "/fortresses/mine/ally", mapOf("id" to beta)).body)
        val now = System.currentTimeMillis() / 1000
        OwnerFortressInfo.polls.clear()
        OwnerFortressInfo.polls["gone"] = Poll("gone", Poll.Type.PILLAGE, "Gamma", null, null, 0, 0, now + 7200, false)
        OwnerFortressInfo.polls[poll] = Poll(poll, Poll.Type.ALLY, "Beta", null, null, 0, 0, now + 3600, false)
        val votes = Robolectric.buildActivity(FortressPollActivity::class.java).setup().get()
        waitFor { rows(votes, R.id.listFortressPoll).size == 2 }
        // Both votes are sent before either answer is delivered, so the failure on the gone poll
        // must not discard the vote on Beta.
        row(votes, "Pillage of Gamma").findViewById<Button>(R.id.buttonYesPoll).performClick()
        row(votes, "Alliance with Beta").findViewById<Button>(R.id.buttonYesPoll).performClick()
        waitFor("the votes") { rows(votes, R.id.listFortressPoll).size == 1 }
        settle()
        // The end line at index 1 is skipped, and the one remaining row shows the yes vote
        // counted.
        assertEquals(listOf(listOf("Alliance with Beta", "1", "0")), rows(votes, R.id.listFortressPoll).map { listOf(it[0]) + it.drop(2) })
    }

    /**
     * Searches only the rows the ListView has laid out as children, so the wanted row must be on
     * screen; first throws if no row has that title.
     */
    private fun row(votes: FortressPollActivity, name: String): View {
        val list = votes.findViewById<ListView>(R.id.listFortressPoll)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it)[0] == name }
    }
}
