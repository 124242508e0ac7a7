/*
 * Tests the player inventory screen opened from the map, against a server that caps inventories at
 * 10. Items come from won wave games and are checked on both sides: the on-screen rows and fill
 * bar, and the server's player and fortress inventories. Single actions go through a row's popup
 * menu, an amount picker and a button. The "all" buttons ask for confirmation, then reload the
 * screen as a new activity and finish the old one. Reach is tested by moving the player's server
 * position 0.01 degrees of latitude away and back. Teleporting needs a workshop and a teleporter
 * built, plus the rates loaded into Constants.
 */
package com.zallazo.user

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.zallazo.GameTestBase
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectInventory
import com.zallazo.api.jsonobject.ObjectTeleporterStats
import com.zallazo.map.MapBoxInit
import com.zallazo.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Job 15: the player's inventory, opened from the map's button; its fill bar. Inventories hold 10 here. */
class PlayerInventoryTest : GameTestBase() {
    override fun startServer() = stubs.server.GameServer.start(towers = towers, buildSeconds = 0, seed = 7, inventoryMax = 10)

    /**
     * These indexes are the positions of the actions in a row's popup menu. They also index the
     * dialog's button list in act.
     */
    private val throwAction = 0
    private val depositAction = 1
    private val teleportAction = 2

    private fun items(path: String): Map<String, Int> =
        Gson().fromJson(api("GET", path).body, ObjectInventory::class.java).items!!.associate { it.type!! to it.amount!! }

    private fun label(type: String) = app.getString(app.resources.getIdentifier(type, "string", app.packageName))

    /**
     * Takes the new fortress id out of the reply text, from after "id":" up to the next quote.
     */
    private fun foundFortress(): String =
        api("POST", "/fortresses", mapOf("name" to "Keep")).body.substringAfter("\"id\":\"").substringBefore("\"")

    /** Earns items and puts them in the fortress until it can build [name]. */
    private fun build(name: String, fortress: String) {
        // Runs at most 100 rounds. Each failed build attempt wins one wave game and deposits
        // everything held, without the teleporter, to pay for the next try.
        repeat(100) {
            // return leaves build itself, since repeat is inline.
            if (api("PATCH", "/fortresses/mine/buildings/$name").code == 200) return
            winWaves(1)
            for ((type, n) in items("/users/me/inventory"))
                api("PATCH", "/users/me/inventory/$type?amount=$n", mapOf("fortress" to fortress, "use_teleporter" to false))
        }
        fail("could not build $name")
    }

    /** Opens the map at [lat] and taps its inventory button: the screen the map's task starts. */
    private fun openInventory(lat: Double = home[0]): Activity {
        // The default latitude is home, within the fortress's reach. Opening the map first is what
        // starts the inventory screen.
        grantLocation(); acceptEula(); locate(lat, home[1])
        val map = Robolectric.buildActivity(MapBoxInit::class.java).setup().get()
        // The test waits for both tower markers before tapping the inventory button.
        waitFor("the towers on the map") { (map.map?.markers?.size ?: 0) >= 2 }
        map.openPlayerInventory(map.window.decorView)
        waitFor("the inventory") { shadowOf(map).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(PlayerInventoryActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
    }

    private fun rows(inv: Activity): Map<String, String> {
        val list = inv.findViewById<ListView>(R.id.listItemPlayerInv)
        // Only rows that are laid out are read, keyed by label in list order and mapped to their
        // "xN" text.
        return (0 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.ItemName).text.toString() to it.findViewById<TextView>(R.id.ItemNumber).text.toString()
        }
    }

    /** Picks [action] in the menu of [type]'s row, [amount] in the action dialog, and its button. */
    private fun act(inv: Activity, type: String, action: Int, amount: Int) {
        val list = inv.findViewById<ListView>(R.id.listItemPlayerInv)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.ItemName).text == label(type) }.findViewById<View>(R.id.ItemMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The action must be visible in this menu before it is picked.
        assertTrue(popup.menu.getItem(action).isVisible)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(action))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog must describe the chosen item by its label.
        assertEquals(label(type), dialog.findViewById<TextView>(R.id.textDescription).text.toString())
        dialog.findViewById<NumberPicker>(R.id.numberPicker).value = amount
        // Pressing the button sends the request. Its effect is then checked by waiting on the
        // rows.
        dialog.findViewById<Button>(listOf(R.id.throwButton, R.id.deposit, R.id.teleport)[action]).performClick()
    }

    private fun size(inv: Activity) = inv.findViewById<TextView>(R.id.sizeInventory).text.toString()

    /** Confirms the all-items alert and returns the screen the inventory reloads into. */
    private fun confirmAll(inv: Activity): Activity {
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The all-items action restarts the inventory screen and finishes the old one.
        waitFor("the reload") { shadowOf(inv).peekNextStartedActivity() != null }
        assertTrue(inv.isFinishing)
        return Robolectric.buildActivity(PlayerInventoryActivity::class.java, shadowOf(inv).nextStartedActivity).setup().get()
    }

    @Test
    fun nearTheOwnFortressItemsAreThrownAndDepositedByTheAmountChosen() {
        signIn()
        foundFortress()
        winWaves(2)
        val held = items("/users/me/inventory")
        val inv = openInventory()
        // The size text is the held total over the cap of 10.
        assertEquals("${held.values.sum()} / 10", size(inv))
        // Rows are ordered by item type, not by label.
        assertEquals(held.keys.sorted().map { label(it) }, rows(inv).keys.toList())
        // The most-held type is used, so that it can lose 3 single items and still have a row.
        val (type, n) = held.maxByOrNull { it.value }!!

        act(inv, type, throwAction, 2)
        waitFor("the throw") { rows(inv)[label(type)] == "x${n - 2}" }
        assertEquals("${held.values.sum() - 2} / 10", size(inv))
        assertEquals(n - 2, items("/users/me/inventory")[type])
        // A throw removes items without putting them in the fortress.
        assertEquals(null, items("/fortresses/mine/inventory")[type])

        act(inv, type, depositAction, 1)
        waitFor("the deposit") { rows(inv)[label(type)] == "x${n - 3}" }
        // The fortress had none of this type before, so one deposit gives it exactly 1.
        assertEquals(1, items("/fortresses/mine/inventory")[type])

        // The player walks away: the fortress is out of reach
        api("PUT", "/users/me/position", mapOf("lat" to home[0] + 0.01, "lon" to home[1]))
        // The player is 0.01 degrees of latitude away, about 1.1 km. The deposit is refused and
        // the count stays at n - 3.
        act(inv, type, depositAction, 1)
        waitFor("the too-far toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.too_far_deposit) }
        assertEquals(n - 3, items("/users/me/inventory")[type])

        api("PUT", "/users/me/position", mapOf("lat" to home[0], "lon" to home[1]))
        val left = items("/users/me/inventory")
        inv.findViewById<Button>(R.id.deposit_all).performClick()
        assertEquals(app.getString(R.string.depositAllMSG), dialogMessage())
        val after = confirmAll(inv)
        assertEquals(emptyMap<String, Int>(), items("/users/me/inventory"))
        val kept = items("/fortresses/mine/inventory")
        // Every item left goes to the fortress, and the type deposited earlier ends up 1 higher.
        for ((t, m) in left) assertEquals(m + if (t == type) 1 else 0, kept[t])
        assertEquals(View.VISIBLE, after.findViewById<View>(R.id.noItems).visibility)
    }

    @Test
    fun depositAllOutOfReachSaysTooFarAndRunsOnceBackInReach() {
        signIn()
        foundFortress()
        winWaves(2)
        val inv = openInventory()
        // The player moves away after the screen is open, so only the deposit-all request meets
        // the distance check.
        api("PUT", "/users/me/position", mapOf("lat" to home[0] + 0.01, "lon" to home[1]))
        inv.findViewById<Button>(R.id.deposit_all).performClick()
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the too-far toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.too_far_deposit) }
        // Waiting here makes sure nothing further came of the refused attempt before the second
        // try.
        settle()

        api("PUT", "/users/me/position", mapOf("lat" to home[0], "lon" to home[1]))
        inv.findViewById<Button>(R.id.deposit_all).performClick()
        confirmAll(inv)
        assertEquals(emptyMap<String, Int>(), items("/users/me/inventory"))
    }

    @Test
    fun depositAllWithTheServerDownKeepsTheInventory() {
        signIn()
        foundFortress()
        winWaves(2)
        val held = items("/users/me/inventory")
        val inv = openInventory()
        server.stop()
        inv.findViewById<Button>(R.id.deposit_all).performClick()
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the no-connection toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.noConnection) }
        settle()
        // On a failed request the screen neither reloads nor finishes, and the app's copy of the
        // inventory is unchanged.
        assertNull(shadowOf(inv).peekNextStartedActivity())
        assertFalse(inv.isFinishing)
        assertEquals(held, UserInfo.inventory)
    }

    @Test
    fun withATeleporterItemsAreTeleportedFromAfarAtItsRate() {
        signIn()
        val fortress = foundFortress()
        build("workshop", fortress)
        // The workshop is built before the teleporter.
        build("teleporter", fortress)
        // As the login screen loads them
        Constants.teleporterRates = Gson().fromJson(api("GET", "/constants/teleporter-stats").body, ObjectTeleporterStats::class.java).rates!!.requireNoNulls()
        winWaves(2)
        val held = items("/users/me/inventory")
        val stored = items("/fortresses/mine/inventory")
        // The screen is opened out of reach, where teleporting is still allowed.
        val inv = openInventory(home[0] + 0.01)
        val (type, n) = held.maxByOrNull { it.value }!!

        act(inv, type, teleportAction, 2)
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the teleport") { rows(inv)[label(type)] == "x${n - 2}" }
        assertEquals(n - 2, items("/users/me/inventory")[type])
        // The rate is 50 percent and integer division rounds down: 2 items teleported gives 1
        // stored, and 3 would also give 1.
        assertEquals((stored[type] ?: 0) + 2 * 50 / 100, items("/fortresses/mine/inventory")[type] ?: 0)

        val left = items("/users/me/inventory")
        val before = items("/fortresses/mine/inventory")
        inv.findViewById<Button>(R.id.teleport_all).performClick()
        // The warning shows the rate as 50.
        assertEquals(app.getString(R.string.teleportWarningMSG, 50), dialogMessage())
        confirmAll(inv)
        assertEquals(emptyMap<String, Int>(), items("/users/me/inventory"))
        val after = items("/fortresses/mine/inventory")
        // Each type left arrives at the fortress as its count * 50 / 100, rounded down.
        for ((t, m) in left) assertEquals((before[t] ?: 0) + m * 50 / 100, after[t] ?: 0)
    }

    @Test
    fun theFillBarIsRedWhenFullOrangeFrom80PercentAndGreenBelow() {
        signIn()
        // Wave games are won until the player holds 10, the cap, using at most 10 rounds.
        repeat(10) { if (items("/users/me/inventory").values.sum() < 10) winWaves(1) }
        val inv = openInventory()
        val bar = inv.findViewById<ProgressBar>(R.id.sizeInventoryBar)
        assertEquals(10, bar.progress)
        // The bar is red when full (10 of 10). Throwing 2 leaves 8, which is 80 percent and
        // orange. Throwing 1 more leaves 7, which is green.
        assertEquals(Color.rgb(194, 27, 4), bar.progressTintList!!.defaultColor)
        act(inv, items("/users/me/inventory").maxByOrNull { it.value }!!.key, throwAction, 2)
        waitFor("the throw") { bar.progress == 8 }
        assertEquals(Color.rgb(253, 106, 2), bar.progressTintList!!.defaultColor)
        // keys.first() is whichever type the inventory lists first, and only one of it is thrown.
        act(inv, items("/users/me/inventory").keys.first(), throwAction, 1)
        waitFor("the throw") { bar.progress == 7 }
        assertEquals(Color.rgb(57, 255, 20), bar.progressTintList!!.defaultColor)
    }
}
