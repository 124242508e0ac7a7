/*
 * Plays the two tower minigames and opens the rewards screen against the stub game server, using
 * activities built with Robolectric. Each test signs in first. The scavenging and wave tests mark
 * a tower interest by PATCH, open the map, and take the screen the map starts as the game. The
 * tests then click through the UI and check the game's shared static state in ScavengingBuilder
 * and RadiowaveBuilder (slab, energy, rewards) against the server's replies. A game that has
 * ended, by leaving or by winning, shows as 404 on GET /minigame.
 */
package com.zallazo.tower

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import com.google.gson.Gson
import com.sdsmdg.harjot.crollerTest.Croller
import com.zallazo.GameTestBase
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectInventory
import com.zallazo.map.MapBoxInit
import com.zallazo.preference.MySharedPreferences
import com.zallazo.tower.radiowave.RadioWave
import com.zallazo.tower.radiowave.RadiowaveBuilder
import com.zallazo.tower.scavenging.Scavenging
import com.zallazo.tower.scavenging.ScavengingBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.GameServer

/** Jobs 16 to 19: playing at a tower, the two games and the rewards screen. */
class TowerGamesTest : GameTestBase() {

    // Seed 6: the two prizes of the first wave game are of one type, which the rewards show once, summed
    override fun startServer(): GameServer = GameServer.start(towers = towers, buildSeconds = 0, seed = 6)

    /**
     * Each call builds a new MapBoxInit after granting location, storing the licence acceptance
     * and setting a position. The first test relies on a second map opening to check that a game
     * under way is resumed.
     */
    private fun openMap(): MapBoxInit {
        grantLocation(); acceptEula(); locate()
        return Robolectric.buildActivity(MapBoxInit::class.java).setup().get()
    }

    /**
     * peekNextStartedActivity only looks at the next started screen, and nextStartedActivity then
     * takes it off the queue, so a second call sees the next start after it.
     */
    private fun started(activity: Activity): Intent? {
        waitFor("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Reads the server's inventory as a map from type to amount. If a type appears twice,
     * associate keeps the last amount.
     */
    private fun held(): Map<String, Int> =
        Gson().fromJson(api("GET", "/users/me/inventory").body, ObjectInventory::class.java).items!!.associate { it.type!! to it.amount!! }

    /**
     * Item types match the names of string resources. getIdentifier gives 0 for an unknown name,
     * and getString then throws.
     */
    private fun label(type: String) = app.getString(app.resources.getIdentifier(type, "string", app.packageName))

    /** Taps through the tutorial on screen; gives the number of pages. */
    private fun tutorial(activity: Activity): Int {
        val frame = activity.findViewById<View>(R.id.tutoFrame)
        var pages = 0
        // Each click on the frame moves to the next page. The count is the number of clicks made
        // before the frame stops being VISIBLE.
        while (frame.visibility == View.VISIBLE) { frame.performClick(); pages++ }
        return pages
    }

    @Test
    fun aTappedTowerStartsItsGameWhichResumesWhenTheMapOpens() {
        signIn()
        val map = openMap()
        // The two tower markers arrive asynchronously, so the test waits for both before selecting
        // one by its title.
        waitFor("the towers") { (map.map?.markers?.size ?: 0) >= 2 }
        map.map!!.selectMarker(map.map!!.markers.first { it.title == app.getString(R.string.mapScavengingTower) })
        map.findViewById<ImageButton>(R.id.infoButton).performClick()
        val game = started(map)!!
        assertEquals(Scavenging::class.java.name, game.component!!.className)
        // The server now lists the scavenging game as under way.
        assertTrue(api("GET", "/minigame").body.contains("\"tower-scavenging\""))

        val again = openMap()
        assertEquals(Scavenging::class.java.name, started(again)!!.component!!.className)
        // Besides restarting the game, the new map shows a dialog saying a game is under way.
        assertEquals(app.getString(R.string.mapGameUnderWayMSG), dialogMessage())

        // Leaving through the back key, confirmed, ends the game; nothing was dug up, so no rewards
        val scavenging = Robolectric.buildActivity(Scavenging::class.java, game).setup().get()
        // Back only asks for confirmation. The game ends when the positive button is pressed.
        scavenging.onBackPressed()
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the end of the game") { scavenging.isFinishing }
        // No rewards screen is started, because nothing was dug up.
        assertEquals(null, shadowOf(scavenging).nextStartedActivity)
        assertEquals(404, api("GET", "/minigame").code)
    }

    @Test
    fun scavengingDigsAndMovesSlabsWithEnergyThenEndsWithTheRewards() {
        signIn()
        api("PATCH", "/interests/tower-scavenging")
        val s = Robolectric.buildActivity(Scavenging::class.java, started(openMap())).setup().get()
        // Nine taps get through the scavenging tutorial, and finishing it stores the tutorial-seen
        // flag.
        assertEquals(9, tutorial(s))
        assertTrue(MySharedPreferences.getPreferenceBoolean(app.getString(R.string.tutorial_scavenging), app))

        val grid = s.findViewById<GridView>(R.id.grid_view)
        val energy = s.findViewById<TextView>(R.id.energyText)
        // Cells are picked from this reference. The checks after each tap read
        // ScavengingBuilder.slab again, to see the grid the server sent back.
        val slab = ScavengingBuilder.slab
        // Two clicks make one move: the first selects a cell and the second names the target.
        // Tapping the same cell twice digs. The activity sets selected back to -1 once the
        // server's grid has been applied.
        fun tap(first: Int, second: Int) {
            grid.performItemClick(null, first, 0)
            grid.performItemClick(null, second, 0)
            waitFor("the server's grid") { s.selected == -1 }
        }
        val dug = slab.indices.first { slab[it] > 0 }
        val count = slab[dug]
        tap(dug, dug)
        assertEquals(count - 1, ScavengingBuilder.slab[dug])
        // A dig costs 10 energy, from the starting 100 down to 90.
        assertEquals(app.getString(R.string.energy, 90), energy.text.toString())

        // Cells p - 4 and p + 4 are directly above and below p in the 4-wide, 24-cell grid. A slab
        // may move only onto a lower one. For example, if slab[2] = 3 and slab[6] = 1, then from =
        // 2 and to = 6, and slab[6] becomes 2. The move costs 5 energy, taking 90 to 85.
        val from = slab.indices.first { p -> listOf(p - 4, p + 4).any { it in 0..23 && slab[it] < slab[p] } }
        val to = listOf(from - 4, from + 4).first { it in 0..23 && slab[it] < slab[from] }
        val onto = slab[to]
        tap(from, to)
        assertEquals(onto + 1, ScavengingBuilder.slab[to])
        assertEquals(app.getString(R.string.energy, 85), energy.text.toString())
        assertTrue(api("GET", "/scavenging").body.startsWith("{\"energy\":85,"))

        val end = s.findViewById<View>(R.id.endGame)
        // The loop digs the first non-empty cell while a dig is still affordable. From 85 that
        // takes eight digs (75, 65, down to 5), and the end button stays hidden until then.
        while (ScavengingBuilder.energy >= 10) {
            assertEquals(View.GONE, end.visibility)
            val p = ScavengingBuilder.slab.indices.first { ScavengingBuilder.slab[it] > 0 }
            tap(p, p)
        }
        waitFor("the end button") { end.visibility == View.VISIBLE }
        end.performClick()
        waitFor("the end of the game") { s.isFinishing }
        val rewards = started(s)!!
        assertEquals("scavenging", rewards.getStringExtra("type"))
        // The server inventory must equal the rewards added up in the builder.
        assertEquals(ScavengingBuilder.rewards, held())
        assertEquals(404, api("GET", "/minigame").code)
    }

    @Test
    fun radioWavesAreWonWhenTheKnobsMatchTheTargetAndTheServerGivesTheRewards() {
        signIn()
        api("PATCH", "/interests/tower-waves")
        val target = api("GET", "/waves").body
        val w = Robolectric.buildActivity(RadioWave::class.java, started(openMap())).setup().get()
        // The wave tutorial has three pages.
        assertEquals(3, tutorial(w))
        assertTrue(MySharedPreferences.getPreferenceBoolean(app.getString(R.string.tutorial_radiowave), app))

        val end = w.findViewById<View>(R.id.endGame)
        tune(w, target)
        // The win shows as soon as the knobs are set. The rewards arrive later from the server,
        // which is why the test waits for them.
        assertEquals(View.VISIBLE, end.visibility)
        waitFor("the rewards") { RadiowaveBuilder.rewards.isNotEmpty() }
        assertEquals(RadiowaveBuilder.rewards, held())
        assertEquals(404, api("GET", "/minigame").code)

        end.performClick()
        val screen = Robolectric.buildActivity(ViewResourcesWonActivity::class.java, started(w)).setup().get()
        val shown = texts(screen.window.decorView)
        // Each held type must show both its label and its "xN" amount somewhere in the window.
        for ((type, n) in held()) assertTrue(shown.containsAll(listOf(label(type), "x$n")))
    }

    /** Turns the knobs onto the [target] waves (GET /waves). */
    private fun tune(w: RadioWave, target: String) {
        fun knob(id: Int) = w.findViewById<Croller>(id)
        // Takes the integer after "key": up to the next comma or brace and divides it by 100. For
        // example, "ya":125 gives a period of 1.25.
        fun wave(key: String) = target.substringAfter("\"$key\":").substringBefore(",").substringBefore("}").toInt() / 100.0
        // The knobs start at random: a lucky start is already won
        if (w.findViewById<View>(R.id.endGame).visibility != View.VISIBLE) {
            // Inverts amplitude = 0.3 + 0.7 * progress / 100. A target of 1.0 gives progress 100.
            // Rounding leaves the result at most half a step off, well within the win tolerance.
            knob(R.id.amplitudeA).progress = Math.round((wave("xa") - 0.3) / 0.7 * 100).toInt()
            // Inverts period = 0.5 + 1.5 * progress / 100. A target of 1.25 gives (0.75 / 1.5) *
            // 100 = 50.
            knob(R.id.periodA).progress = Math.round((wave("ya") - 0.5) / 1.5 * 100).toInt()
            knob(R.id.amplitudeB).progress = Math.round((wave("xb") - 0.3) / 0.7 * 100).toInt()
            knob(R.id.periodB).progress = Math.round((wave("yb") - 0.5) / 1.5 * 100).toInt()
        }
    }

    /** A win whose report can't reach the server shows the no-connection toast. */
    @Test
    fun aWinThatCannotBeReportedShowsTheNoConnectionToast() {
        signIn()
        api("PATCH", "/interests/tower-waves")
        val target = api("GET", "/waves").body
        val game = started(openMap())
        // The server is stopped only after the map has handed over the game intent, so the only
        // request that fails is the win report.
        server.stop()
        val w = Robolectric.buildActivity(RadioWave::class.java, game).setup().get()
        // The tutorial must be cleared before the knobs are turned; its page count is not checked
        // here.
        tutorial(w)
        tune(w, target)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.noConnection) }
        assertTrue(RadiowaveBuilder.rewards.isEmpty())
    }

    @Test
    fun theRewardsScreenListsTheRewardsInItemOrderAndCloses() {
        RadiowaveBuilder.reset()
        // The rewards are put into the builder directly, without a server. They go in as wood,
        // coal, gadolinium and must be listed as coal, gadolinium, wood.
        RadiowaveBuilder.rewards.putAll(mapOf("wood" to 2, "coal" to 3, "gadolinium" to 10))
        val screen = Robolectric.buildActivity(ViewResourcesWonActivity::class.java,
                Intent(app, ViewResourcesWonActivity::class.java).putExtra("type", "waves")).setup().get()
        assertEquals(listOf("Coal", "x3", "Gadolinium", "x10", "Wood", "x2"), texts(screen.findViewById(R.id.listItemLoot)))
        val buttons = ArrayList<View>()
        screen.window.decorView.findViewsWithText(buttons, app.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT)
        // single() fails unless exactly one view carries the close text.
        buttons.single().performClick()
        assertTrue(screen.isFinishing)
    }
}
