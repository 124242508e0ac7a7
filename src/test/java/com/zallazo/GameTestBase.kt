package com.zallazo

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.preference.MySharedPreferences
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.GameServer
import stubs.server.Tower
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Shared by the tests: the game server stand-in in-process on a free port, the app pointed at it
 * by the setting zallazo.base_url (as the start does), and the waits a user's taps need, since
 * AsyncTask runs for real: its work on a background thread, its result on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GameTestBase {
    lateinit var server: GameServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Where the player stands: beside the scavenging tower; the wave tower is 100 m away. */
    val home = doubleArrayOf(46.5197, 6.6323)
    val towers = listOf(
        Tower("tower-scavenging", 46.5197, 6.6323, "scavenging"),
        Tower("tower-waves", 46.5198, 6.6323, "waves")
    )

    open fun startServer(): GameServer = GameServer.start(towers = towers, buildSeconds = 0, seed = 7)

    @Before
    fun startGameServer() {
        server = startServer()
        System.setProperty("zallazo.base_url", server.url)
        HRAndroidAPI.BASE_URL = System.getProperty("zallazo.base_url")
        Token.token = null
    }

    @After
    fun stopGameServer() = server.stop()

    // ---- the device ----

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    fun acceptEula() = MySharedPreferences.setPreferenceBoolean(app.getString(R.string.app_eula), true, app)

    /** GPS on, at lat/lon. */
    fun locate(lat: Double = home[0], lon: Double = home[1]) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = lat
        location.longitude = lon
        location.time = System.currentTimeMillis()
        shadowOf(manager).simulateLocation(location)
    }

    // ---- waiting ----

    /** Runs the main looper until [done] holds (background tasks finish meanwhile). */
    fun waitFor(what: String = "the screen", timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets the tasks under way finish and their results reach the screen. */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun dialogMessage(): String? = latestDialog()?.let { shadowOf(it).message?.toString() }

    /** Every text shown under [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    // ---- the server, as another player's app would call it ----

    class Reply(val code: Int, val body: String)

    fun api(method: String, path: String, form: Map<String, Any>? = null, token: String? = Token.token): Reply {
        val conn = URL(server.url + path).openConnection() as HttpURLConnection
        if (method == "PATCH") {
            conn.requestMethod = "POST"
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        } else conn.requestMethod = method
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (form != null) {
            conn.doOutput = true
            conn.outputStream.write(form.entries.joinToString("&") {
                it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
            }.toByteArray())
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return Reply(conn.responseCode, stream?.bufferedReader()?.readText() ?: "")
    }

    /** Registers a player and signs in; returns the token. */
    fun signUp(name: String, password: String = "Secret1"): String {
        api("POST", "/users", mapOf("username" to name, "email" to "$name@example.com", "password" to password), null)
        return api("POST", "/tokens", mapOf("email" to "$name@example.com", "password" to password), null).body.trim()
    }

    /** Signs a player up and in, as the app holds it after the login screen. */
    fun signIn(name: String = "alice"): String {
        val token = signUp(name)
        Token.token = token
        MySharedPreferences.setPreferencesString(app.getString(R.string.preference_token), token, app)
        api("PUT", "/users/me/position", mapOf("lat" to home[0], "lon" to home[1]))
        return token
    }

    /** Plays the wave tower [times] times through the server: each win puts its rewards in the inventory. */
    fun winWaves(times: Int, token: String? = Token.token) {
        repeat(times) {
            api("PATCH", "/interests/tower-waves", token = token)
            api("PATCH", "/waves", token = token)
        }
    }
}
