package com.zallazo.user

import android.app.Activity
import android.app.AlertDialog
import com.zallazo.GameTestBase
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.preference.MySharedPreferences
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.GameServer

/** What the sign-in, register and settings tests share: the login screen as the launcher opens it. */
abstract class UserScreens : GameTestBase() {

    fun openLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** The class names (or actions) of the activities [activity] started. */
    fun started(activity: Activity): List<String> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className ?: it.action!! }.toList()

    fun storedToken(): String = MySharedPreferences.getPreferencesString(app.getString(R.string.preference_token), app)

    /** Presses a button of the dialog (the one on top), or cancels it (back) when [which] is null. */
    fun answer(which: Int?, dialog: AlertDialog = latestDialog()!!) {
        if (which == null) dialog.cancel() else dialog.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Replaces the game server with one of other settings. */
    fun restartServer(start: () -> GameServer) {
        server.stop()
        server = start()
        HRAndroidAPI.BASE_URL = server.url
    }
}
