package com.zallazo.fortress

import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectBuildings
import com.zallazo.api.jsonobject.ObjectInventory
import com.zallazo.fortress.activity.FortressLabActivity
import com.zallazo.fortress.activity.lab.FragmentLabDefense
import com.zallazo.fortress.activity.lab.FragmentLabGathering
import com.zallazo.fortress.activity.lab.FragmentLabIndustry
import com.zallazo.fortress.activity.lab.FragmentLabOther
import com.zallazo.user.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    /** A token the server refuses while the lab is open ends at the login screen: no task of a tab goes on to reload the lab over it. */
    @Test
    fun aRefusedTokenEndsAtTheLoginScreen() {
        val token = signIn()
        stock(found("Alpha"), "wood" to 9, "stone" to 23)
        openMap()
        tapFortress("Alpha")
        val lab = openLab().get()
        api("DELETE", "/tokens/$token")
        for (i in 0..3) {
            for (task in tasks(tab(lab, i))) {
                task.execute()
                val screens = ArrayList<String>()
                waitFor("the login screen") { screens += started(lab); screens.isNotEmpty() }
                settle()
                assertEquals(listOf(LoginActivity::class.java.name), screens + started(lab))
            }
        }
    }

    /** Leaving the lab while a build's refresh is under way: its answer reaches no screen and reloads nothing. */
    @Test
    fun leavingTheLabWhileItReloads() {
        signIn()
        stock(found("Alpha"), "wood" to 9, "stone" to 23, "coal" to 14)
        openMap()
        tapFortress("Alpha")
        for ((i, name) in listOf(1 to "Wall", 2 to "Workshop")) {
            val lab = openLab()
            tab(lab.get(), i)
            building(lab.get(), name).findViewById<Button>(R.id.craftBuildButton).performClick()
            deliver() // the build's answer starts the inventory request
            deliver() // the inventory's answer starts the buildings request
            lab.pause().stop().destroy()
            settle()
            assertNull(shadowOf(lab.get()).nextStartedActivity)
            // a row still building would count down in the next lab
            waitFor("the build to end") { built(name.lowercase()).endtime == null }
        }
    }

    /** Opens the laboratory from the fortress panel; its controller lets a test leave it. */
    private fun openLab(): ActivityController<FortressLabActivity> {
        tap(map.findViewById(R.id.fortressPanel), R.string.mapLaboratory)
        var intent: Intent? = null
        waitFor("the laboratory") { intent = shadowOf(map).nextStartedActivity; intent != null }
        return Robolectric.buildActivity(FortressLabActivity::class.java, intent).setup()
    }

    /** Selects the tab [i] and gives its fragment. */
    private fun tab(lab: FortressLabActivity, i: Int): Fragment {
        lab.findViewById<TabLayout>(R.id.tab_layout).getTabAt(i)!!.select()
        settle(100)
        val screen = listOf(FragmentLabGathering::class.java, FragmentLabDefense::class.java, FragmentLabIndustry::class.java, FragmentLabOther::class.java)[i]
        return lab.supportFragmentManager.fragments.first { screen.isInstance(it) }
    }

    /** A tab's three tasks: build, reload the inventory, reload the buildings. */
    private fun tasks(tab: Fragment): List<AsyncTask<Void, Void, Boolean>> = when (tab) {
        is FragmentLabGathering -> listOf(tab.BuildClass("sawmill"), tab.FortressGetInvClass(), tab.FortressGetBuildingClass())
        is FragmentLabDefense -> listOf(tab.BuildClass("wall"), tab.FortressGetInvClass(), tab.FortressGetBuildingClass())
        is FragmentLabIndustry -> listOf(tab.BuildClass("workshop"), tab.FortressGetInvClass(), tab.FortressGetBuildingClass())
        else -> (tab as FragmentLabOther).let { listOf(it.BuildClass("repair"), it.FortressGetInvClass(), it.FortressGetBuildingClass()) }
    }

    /** The screens [from] started since last asked. */
    private fun started(from: FortressLabActivity): List<String> =
        generateSequence { shadowOf(from).nextStartedActivity }.map { it.component!!.className }.toList()

    /** Waits for the running task's answer on the main looper and delivers it alone. */
    private fun deliver() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 8000
        while (looper.isIdle) { assertTrue("no answer", System.currentTimeMillis() < end); Thread.sleep(5) }
        looper.runOneTask()
    }

    private fun sawmill() = built("sawmill")

    private fun built(name: String) = json(api("GET", "/fortresses/mine/buildings").body, Array<ObjectBuildings>::class.java).first { it.name == name }
}
