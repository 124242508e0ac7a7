/*
 * Builds LoginActivity, pumps the main looper about five seconds so its requests can answer, then
 * prints its title, visible texts and any showing alert with its buttons.
 */
package com.zallazo

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zallazo.api.HRAndroidAPI
import com.zallazo.user.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The start (README): opens LoginActivity, the launcher, in Robolectric against the game server
 * named by the setting zallazo.base_url, and prints what the screen shows. Run by start.sh only
 * (surefire's default includes leave it out of the test run).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun openLoginScreen() {
        // A set property wins; otherwise the compiled default stays.
        HRAndroidAPI.BASE_URL = System.getProperty("zallazo.base_url") ?: HRAndroidAPI.BASE_URL
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Fifty rounds of a 100 ms sleep then an idle give background work about 5 s, each idle
        // delivering finished results.
        for (i in 0 until 50) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        println("== ${activity.title} (server ${HRAndroidAPI.BASE_URL})")
        show(activity.window.decorView)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null && dialog.isShowing) {
            println("== Dialog: ${shadowOf(dialog).title}")
            println(shadowOf(dialog).message)
            // Only positive and negative buttons are checked; an absent or hidden one prints
            // nothing.
            for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
                dialog.getButton(which)?.takeIf { it.visibility == View.VISIBLE }?.let { println("[${it.text}]") }
            }
        }
    }

    private fun shadowOf(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog)

    private fun show(view: View) {
        // Hidden views and their children print nothing.
        if (view.visibility != View.VISIBLE) return
        // EditText must be matched before TextView, since it is one; an empty field prints its
        // hint in brackets.
        when (view) {
            is EditText -> println("[ ${view.text.ifEmpty { view.hint ?: "" }} ]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
