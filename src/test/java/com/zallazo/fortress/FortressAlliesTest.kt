package com.zallazo.fortress

import android.view.View
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectFortressDetail
import com.zallazo.fortress.activity.FortressAlliesActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class FortressAlliesTest : FortressTestBase() {
    /** Job 13: no allies shows its notice; once the alliance is voted, the ally's name. */
    @Test
    fun alliesShowTheirNamesOrTheNotice() {
        signIn()
        found("Alpha")
        val beta = found("Beta", signUp("bob"), 0.0003)
        openMap()
        tapFortress("Alpha")
        var allies = open(R.string.mapAllies, FortressAlliesActivity::class.java)
        assertEquals(View.VISIBLE, allies.findViewById<View>(R.id.noAllies).visibility)
        assertEquals(listOf<List<String>>(), rows(allies, R.id.listAlliance))

        api("PATCH", "/polls/" + idOf(api("POST", "/fortresses/mine/ally", mapOf("id" to beta)).body), mapOf("vote" to "yes"))
        tapFortress("Alpha")
        allies = open(R.string.mapAllies, FortressAlliesActivity::class.java)
        waitFor("the ally's name") { rows(allies, R.id.listAlliance) == listOf(listOf("Beta")) }
        assertEquals(View.GONE, allies.findViewById<View>(R.id.noAllies).visibility)
        assertEquals(listOf(beta), json(api("GET", "/fortresses/mine/detail").body, ObjectFortressDetail::class.java).allies!!.toList())
    }
}
