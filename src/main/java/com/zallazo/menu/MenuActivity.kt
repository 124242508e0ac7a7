/*
 * Shows a full-screen settings screen whose preferences log the user out, reset tutorial flags,
 * delete the account, show the installed version and display a license text. Logout and deletion
 * each run an AsyncTask that calls the server off the UI thread and records the outcome in flags
 * for server error, maintenance and lost connection. On success the task clears the in-memory and
 * stored token and opens the login screen. onPostExecute then reads those flags on the UI thread
 * to show an alert, a toast, or nothing, and decides whether to close this screen.
 */
package com.zallazo.menu

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.LoginActivity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * No layout is inflated; the settings fragment placed in onCreate is the whole visible content.
 */
class MenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both arguments are the same flag, so only the fullscreen bit is set and the other window
        // flags are left unchanged.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // This runs on every creation, including after a configuration change, so a fresh fragment
        // replaces whatever fragment the system restored into the root content view.
        fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }

    /**
     * Every click listener here returns true, which marks the click as handled so the preference
     * takes no default action of its own.
     */
    class SettingsFragment : PreferenceFragment() {
        /**
         * Holds the logout task that is running. The task's onPostExecute and onCancelled set it
         * back to null.
         */
        private var mLogoutTask: UserLogoutClass? = null
        var mDeleteAccount: UserDeleteClass? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // This must run before the findPreference calls below. A key missing from
            // R.xml.app_settings would give a null preference, and the setter call on it would
            // throw.
            addPreferencesFromResource(R.xml.app_settings)

            val disconnectPref = findPreference(getString(R.string.key_settings_disconnect))
            disconnectPref.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    //Disconnect session
                    mLogoutTask = UserLogoutClass()
                    // A new task is built on each click because an AsyncTask can execute only
                    // once. The single null fills the Void vararg, since doInBackground takes no
                    // input.
                    mLogoutTask!!.execute(null as Void?)

                    return true
                }
            })

            val keyResetTutorial = findPreference(getString(R.string.key_settings_reset_tutorial))
            keyResetTutorial.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    //Reset every tutorial flag
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_map), false, activity.applicationContext)
                    // There is no list of tutorial keys, so a new tutorial needs its own line in
                    // this block to be reset.
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_map_lock), false, activity.applicationContext)
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_user), false, activity.applicationContext)
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_fortress), false, activity.applicationContext)
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_inventory), false, activity.applicationContext)
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_laboratory), false, activity.applicationContext)
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_votes), false, activity.applicationContext)
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_allies), false, activity.applicationContext)
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_scavenging), false, activity.applicationContext)
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_radiowave), false, activity.applicationContext)

                    return true
                }
            })

            val deleteAccount = findPreference(getString(R.string.key_delete_account))
            deleteAccount.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // Deletion starts only from the OK button. Cancel just dismisses the dialog,
                    // and no task is created.
                    activity.alert(getString(R.string.deleteMSG), getString(R.string.delete)) {
                        positiveButton("OK") {
                            //Delete Account
                            mDeleteAccount = UserDeleteClass()
                            mDeleteAccount!!.execute(null as Void?)
                        }
                        negativeButton("Cancel") {
                        }
                    }.show()

                    return true
                }
            })

            val version = findPreference(getString(R.string.key_version))
            // Flags of 0 request only the basic package info. The summary is set once, when the
            // fragment is created.
            version.summary = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName

            val eula = findPreference(getString(R.string.key_eula))
            eula.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    (activity).alert(getString(R.string.eula), getString(R.string.title_eula)) {
                        positiveButton("OK") {
                        }
                    }.show()
                    return true
                }
            })
        }

        //////////////////////////////////////////////////
        // UserLogout
        inner class UserLogoutClass : AsyncTask<Void, Void, Boolean>() {
            /**
             * All three flags are written in doInBackground and read in onPostExecute, and
             * AsyncTask makes those background writes visible on the UI thread.
             */
            private var errorServer: Boolean = false
            private var maintenanceServer: Boolean = false
            /**
             * Starts true and becomes false only when no connection object is returned or an
             * IOException is thrown.
             */
            private var connected: Boolean = true

            override fun doInBackground(vararg params: Void): Boolean? {
                val responseCode: Int
                var tokenCleared: Boolean

                // May return null, which is handled below as a lost connection rather than as an
                // error.
                val myConnect = HRAndroidAPI.Tokens.logoutUser(activity.applicationContext)

                try {
                    if (myConnect != null) {
                        // Reading responseCode is what sends the request and waits for the reply,
                        // so a network failure surfaces here as an IOException.
                        responseCode = myConnect.responseCode
                        tokenCleared = false

                        when (responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                tokenCleared = true

                                //Remove Token
                                Token.token = null
                                // The token is cleared both in memory and in stored preferences,
                                // where it is written as an empty string.
                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity.applicationContext)

                                //Redirect to LoginView
                                val loginOrCreate = Intent(activity.applicationContext, LoginActivity::class.java)
                                startActivity(loginOrCreate)
                            }

                            HttpURLConnection.HTTP_INTERNAL_ERROR -> // HTTP 500 - internal server error
                                this.errorServer = true

                            HttpURLConnection.HTTP_UNAVAILABLE -> // HTTP 503 - service unavailable
                                maintenanceServer = true

                            else -> {
                                // Only the first line of the error body is read, as UTF-8. It must
                                // hold the whole ObjectError JSON on that one line; an absent or
                                // empty body gives a null resp.
                                val output = myConnect.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                                // Malformed JSON throws a JsonParseException, caught below. In
                                // that case no flag is set and the task returns false. A 401 body
                                // {"error":"unauthorized"} clears the token. Any other 401 or a
                                // 404 sets nothing, so onPostExecute only closes this screen.
                                val resp = output?.let { Gson().fromJson<ObjectError>(it) }

                                if (myConnect.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && resp?.error == "unauthorized") {
                                    tokenCleared = true

                                    //Remove Token
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity.applicationContext)

                                    //Redirect to LoginView
                                    val loginOrCreate = Intent(activity.applicationContext, LoginActivity::class.java)
                                    startActivity(loginOrCreate)

                                    activity.finish()

                                }
                            }
                        }
                        // Returns true only when the token was cleared and the login screen
                        // started, which happens on HTTP 200 or on a 401 whose error is
                        // "unauthorized". Every other path returns false.
                        return tokenCleared
                    } else {
                        // A null connection gets the same no-connection toast as an IOException.
                        connected = false
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    connected = false
                } catch (e: JsonParseException) {
                    // connected stays true here, so a parse failure shows no alert and no toast.
                    e.printStackTrace()
                } finally {
                    // The finally block runs before each return above, so the connection is
                    // released on every path.
                    myConnect?.disconnect()
                }

                return false
            }

            override fun onPostExecute(result: Boolean?) {
                mLogoutTask = null

                // One response code sets at most one of the two flags, so at most one of the two
                // alerts appears.
                if (maintenanceServer) {
                    activity.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                        positiveButton("OK") {
                            // finishAffinity closes this activity and every activity below it in
                            // the same task. The same happens when the dialog is cancelled with
                            // back or an outside touch.
                            ActivityCompat.finishAffinity(activity)
                        }
                        onCancelled {
                            ActivityCompat.finishAffinity(activity)
                        }
                    }.show()
                }

                if (errorServer) {
                    activity.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                        positiveButton("OK") {
                            ActivityCompat.finishAffinity(activity)
                        }
                        onCancelled {
                            ActivityCompat.finishAffinity(activity)
                        }
                    }.show()
                }

                if (!connected) {
                    activity.toast(getString(R.string.noConnection))
                }

                // The maintenance and 500 alerts close the screens from their own handlers, so
                // the screen closes here only when neither is shown, including after the
                // no-connection toast.
                if (!maintenanceServer && !errorServer) {
                    activity.finish()
                }
            }

            override fun onCancelled() {
                mLogoutTask = null
            }
        }

        //////////////////////////////////////////////////
        // UserDelete
        inner class UserDeleteClass : AsyncTask<Void, Void, Boolean>() {
            /**
             * These flags follow the same rules as the logout task's flags: written in
             * doInBackground and read in onPostExecute.
             */
            private var errorServer: Boolean = false
            private var maintenanceServer: Boolean = false
            private var connected: Boolean = true

            override fun doInBackground(vararg params: Void): Boolean? {
                var responseCode: Int
                var tokenCleared: Boolean

                // A null result is treated as a lost connection, the same as for logout.
                val myConnect = HRAndroidAPI.User.deleteMyself(activity.applicationContext)

                try {
                    if (myConnect != null) {
                        responseCode = myConnect.responseCode
                        tokenCleared = false

                        when (responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                tokenCleared = true

                                //Remove Token
                                Token.token = null
                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity.applicationContext)

                                //Redirect to LoginView
                                val loginOrCreate = Intent(activity.applicationContext, LoginActivity::class.java)
                                startActivity(loginOrCreate)
                            }

                            HttpURLConnection.HTTP_INTERNAL_ERROR -> // HTTP 500 - internal server error
                                this.errorServer = true

                            HttpURLConnection.HTTP_UNAVAILABLE -> // HTTP 503 - service unavailable
                                maintenanceServer = true

                            else -> {
                                // Only the first line of the error body is read, as UTF-8, so the
                                // ObjectError JSON must fit on that one line. An absent or empty
                                // body gives a null resp.
                                val output = myConnect.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                                val resp = output?.let { Gson().fromJson<ObjectError>(it) }

                                if (myConnect.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && resp?.error == "unauthorized") {
                                    tokenCleared = true

                                    //Remove Token
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity.applicationContext)

                                    //Redirect to LoginView
                                    val loginOrCreate = Intent(activity.applicationContext, LoginActivity::class.java)
                                    startActivity(loginOrCreate)

                                    activity.finish()
                                }
                            }
                        }
                        // True only after a 200, or after a 401 whose error is "unauthorized".
                        // Both paths clear the token and start the login screen.
                        return tokenCleared
                    } else {
                        connected = false
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    connected = false
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                } finally {
                    myConnect?.disconnect()
                }

                // Reached after a null connection, an IOException or a JSON parse failure.
                return false
            }

            /**
             * result is never null here, because doInBackground returns either tokenCleared or
             * false on every path.
             */
            override fun onPostExecute(result: Boolean?) {
                mLogoutTask = null

                if (maintenanceServer) {
                    activity.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                        positiveButton("OK") {
                            ActivityCompat.finishAffinity(activity)
                        }
                        onCancelled {
                            ActivityCompat.finishAffinity(activity)
                        }
                    }.show()
                }

                if (errorServer) {
                    activity.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                        positiveButton("OK") {
                            ActivityCompat.finishAffinity(activity)
                        }
                        onCancelled {
                            ActivityCompat.finishAffinity(activity)
                        }
                    }.show()
                }

                if (!connected) {
                    activity.toast(getString(R.string.noConnection))
                }

                // Unlike logout, this screen closes only on success. For example, a 503 sets
                // maintenanceServer and returns false, so only the alert appears, and its handlers
                // close the task's activities. A 404 leaves this screen open with no message.
                if (result!!) {
                    activity.finish()
                }
            }

            override fun onCancelled() {
                mLogoutTask = null
            }
        }
    }


    companion object {
        private val TAG = MenuActivity::class.java.simpleName
    }
}
