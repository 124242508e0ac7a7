package com.zallazo.fortress

import android.os.Looper
import android.view.View
import android.widget.Button
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectBuildings
import com.zallazo.api.jsonobject.ObjectInventory
import com.zallazo.fortress.activity.FortressLabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.GameServer
import java.time.Duration

class FortressLabTest : FortressTestBase() {
    override fun startServer(): GameServer = GameServer.start(towers = towers, buildSeconds = 3, seed = 7)

    /** Job 10: four tabs of buildings; a build counts down, then the lab reloads with the new level. */
    @Test
    fun buildCountsDownThenTheLabShowsTheNewLevel() {
        signIn()
        stock(found("Alpha"), "wood" to 9, "stone" to 23)
        openMap()
        tapFortress("Alpha")
        var lab = open(R.string.mapLaboratory, FortressLabActivity::class.java)
        assertEquals(listOf("Gathering", "Defense", "Industry", "Other"), texts(lab.findViewById(R.id.tab_layout)))
        assertEquals(listOf("Sawmill", "Level 0", "Gathers wood for the fortress.", "Build"), texts(building(lab, "Sawmill")))
        assertEquals(mapOf("Wood" to "9 / 5 green", "Stone" to "23 / 2 green"), needs(building(lab, "Sawmill")))
        assertEquals(mapOf("Sawmill" to "Level 0 / 1 red", "Wood" to "9 / 5 green", "Stone" to "23 / 5 green"), needs(building(lab, "Quarry")))

        building(lab, "Sawmill").findViewById<Button>(R.id.craftBuildButton).performClick()
        val before = lab
        lab = next(lab, FortressLabActivity::class.java)
        assertTrue(before.isFinishing)
        waitFor("the countdown") { texts(building(lab, "Sawmill")).last().matches(Regex("00:00:0[0-3]")) }
        assertEquals(View.GONE, building(lab, "Sawmill").findViewById<View>(R.id.craftBuildButton).visibility)
        val stock = json(api("GET", "/fortresses/mine/inventory").body, ObjectInventory::class.java)
        assertEquals(listOf("wood" to 4, "stone" to 21), stock.items!!.map { it.type to it.amount })

        waitFor("the build to end") { sawmill().level == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        lab = next(lab, FortressLabActivity::class.java)
        assertEquals(listOf("Sawmill", "Level 1", "Gathers wood for the fortress.", "Upgrade"), texts(building(lab, "Sawmill")))
        assertEquals(null, sawmill().endtime)
    }

    private fun sawmill() = json(api("GET", "/fortresses/mine/buildings").body, Array<ObjectBuildings>::class.java).first { it.name == "sawmill" }
}
