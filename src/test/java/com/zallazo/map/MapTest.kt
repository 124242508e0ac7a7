/*
 * Tests the map activity MapBoxInit against a running game server. Each test signs players up and
 * founds fortresses at small offsets from home. It settles alliances and pillages through
 * one-member polls, then builds the map and checks its markers, fortress panel, started intents,
 * dialogs and notifications. Shared app state in UserInfo, OwnerFortressInfo and Fortresses is
 * cleared before each test. Server state is set up before the map is built, because its first load
 * reads it, and later changes show only after a refresh forced by advancing the main looper ten
 * seconds.
 */
package com.zallazo.map

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import com.zallazo.GameTestBase
import com.zallazo.R
import com.zallazo.api.Token
import com.zallazo.fortress.activity.*
import com.zallazo.fortress.utils.Fortresses
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.map.utils.FortressMapInfo.Type
import com.zallazo.map.utils.Notifs
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.LoginActivity
import com.zallazo.user.PlayerInventoryActivity
import com.zallazo.user.UserInfo
import com.zallazo.utils.StringUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The map (jobs 5 to 8 and 20) and the rules they rest on. */
class MapTest : GameTestBase() {

    // ---- helpers ----

    @Before
    fun forgetLastPlayer() {
        // The app keeps these in objects, which outlive a test in the same sandbox
        UserInfo.notifs.clear()
        OwnerFortressInfo.reset()
        Fortresses.removeAll()
    }

    /**
     * Takes the first string "id" field of a JSON body. The value must be word characters only,
     * and the !! fails the test if no such field is found.
     */
    private fun id(body: String) = Regex("\"id\":\"(\\w+)\"").find(body)!!.groupValues[1]

    /** A fortress founded by [token]'s player at lat/lon; that player is left standing there. */
    private fun found(token: String, name: String, lat: Double, lon: Double = home[1]): String {
        api("PUT", "/users/me/position", mapOf("lat" to lat, "lon" to lon), token)
        return id(api("POST", "/fortresses", mapOf("name" to name), token).body)
    }

    /** The lone player of [token]'s fortress asks [question] on [target] and votes yes: done at once. */
    private fun decide(question: String, target: String, token: String = Token.token!!) {
        // The poll id from the creation answer addresses the vote. The default token is the
        // signed-in player's, and the !! throws if no one is signed in.
        val poll = id(api("POST", "/fortresses/mine/$question", mapOf("id" to target), token).body)
        api("PATCH", "/polls/$poll", mapOf("vote" to "yes"), token)
    }

    /**
     * Gives the player's detail as raw JSON. Tests search it as text for the sent position and for
     * the fortress field.
     */
    private fun me() = api("GET", "/users/me/detail").body

    /** Opens the map as the user does once signed in, and waits for the markers named. */
    private fun openMap(vararg titles: String = arrayOf("Scavenging tower")): MapBoxInit {
        val a = Robolectric.buildActivity(MapBoxInit::class.java).setup().get()
        // The map is ready only when loading is false and every named title has a marker. With the
        // default argument, the scavenging tower marker is enough. settle then lets posted UI work
        // run.
        waitFor("the markers") { !a.loading && titles.all { t -> a.map!!.markers.any { it.title == t } } }
        settle(300)
        return a
    }

    /** The next refresh of the map, 10 s on. */
    private fun refresh(a: MapBoxInit, until: () -> Boolean) {
        // Advancing the main looper ten seconds fires the map's timed refresh. Its result is not
        // visible at once, so waitFor then polls the condition.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        waitFor("the refresh", done = until)
    }

    private fun tap(a: MapBoxInit, title: String) {
        // Selecting the marker and then clicking infoButton opens that fortress's panel, as a
        // player's taps do. first throws if no marker has that title.
        a.map!!.selectMarker(a.map!!.markers.first { it.title == title })
        a.findViewById<ImageButton>(R.id.infoButton).performClick()
    }

    /** Taps the shown button with that text under [root]. */
    private fun press(root: View, text: String) {
        val found = ArrayList<View>()
        // findViewsWithText matches on substrings and ignores case, so the exact text and the
        // Button type are checked afterwards.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { it is Button && it.text == text }.performClick()
    }

    private fun press(a: MapBoxInit, text: String) = press(a.window.decorView, text)

    /**
     * Gives every text under the fortress panel in view order; the job tests compare this list
     * whole.
     */
    private fun panel(a: MapBoxInit) = texts(a.findViewById(R.id.fortressPanel))

    private fun opened(a: MapBoxInit): Intent {
        var intent: Intent? = null
        // nextStartedActivity takes one intent off the shadow's queue, so each call returns and
        // consumes the next screen started.
        waitFor("a screen") { intent = shadowOf(a).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * Lists each server poll as "question target" in the server's order. It matches only where
     * both fields are word characters and adjacent in the JSON.
     */
    private fun polls() = Regex("\"question\":\"(\\w+)\",\"targetname\":\"(\\w+)\"")
        .findAll(api("GET", "/polls").body).map { it.groupValues[1] + " " + it.groupValues[2] }.toList()

    private fun click(dialog: AlertDialog?, which: Int) {
        // Idling the main looper runs the work the button posted before the test checks its
        // effect.
        dialog!!.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun signedIn() {
        // Permission, EULA and a location fix are all in place before any map is built, since each
        // test opens one right after.
        signIn(); grantLocation(); acceptEula(); locate()
    }

    // ---- one test a job ----

    @Test
    fun job5_mapSendsThePositionAndShowsOwnAlliedOtherFortressesAndTowers_thenRefreshes() {
        // Bobville lies just north of home and Carolburg just south. The player's Alicia lies
        // farther north, and the alliance with Carolburg gives one fortress of each type.
        val bob = signUp("bob"); found(bob, "Bobville", home[0] + 0.0003)
        val carol = signUp("carol"); val carolburg = found(carol, "Carolburg", home[0] - 0.0003)
        signIn()
        found(Token.token!!, "Alicia", home[0] + 0.01)
        decide("ally", carolburg)
        // The fix is slightly north of home, so the position the map sends can be told apart from
        // the home used by the refresh below.
        grantLocation(); acceptEula(); locate(home[0] + 0.0001, home[1])

        val a = openMap("Alicia", "Carolburg", "Bobville", "Radio wave tower")
        assertTrue(me().contains("\"loc\":{\"lat\":${home[0] + 0.0001},\"lon\":${home[1]}}"))
        assertEquals(mapOf("Bobville" to Type.OTHER, "Carolburg" to Type.ALLIED, "Alicia" to Type.OWNER),
            a.fortressesMapInfo.associate { it.icon.title to it.type })
        // The two tower markers plus the three fortresses make the five markers whose icon centres
        // must each differ in colour.
        assertEquals(2, a.towersMapInfo.size)
        // Each kind its own colour
        assertEquals(5, a.map!!.markers.map { it.icon!!.bitmap.let { b -> b.getPixel(b.width / 2, b.height / 2) } }.toSet().size)

        // A fortress founded meanwhile shows at the next refresh, which sends where the player now is
        found(signUp("dave"), "Daveton", home[0])
        // Called with no arguments, locate moves the device back to home. The refresh must send
        // that position, and the detail then shows home's coordinates.
        locate()
        refresh(a) { a.map!!.markers.any { it.title == "Daveton" } }
        assertTrue(me().contains("\"loc\":{\"lat\":${home[0]},\"lon\":${home[1]}}"))
    }

    @Test
    fun job5_gpsOffAlertCancelSignsOut() {
        signedIn()
        // The GPS provider is turned off before the map is built, so the alert is already showing
        // when setup returns and no wait is needed.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val a = Robolectric.buildActivity(MapBoxInit::class.java).setup().get()
        assertEquals(app.getString(R.string.gpsNotEnabledMSG), dialogMessage())
        // The negative button signs out: it clears the token in memory, empties the stored
        // preference and starts the login screen.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertNull(Token.token)
        assertEquals("", MySharedPreferences.getPreferencesString(app.getString(R.string.preference_token), app))
        assertEquals(LoginActivity::class.java.name, opened(a).component!!.className)
    }

    @Test
    fun job5_connectionAlerts_failedAtTheFirstLoad_lostAtARefresh() {
        signedIn()
        val network = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The live network info is kept so it can be restored for the second map.
        val online = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With no active network the first load fails. The alert's positive button opens the
        // system settings and finishes this map.
        network.setActiveNetworkInfo(null)
        val first = Robolectric.buildActivity(MapBoxInit::class.java).setup().get()
        waitFor("the alert") { dialogMessage() == app.getString(R.string.mapConnectionFailedMSG) }
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(android.provider.Settings.ACTION_SETTINGS, opened(first).action)
        assertTrue(first.isFinishing)

        network.setActiveNetworkInfo(online)
        val a = openMap()
        // When the network is cut after a successful load, the failure on the next refresh gives
        // the separate suspended message.
        network.setActiveNetworkInfo(null)
        refresh(a) { dialogMessage() == app.getString(R.string.mapConnectionSuspendedMSG) }
    }

    @Test
    fun job5_tutorialsShowPageByPageOnceUntilDone() {
        signedIn()
        val a = openMap()
        val pages = ArrayList<String>()
        val frame = a.findViewById<View>(R.id.tutoFrame)
        // Each click moves the tutorial frame on one page, and the loop collects pages until the
        // frame hides. An extra, missing or repeated page therefore changes the list.
        while (frame.visibility == View.VISIBLE) {
            pages.add(texts(frame).single())
            frame.performClick()
        }
        val expected = listOf(R.string.tutorial_map_1, R.string.tutorial_map_2, R.string.tutorial_map_3,
            R.string.tutorial_map_lock_1, R.string.tutorial_user_1, R.string.tutorial_user_2)
        // The expected pages go through the same HTML conversion the frame's text shows.
        assertEquals(expected.map { StringUtils.fromHTML(app.getString(it)).toString() }, pages)
        assertEquals(View.GONE, a.findViewById<View>(R.id.blocker).visibility)
        // The flags that settings reset are now set: the next map shows none
        for (flag in listOf(R.string.tutorial_map, R.string.tutorial_map_lock, R.string.tutorial_user))
            assertTrue(MySharedPreferences.getPreferenceBoolean(app.getString(flag), app))
        // All three flags are now stored, so a second map built now must show no tutorial.
        assertEquals(View.GONE, openMap().findViewById<View>(R.id.tutoFrame).visibility)
    }

    @Test
    fun job6_createFortress_cancelSendsNothing_createMakesItTheOwn() {
        signedIn()
        val a = openMap()
        val button = a.findViewById<Button>(R.id.createFortressButton)
        press(a, "Create a fortress")
        // Cancelling must close the dialog; the later creation is the only one, so the own
        // fortress's name proves what was sent.
        latestDialog()!!.findViewById<Button>(R.id.cancelButton).performClick()
        assertNull(latestDialog())
        press(a, "Create a fortress")
        latestDialog()!!.findViewById<EditText>(R.id.fortressNameInput).setText("Alicia")
        latestDialog()!!.findViewById<Button>(R.id.createButton).performClick()
        // Once created, the fortress shows as OWNER and the create button is hidden.
        waitFor("the own marker") { a.fortressesMapInfo.any { it.icon.title == "Alicia" && it.type == Type.OWNER } }
        assertEquals(View.GONE, button.visibility)
        assertEquals("Alicia", Regex("\"name\":\"(\\w+)\"").find(api("GET", "/fortresses/mine/detail").body)!!.groupValues[1])
    }

    @Test
    fun job7_anotherFortressPanel_playersAndJoin() {
        val bob = signUp("bob"); val bobville = found(bob, "Bobville", home[0])
        signedIn()
        val a = openMap("Bobville")
        tap(a, "Bobville")
        // Another fortress's panel shows its name, Close, the player count and then Join,
        // Alliance, Pillage and Players, in that order.
        assertEquals(listOf("Bobville", "Close", "Players: 1", "Join", "Alliance", "Pillage", "Players"), panel(a))
        press(a, "Players")
        val players = opened(a)
        assertEquals(FortressPlayersActivity::class.java.name, players.component!!.className)
        // The default of true makes a missing owner extra fail; the id extra must be Bobville's.
        assertEquals(false, players.getBooleanExtra("owner", true))
        assertEquals(bobville, players.getStringExtra("id"))

        press(a, "Join")
        waitFor("the joined fortress as own") { a.fortressesMapInfo.any { it.icon.title == "Bobville" && it.type == Type.OWNER } }
        assertTrue(me().contains("\"fortress\":\"$bobville\""))
        // The users array is split on commas, so two entries means the player joined alongside
        // bob.
        assertEquals(2, Regex("\"users\":\\[(.*?)]").find(api("GET", "/fortresses/mine/detail").body)!!.groupValues[1].split(',').size)
    }

    @Test
    fun job8_ownFortressPanel_opensItsScreens_leavesAfterConfirmation() {
        signedIn()
        val alicia = found(Token.token!!, "Alicia", home[0])
        val a = openMap("Alicia")
        tap(a, "Alicia")
        waitFor("the panel") { panel(a).isNotEmpty() }
        // The own panel puts life, days and players into one text, and offers one button for each
        // screen plus Leave.
        assertEquals(listOf("Alicia", "Close", "Life: 1000 / 1000\nDays: 0\nPlayers: 1 / 5", "Players",
            "Inventory", "Laboratory", "Chat", "Votes", "Allies", "Leave"), panel(a))
        val screens = listOf("Inventory" to FortressInventoryActivity::class.java, "Laboratory" to FortressLabActivity::class.java,
            "Chat" to FortressChatActivity::class.java, "Votes" to FortressPollActivity::class.java,
            "Allies" to FortressAlliesActivity::class.java, "Players" to FortressPlayersActivity::class.java)
        for ((text, screen) in screens) {
            // Each press is limited to the panel because the map itself also has an Inventory
            // button.
            press(a.findViewById<View>(R.id.fortressPanel), text)
            val intent = opened(a)
            assertEquals(screen.name, intent.component!!.className)
            if (screen == FortressPlayersActivity::class.java) assertTrue(intent.getBooleanExtra("owner", false))
            // The defaults of false and -1 make a missing extra fail. The laboratory must be asked
            // to open on tab 0.
            if (screen == FortressLabActivity::class.java) assertEquals(0, intent.getIntExtra("tab", -1))
        }

        press(a, "Leave")
        assertEquals(app.getString(R.string.leaveFortressMSG), dialogMessage())
        // Declining the confirmation keeps the membership, so the detail still holds Alicia's id.
        // Accepting hides the panel, brings the create button back and removes the fortress field.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        settle()
        assertTrue(me().contains(alicia))
        press(a, "Leave")
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor("the create button") { a.findViewById<View>(R.id.createFortressButton).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.fortressPanel).visibility)
        assertFalse(me().contains("\"fortress\""))
    }

    @Test
    fun job20_notificationsShowEachTypeWithItsTitleAndText_newestFirst() {
        // bob and carol found next to home, so each is in range of the others for alliances and
        // pillages.
        val bob = signUp("bob"); val bobville = found(bob, "Bobville", home[0])
        val carol = signUp("carol"); val carolburg = found(carol, "Carolburg", home[0])
        signedIn()
        val alicia = found(Token.token!!, "Alicia", home[0])
        decide("ally", carolburg)         // new_alliance_poll, new_alliance
        decide("pillage", bobville)       // pillage
        decide("pillage", carolburg)      // pillage_allied
        // With bob's token, Bobville's only member votes to pillage Alicia, which gives the
        // signed-in player the pillaged notification; carol's vote gives pillaged_by_ally.
        decide("pillage", alicia, bob)    // pillaged
        decide("pillage", alicia, carol)  // pillaged_by_ally
        val a = openMap()
        press(a, "Notifications")
        val screen = Robolectric.buildActivity(Notifications::class.java, opened(a)).setup().get()
        val list = screen.findViewById<ListView>(R.id.listNotif)
        // The list is newest first, so the expected order is the reverse of the decisions above.
        assertEquals(listOf(
            listOf("Pillaged by an ally", "Your ally Carolburg pillaged your fortress."),
            listOf("Pillaged", "Your fortress has been pillaged."),
            listOf("Ally pillaged", "Your fortress pillaged its ally Carolburg."),
            listOf("Pillage", "Your fortress pillaged Bobville."),
            listOf("New alliance", "Your fortress is now allied with Carolburg."),
            listOf("New alliance vote", "A vote on an alliance with Carolburg has started.")),
            (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) })
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun alliancesAndPillagesGoToTheOwnFortressVote_anAllyIsPillagedOnlyAfterTheWarning() {
        found(signUp("bob"), "Bobville", home[0])
        val carol = signUp("carol"); val carolburg = found(carol, "Carolburg", home[0])
        signedIn()
        found(Token.token!!, "Alicia", home[0])
        val a = openMap("Bobville", "Carolburg")
        // An alliance passed while the map is open shows at the next refresh
        decide("ally", carolburg)
        // The alliance decided on the server turns Carolburg ALLIED at the next refresh without
        // reopening the map.
        refresh(a) { a.fortressesMapInfo.any { it.icon.title == "Carolburg" && it.type == Type.ALLIED } }
        tap(a, "Bobville")
        press(a, "Alliance")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.mapAllianceAsked) }
        press(a, "Pillage")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.mapPillageAsked) }
        // Alliance and Pillage on Bobville each only open a poll for the own fortress. They follow
        // the earlier ally poll on Carolburg in the server's list.
        assertEquals(listOf("ally Carolburg", "ally Bobville", "pillage Bobville"), polls())

        tap(a, "Carolburg")
        // An ally's panel offers only Pillage and Players, with no Join or Alliance.
        assertEquals(listOf("Carolburg", "Close", "Players: 1", "Pillage", "Players"), panel(a))
        press(a, "Pillage")
        assertEquals(app.getString(R.string.pillageAllyWarning), dialogMessage())
        settle()
        // While the warning is open no poll is sent, and the count stays at 3 after settling. Only
        // the positive button adds the pillage poll on Carolburg.
        assertEquals(3, polls().size)
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor("the pillage poll") { polls().size == 4 }
        assertEquals("pillage Carolburg", polls().last())
    }

    @Test
    fun inventoryKnowsTheNearestOwnOrAlliedFortressWhoseVisionHoldsThePlayer_neverAnothers() {
        found(signUp("bob"), "Bobville", home[0])                 // where the player stands
        val carol = signUp("carol"); val carolburg = found(carol, "Carolburg", home[0] + 0.0003)
        signIn()
        val alicia = found(Token.token!!, "Alicia", home[0] + 0.01)
        decide("ally", carolburg)
        grantLocation(); acceptEula(); locate()
        val a = openMap("Bobville", "Carolburg", "Alicia")
        press(a, "Inventory")
        var intent = opened(a)
        assertEquals(PlayerInventoryActivity::class.java.name, intent.component!!.className)
        // Bobville is nearest but neither own nor allied, so the nearest passed is allied
        // Carolburg. Type 0 is given away from the own fortress, and 1 at it.
        assertEquals(carolburg, intent.getStringExtra("nearest"))
        assertEquals(0, intent.getIntExtra("type", -1))

        // At the own fortress the inventory offers the deposit
        locate(home[0] + 0.01, home[1])
        // The wait checks the server's copy of the position, so the refresh has sent it before
        // Inventory is pressed.
        refresh(a) { me().contains("${home[0] + 0.01}") }
        settle()
        press(a, "Inventory")
        intent = opened(a)
        assertEquals(alicia, intent.getStringExtra("nearest"))
        assertEquals(1, intent.getIntExtra("type", -1))
    }

    @Test
    fun answersTheTasksShare_401SignsOut_503And500Alert_404ForgetsTheFortress() {
        signedIn()
        // With the token deleted, the new map's first request is refused. That starts the login
        // screen and empties the stored token.
        api("DELETE", "/tokens/${Token.token}")
        var a = Robolectric.buildActivity(MapBoxInit::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, opened(a).component!!.className)
        assertEquals("", MySharedPreferences.getPreferencesString(app.getString(R.string.preference_token), app))

        signIn("bob")
        // With the server in maintenance the map shows the maintenance alert, and its positive
        // button finishes the map. With failing set, it shows the server error alert instead.
        server.maintenance = true
        a = Robolectric.buildActivity(MapBoxInit::class.java).setup().get()
        waitFor("the maintenance alert") { dialogMessage() == app.getString(R.string.maintenanceMSG) }
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        server.maintenance = false
        server.failing = true
        Robolectric.buildActivity(MapBoxInit::class.java).setup()
        waitFor("the server error alert") { dialogMessage() == app.getString(R.string.error500MSG) }
        server.failing = false

        found(Token.token!!, "Bobville", home[0])
        a = openMap("Bobville")
        tap(a, "Bobville")
        waitFor("the panel") { panel(a).isNotEmpty() }
        // The membership is dropped behind the map's back. Pressing Chat then finds the fortress
        // gone: the panel closes, the create button returns and no screen starts.
        api("DELETE", "/users/me/fortress-membership")
        press(a.findViewById<View>(R.id.fortressPanel), "Chat")
        waitFor("the create button") { a.findViewById<View>(R.id.createFortressButton).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.fortressPanel).visibility)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun notificationTypesTheStandInNeverSendsHaveTheirTitleAndText_andEachShowsOnce() {
        signedIn()
        val carol = signUp("carol"); val carolburg = found(carol, "Carolburg", home[0])
        found(Token.token!!, "Alicia", home[0])
        val a = openMap()
        // Dates are whole seconds: one made in the second of those fetched still shows, and each once
        Thread.sleep(1000 - System.currentTimeMillis() % 1000)
        decide("ally", carolburg)
        press(a, "Notifications")
        opened(a)
        // The alliance gives two notifications and the pillage one more. After the second fetch
        // the list, newest first, holds each of the three once.
        assertEquals(2, UserInfo.notifs.size)
        decide("pillage", carolburg)
        press(a, "Notifications")
        opened(a)
        assertEquals(listOf("pillage_allied", "new_alliance", "new_alliance_poll"), UserInfo.notifs.map { it.type })

        UserInfo.notifs.clear()
        // Seeded directly, the third argument of Notifs is what the text shows: the fortress name
        // for fortress_destroyed, and 120 as the life lost for night_attack.
        UserInfo.notifs.add(Notifs("f", "fortress_destroyed", "Bobville", 1))
        UserInfo.notifs.add(Notifs("f", "night_attack", "120", 2))
        val list = Robolectric.buildActivity(Notifications::class.java).setup().get().findViewById<ListView>(R.id.listNotif)
        assertEquals(listOf(listOf("Fortress destroyed", "The fortress Bobville has been destroyed."),
            listOf("Night attack", "Your fortress was attacked during the night and lost 120 life.")),
            (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) })
    }
}
