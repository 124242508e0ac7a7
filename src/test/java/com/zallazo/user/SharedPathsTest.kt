/*
 * Drives the login screen and HRAndroidAPI against the stub game server and checks what the app
 * does with error answers and how it builds its requests. The two alert tests flip a server flag
 * (maintenance or failing) so later answers change, then use answer from UserScreens to close the
 * alerts and read isFinishing. The request test calls HRAndroidAPI directly in the order the
 * server needs: register, sign in for a token, then the calls that need it.
 */
package com.zallazo.user

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import com.google.gson.JsonParser
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection

/** The start checks' and the sign-in's 503 and 500 answers, and the requests HRAndroidAPI makes (the map's shared 401 and 404 are in MapTest). */
class SharedPathsTest : UserScreens() {

    /**
     * HttpURLConnection's inputStream throws for codes of 400 and up, so error answers are read
     * from errorStream instead.
     */
    private fun HttpURLConnection.body() = (if (responseCode < 400) inputStream else errorStream).bufferedReader().readText()

    /** 503 at the start: the version and the rates checks each show the maintenance alert; OK or cancel closes the app. */
    @Test
    fun maintenanceAtStartClosesTheApp() {
        acceptEula()
        // Set before the screen opens so both start checks get the 503.
        server.maintenance = true
        val a = openLogin()
        waitFor("the alerts") { ShadowAlertDialog.getShownDialogs().count { it.isShowing } == 2 }
        assertEquals(a.getString(R.string.maintenanceMSG), dialogMessage())
        // The later dialog is on top; each is answered separately to show that either one closes
        // the app.
        val (first, second) = ShadowAlertDialog.getShownDialogs().map { it as AlertDialog }
        assertEquals(a.getString(R.string.maintenanceMSG), shadowOf(first).message)
        answer(AlertDialog.BUTTON_POSITIVE, second)
        assertTrue(a.isFinishing)
        // Clears the flag so the second check proves the cancel closes the app on its own.
        shadowOf(a).resetIsFinishing()
        answer(null, first)
        assertTrue(a.isFinishing)
    }

    /** 500 on sign in: the server-error alert; dismissing it closes the app. */
    @Test
    fun serverErrorOnSignInClosesTheApp() {
        signUp("gil")
        grantLocation(); acceptEula()
        val a = openLogin()
        // Lets the start checks finish against the working server; failing them too would show
        // extra alerts before the sign-in.
        settle()
        server.failing = true
        a.findViewById<EditText>(R.id.email).setText("gil@example.com")
        a.findViewById<EditText>(R.id.password).setText("Secret1")
        a.findViewById<Button>(R.id.email_sign_in_button).performClick()
        waitFor("the alert") { dialogMessage() == a.getString(R.string.error500MSG) }
        answer(null)
        assertTrue(a.isFinishing)
        assertNull(Token.token)
    }

    /** The app's requests: form bodies and queries encoded, the token sent, PATCH through the override. */
    @Test
    fun requestsEncodeFormsAndQueriesAndCarryTheToken() {
        // Holds '&', '=', a space, '+', '%' and a non-ASCII letter, each of which breaks a form
        // body that is not encoded.
        val password = "Pa&ss=w0rd +%é"
        assertEquals(200, HRAndroidAPI.User.putUser(app, "jo-1", "jo+1@example.com", password)!!.responseCode)
        // The token is the sign-in answer's body, trimmed.
        Token.token = HRAndroidAPI.Tokens.loginUser(app, "jo+1@example.com", password)!!.body().trim()
        assertTrue(HRAndroidAPI.User.getMyselfDetail(app)!!.body().contains("\"email\":\"jo+1@example.com\""))

        assertEquals(200, HRAndroidAPI.User.updatePosition(app, home[0], home[1])!!.responseCode)
        val fortress = JsonParser.parseString(HRAndroidAPI.Fortress.putFortress(app, "Jo's & Co = 1")!!.body()).asJsonObject
        assertEquals("Jo's & Co = 1", fortress["name"].asString)
        assertEquals(200, HRAndroidAPI.Interest.patchInterest(app, "tower-waves")!!.responseCode)
        assertEquals(200, HRAndroidAPI.Radiowave.patchRadiowave(app)!!.responseCode)
        val item = JsonParser.parseString(HRAndroidAPI.User.getMyInventory(app)!!.body()).asJsonObject["items"].asJsonArray[0].asJsonObject
        val type = item["type"].asString

        assertEquals(200, HRAndroidAPI.User.depositItem(app, type, 1, fortress["id"].asString, false)!!.responseCode)
        assertTrue(api("GET", "/fortresses/mine/inventory").body.contains("{\"type\":\"$type\",\"amount\":1}"))
        // With an amount of 3, one is deposited and the other 2 deleted, so the type leaves the
        // inventory.
        if (item["amount"].asInt > 1) {
            assertEquals(200, HRAndroidAPI.User.deleteItemInventory(app, type, item["amount"].asInt - 1)!!.responseCode)
        }
        assertTrue(!api("GET", "/users/me/inventory").body.contains("\"$type\""))
        assertEquals("[]", HRAndroidAPI.User.getNotifications(app, Long.MAX_VALUE)!!.body())

        // A token the server never issued must get 401.
        Token.token = "x"
        assertEquals(401, HRAndroidAPI.User.getMyselfDetail(app)!!.responseCode)
    }
}
