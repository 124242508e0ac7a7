package com.zallazo.user

import android.widget.Button
import android.widget.EditText
import com.zallazo.R
import com.zallazo.api.Token
import com.zallazo.map.MapBoxInit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RegisterTest : UserScreens() {

    /** Sign up on the login screen: the register screen opens with the email and password typed there. */
    private fun openRegister(email: String, password: String): RegisterActivity {
        grantLocation(); acceptEula()
        val login = openLogin()
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.email_sign_up_button).performClick()
        return Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    private fun RegisterActivity.field(id: Int) = findViewById<EditText>(id)

    private fun RegisterActivity.submit(username: String, retype: String) {
        field(R.id.pseudo).setText(username)
        field(R.id.retype_password).setText(retype)
        findViewById<Button>(R.id.email_sign_up_button).performClick()
    }

    private val danSignIn get() = api("POST", "/tokens", mapOf("email" to "dan@example.com", "password" to "Secret1"), null).code

    /** Job 4: the account is made with the carried-over email and password, signed in, and the map opens. */
    @Test
    fun registerSignsInAndOpensTheMap() {
        val r = openRegister("dan@example.com", "Secret1")
        assertEquals("dan@example.com", r.field(R.id.email).text.toString())
        assertEquals("Secret1", r.field(R.id.password).text.toString())
        r.submit("dan", "Secret1")
        waitFor("the map") { r.isFinishing }
        assertTrue(started(r).contains(MapBoxInit::class.java.name))
        assertEquals(Token.token, storedToken())
        assertTrue(api("GET", "/users/me/detail").body.contains("\"username\":\"dan\""))
    }

    /**
     * The form's rules, each on its own field, and nothing is sent while one fails: email with
     * "@"; username of 3 to 20 letters, digits or hyphens without "--"; password of 6 to 50 with
     * a digit, a lower and an upper case letter and no space; the retype equal.
     */
    @Test
    fun formRulesMarkTheirFieldsAndSendNothing() {
        val r = openRegister("dan.example.com", "Secret1")
        val email = r.field(R.id.email)
        val username = r.field(R.id.pseudo)
        val password = r.field(R.id.password)
        val retype = r.field(R.id.retype_password)
        r.submit("dan", "Secret1")
        assertEquals(r.getString(R.string.error_invalid_email), email.error)
        assertNull(username.error); assertNull(password.error); assertNull(retype.error)

        val badName = r.getString(R.string.error_invalid_username)
        for ((name, error) in listOf("ab" to badName, "a--b" to badName, "a b" to badName, "dan_1" to badName,
                "a".repeat(21) to badName, "a".repeat(20) to null, "-d4n-" to null)) {
            r.submit(name, "Secret1")
            assertEquals(name, error, username.error)
        }

        val badPassword = r.getString(R.string.error_invalid_password)
        for ((pass, error) in listOf("secret1" to badPassword, "SECRET1" to badPassword, "Secret" to badPassword,
                "Sec 1et" to badPassword, "Sec1" to badPassword, "Sec1" + "x".repeat(47) to badPassword,
                "Sec1" + "x".repeat(46) to null)) {
            password.setText(pass)
            r.submit("dan", pass)
            assertEquals(pass, error, password.error)
        }
        r.submit("dan", "Secret2")
        assertEquals(r.getString(R.string.error_invalid_retype_password), retype.error)
        r.submit("dan", "")
        assertEquals(r.getString(R.string.error_field_required), retype.error)

        settle(300)
        assertEquals(400, danSignIn)
    }

    /** An address or a username already in use is marked on its field; the screen stays. */
    @Test
    fun addressOrUsernameInUseIsMarked() {
        signUp("eve")
        val r = openRegister("eve@example.com", "Secret1")
        r.submit("dan", "Secret1")
        waitFor("the address mark") { r.field(R.id.email).error != null }
        assertEquals(r.getString(R.string.error_used_email), r.field(R.id.email).error)

        r.field(R.id.email).setText("dan@example.com")
        r.submit("eve", "Secret1")
        waitFor("the username mark") { r.field(R.id.pseudo).error != null }
        assertEquals(r.getString(R.string.error_used_username), r.field(R.id.pseudo).error)
        assertNull(r.field(R.id.email).error)
        assertFalse(r.isFinishing)
        assertEquals(400, danSignIn)
    }
}
