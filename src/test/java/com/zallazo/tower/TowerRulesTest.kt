package com.zallazo.tower

import android.widget.GridView
import com.google.gson.Gson
import com.sdsmdg.harjot.crollerTest.Croller
import com.zallazo.GameTestBase
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectRadiowave
import com.zallazo.api.jsonobject.ObjectScavenging
import com.zallazo.tower.radiowave.RadioWave
import com.zallazo.tower.radiowave.RadiowaveBuilder
import com.zallazo.tower.scavenging.Scavenging
import com.zallazo.tower.scavenging.ScavengingBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The rules the tower games rest on: reading a scavenging grid, the moves it allows, the waves' tolerance. */
class TowerRulesTest : GameTestBase() {

    private fun scavenging(json: String) = Gson().fromJson(json, ObjectScavenging::class.java)

    @Test
    fun aGridIsReadByColumnsARejectedOneChangesNothingAndRewardsAddUp() {
        ScavengingBuilder.reset()
        assertTrue(ScavengingBuilder.parse(scavenging(
                """{"grid":{"energy":80,"grid":[[3,{"type":"coal","amount":5}],[1,2]]},"reward":{"type":"coal","amount":5}}""")))
        // Column c, row r is cell r * 4 + c
        assertEquals(listOf(3, 1, 0, 0, 0, 2), ScavengingBuilder.slab.take(6))
        assertEquals("coal", ScavengingBuilder.item[4])
        assertEquals(5, ScavengingBuilder.number[4])
        assertEquals(80, ScavengingBuilder.energy)
        assertTrue(ScavengingBuilder.parse(scavenging("""{"grid":{"energy":70,"grid":[[3,1]]},"reward":{"type":"coal","amount":3}}""")))
        assertTrue(ScavengingBuilder.parse(scavenging("""{"grid":{"energy":60,"grid":[[3,1]]},"reward":{"type":"wood","amount":2}}""")))
        assertEquals(mapOf("coal" to 8, "wood" to 2), ScavengingBuilder.rewards)

        // A tile that is no whole number rejects the grid, though tiles before it were good
        val slab = ScavengingBuilder.slab.toList()
        assertFalse(ScavengingBuilder.parse(scavenging("""{"grid":{"energy":10,"grid":[[2,2],[2,1.5]]},"reward":{"type":"coal","amount":9}}""")))
        assertEquals(slab, ScavengingBuilder.slab.toList())
        assertEquals(60, ScavengingBuilder.energy)
        assertEquals(mapOf("coal" to 8, "wood" to 2), ScavengingBuilder.rewards)
    }

    @Test
    fun aSlabMovesOnlyOntoALowerNeighbourInTheSameRowOrColumn() {
        signIn()
        api("PATCH", "/interests/tower-scavenging")
        // As the map's task opens the game
        ScavengingBuilder.reset()
        ScavengingBuilder.parseGrid(Gson().fromJson(api("GET", "/scavenging").body, ObjectScavenging.GridScavenging::class.java))
        val s = Robolectric.buildActivity(Scavenging::class.java).setup().get()
        val grid = s.findViewById<GridView>(R.id.grid_view)
        val slab = ScavengingBuilder.slab
        // A refused tap clears the selection at once, with no request to the server
        fun refused(from: Int, to: Int) {
            grid.performItemClick(null, from, 0)
            assertEquals(from, s.selected)
            grid.performItemClick(null, to, 0)
            assertEquals(-1, s.selected)
        }
        // The last cell of a row and the first of the next are no neighbours, even when lower
        val edge = (4..23 step 4).first { slab[it - 1] != slab[it] }
        if (slab[edge] > slab[edge - 1]) refused(edge, edge - 1) else refused(edge - 1, edge)
        // A neighbour as high or higher
        val low = (0..19).first { slab[it] > 0 && slab[it + 4] >= slab[it] }
        refused(low, low + 4)
        assertEquals(100, ScavengingBuilder.energy)
        assertTrue(api("GET", "/scavenging").body.startsWith("{\"energy\":100,"))
    }

    /** A game whose targets put every knob at 100; the knob [id] is turned to [out], then [into]. */
    private fun tune(id: Int, out: Int, into: Int) {
        api("PATCH", "/interests/tower-waves")
        RadiowaveBuilder.reset()
        RadiowaveBuilder.parse(Gson().fromJson("""{"xa":100,"ya":200,"xb":100,"yb":200}""", ObjectRadiowave.ParamRadiowave::class.java))
        val w = Robolectric.buildActivity(RadioWave::class.java).setup().get()
        w.findViewById<Croller>(id).progress = out
        for (k in listOf(R.id.periodA, R.id.amplitudeA, R.id.periodB, R.id.amplitudeB).minus(id)) w.findViewById<Croller>(k).progress = 100
        assertFalse(RadiowaveBuilder.win)
        w.findViewById<Croller>(id).progress = into
        assertTrue(RadiowaveBuilder.win)
        waitFor("the rewards") { api("GET", "/minigame").code == 404 }
    }

    @Test
    fun theWavesAreWonWithin015OfEveryTarget() {
        signIn()
        // Period 0.5 + 1.5 * progress / 100: 1.835 is 0.165 off 2.0, 1.865 is 0.135 off
        tune(R.id.periodA, 89, 91)
        // Amplitude 0.3 + 0.7 * progress / 100: 0.846 is 0.154 off 1.0, 0.853 is 0.147 off
        tune(R.id.amplitudeB, 78, 79)
    }
}
