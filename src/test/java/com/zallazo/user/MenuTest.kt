/*
 * Tests the settings screen against the stub server: the version summary, the licence dialog,
 * resetting the tutorials, logging out, and deleting an account with and without the maintenance
 * reply. The screen is a PreferenceFragment in android.R.id.content. An entry is tapped by finding
 * its Preference by key and clicking the list position whose adapter item is that same object.
 * Session state is checked in three places: Token.token, the stored token and the server's reply
 * to the old token.
 */
package com.zallazo.user

import android.app.AlertDialog
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.ListView
import com.zallazo.R
import com.zallazo.api.Token
import com.zallazo.menu.MenuActivity
import com.zallazo.preference.MySharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MenuTest : UserScreens() {

    /**
     * Builds a new menu screen on each call.
     */
    private fun openMenu(): MenuActivity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()

    private fun MenuActivity.preference(key: Int): Preference =
        (fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment).findPreference(getString(key))

    /** Taps an entry of the settings list. */
    private fun MenuActivity.tap(key: Int) {
        val list = findViewById<ListView>(android.R.id.list)
        // first throws if no list row holds this preference, for example when the entry is not
        // shown.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == preference(key) }, 0)
    }

    /**
     * These are the ten tutorial-seen flags that the reset entry must clear.
     */
    private val tutorials = listOf(R.string.tutorial_map, R.string.tutorial_map_lock, R.string.tutorial_user,
        R.string.tutorial_fortress, R.string.tutorial_inventory, R.string.tutorial_laboratory, R.string.tutorial_votes,
        R.string.tutorial_allies, R.string.tutorial_scavenging, R.string.tutorial_radiowave)

    /** Job 21: the version and the licence show, the tutorials are reset, and log out ends the session on the server. */
    @Test
    fun settingsShowResetAndLogOut() {
        val token = signIn("erin")
        // All flags are set to true first, so that the reset has something to clear.
        for (t in tutorials) MySharedPreferences.setPreferenceBoolean(app.getString(t), true, app)
        val m = openMenu()
        assertEquals("1.0.0", m.preference(R.string.key_version).summary)
        m.tap(R.string.key_eula)
        assertEquals(m.getString(R.string.eula), dialogMessage())
        answer(AlertDialog.BUTTON_POSITIVE)

        m.tap(R.string.key_settings_reset_tutorial)
        // The key is passed as the assertion message, so a failure names the flag that was not
        // cleared.
        for (t in tutorials) assertFalse(m.getString(t), MySharedPreferences.getPreferenceBoolean(m.getString(t), app))

        m.tap(R.string.key_settings_disconnect)
        waitFor("the login screen") { m.isFinishing }
        assertEquals(listOf(LoginActivity::class.java.name), started(m))
        assertNull(Token.token)
        assertEquals("", storedToken())
        // The server must refuse the old token, not just the app forget it.
        assertEquals(401, api("GET", "/users/me/detail", token = token).code)
    }

    /** A maintenance reply to log out shows its alert over the settings, which close only from the alert. */
    @Test
    fun logOutDuringMaintenanceKeepsTheAlertUntilOk() {
        signIn("gil")
        val m = openMenu()
        // Maintenance is switched on after the menu is open, so only the log-out request meets it.
        server.maintenance = true
        m.tap(R.string.key_settings_disconnect)
        waitFor("the maintenance alert") { dialogMessage() == m.getString(R.string.maintenanceMSG) }
        assertFalse(m.isFinishing)
        answer(AlertDialog.BUTTON_POSITIVE)
        // Only OK on the alert closes the settings.
        assertTrue(m.isFinishing)
    }

    /** Delete account asks first: Cancel keeps the account, OK deletes it and opens the login screen. */
    @Test
    fun deleteAccountAfterConfirmation() {
        val token = signIn("fay")
        val m = openMenu()
        m.tap(R.string.key_delete_account)
        assertEquals(m.getString(R.string.deleteMSG), dialogMessage())
        answer(AlertDialog.BUTTON_NEGATIVE)
        // The pause gives a cancelled request time to show up on the server before the account is
        // checked.
        settle(300)
        assertEquals(200, api("GET", "/users/me/detail").code)

        m.tap(R.string.key_delete_account)
        answer(AlertDialog.BUTTON_POSITIVE)
        waitFor("the login screen") { m.isFinishing }
        assertEquals(listOf(LoginActivity::class.java.name), started(m))
        assertEquals("", storedToken())
        // Signing in with the old credentials now gets 400, and the old token gets 401.
        assertEquals(400, api("POST", "/tokens", mapOf("email" to "fay@example.com", "password" to "Secret1"), null).code)
        assertTrue(api("GET", "/users/me/detail", token = token).code == 401)
    }
}
