package com.zallazo.user

import android.Manifest
import android.app.AlertDialog
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zallazo.R
import com.zallazo.api.Token
import com.zallazo.map.MapBoxInit
import com.zallazo.preference.MySharedPreferences
import com.zallazo.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.GameServer

class LoginTest : UserScreens() {

    private val eula get() = MySharedPreferences.getPreferenceBoolean(app.getString(R.string.app_eula), app)

    /** Job 1: the form refuses an empty field, an address without "@" and a wrong password, then signs in. */
    @Test
    fun signInRefusesBadFormsThenOpensTheMap() {
        signUp("bob")
        grantLocation(); acceptEula()
        val a = openLogin()
        val email = a.findViewById<EditText>(R.id.email)
        val password = a.findViewById<EditText>(R.id.password)
        val signIn = a.findViewById<Button>(R.id.email_sign_in_button)
        val error = a.findViewById<TextView>(R.id.errorView)

        email.setText("bob@example.com"); signIn.performClick()
        assertEquals(a.getString(R.string.error_field_required), password.error)
        email.setText("bob.example.com"); password.setText("Secret1"); signIn.performClick()
        assertEquals(a.getString(R.string.error_invalid_email), email.error)
        email.setText("bob@example.com"); password.setText("Secret2"); signIn.performClick()
        waitFor("the refusal") { error.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.invalid_credential), error.text.toString())
        assertFalse(a.isFinishing)

        password.setText("Secret1"); signIn.performClick()
        waitFor("the map") { a.isFinishing }
        assertEquals(listOf(MapBoxInit::class.java.name), started(a))
        assertEquals(Token.token, storedToken())
        assertEquals("bob@example.com", MySharedPreferences.getPreferencesString(a.getString(R.string.preference_account), app))
        assertTrue(api("GET", "/users/me/detail").body.contains("\"username\":\"bob\""))
    }

    /** Job 2: a stored token the server accepts opens the map; a refused one is forgotten and the form comes back. */
    @Test
    fun storedTokenOpensTheMapAndARefusedOneIsForgotten() {
        grantLocation(); acceptEula()
        val token = signIn("carl")
        Token.token = null
        val a = openLogin()
        waitFor("the map") { a.isFinishing }
        assertEquals(listOf(MapBoxInit::class.java.name), started(a))
        assertEquals(token, Token.token)

        api("DELETE", "/tokens/$token", token = null)
        val b = openLogin()
        waitFor("the token to be forgotten") { storedToken().isEmpty() }
        settle(200)
        assertNull(Token.token)
        assertFalse(b.isFinishing)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.email_login_form).visibility)
        assertEquals(View.GONE, b.findViewById<View>(R.id.login_progress).visibility)
    }

    /** Job 3: a first start asks for the licence and the location, and takes the teleporter rates from the server. */
    @Test
    fun firstStartAsksLicenceAndLocationAndLoadsRates() {
        restartServer { GameServer.start(towers = towers, teleporterRates = listOf(33, 66)) }
        val a = openLogin()
        assertEquals(a.getString(R.string.eula), dialogMessage())
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        waitFor("the rates") { runCatching { Constants.teleporterRates.toList() }.getOrNull() == listOf(33, 66) }
    }

    /**
     * The versions: a newer major API version stops the app; a newer app version offers the
     * update; an older one (each part compared as a number, the first that differs decides) lets
     * the stored token sign in.
     */
    @Test
    fun versionsDecideBetweenStopUpdateAndGoOn() {
        grantLocation(); acceptEula()
        restartServer { GameServer.start(towers = towers, version = "2.0.0") }
        for (close in listOf(AlertDialog.BUTTON_POSITIVE, null)) {
            val a = openLogin()
            waitFor("the version alert") { dialogMessage() == a.getString(R.string.errorVersionMSG) }
            answer(close)
            assertTrue(a.isFinishing)
        }

        restartServer { GameServer.start(towers = towers, version = "1.4.0", android = "1.0.10") }
        val b = openLogin()
        waitFor("the update alert") { dialogMessage() == b.getString(R.string.updateVersionMSG) }
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("https", shadowOf(b).peekNextStartedActivity().data!!.scheme)
        assertEquals(listOf("android.intent.action.VIEW"), started(b))
        assertFalse(b.isFinishing)

        restartServer { GameServer.start(towers = towers, android = "0.9.9") }
        signIn("dora")
        val c = openLogin()
        waitFor("the map") { c.isFinishing }
        assertEquals(listOf(MapBoxInit::class.java.name), started(c))
    }

    /** The licence of a first start: OK stores the acceptance; Cancel or dismissing stores the refusal and closes the app. */
    @Test
    fun licenceAcceptedStaysDeclinedOrDismissedCloses() {
        grantLocation()
        val a = openLogin()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(eula)
        assertFalse(a.isFinishing)

        MySharedPreferences.setPreferenceBoolean(app.getString(R.string.app_eula), false, app)
        val b = openLogin()
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(eula)
        assertTrue(b.isFinishing)

        val c = openLogin()
        answer(null)
        assertFalse(eula)
        assertTrue(c.isFinishing)
    }

    /** A denied location permission: OK opens the app's settings, Cancel and dismissing close the app. */
    @Test
    fun deniedLocationExplainsAndOffersSettings() {
        acceptEula()
        val denied = intArrayOf(-1)
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = openLogin()
        settle()
        a.onRequestPermissionsResult(1, location, denied)
        assertEquals(a.getString(R.string.gpsNotEnabledMSG), dialogMessage())
        answer(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.zallazo", settings.data.toString())
        assertFalse(a.isFinishing)

        for (close in listOf(AlertDialog.BUTTON_NEGATIVE, null)) {
            val b = openLogin()
            settle()
            b.onRequestPermissionsResult(1, location, denied)
            answer(close)
            assertTrue(b.isFinishing)
        }
    }
}
