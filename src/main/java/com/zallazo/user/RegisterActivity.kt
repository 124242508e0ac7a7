/*
 * Collects a username, email, password and retyped password, checks them locally, registers the
 * account, then logs in with the same credentials. attemptRegister validates the fields and starts
 * UserRegisterTask. Its doInBackground sends the request off the main thread and only records
 * outcome flags, which onPostExecute turns into alerts, toasts or field errors on the main thread.
 * After a successful registration, onPostExecute chains a UserLoginTask, which stores the returned
 * token and account email in preferences and opens the map screen. The mRegisterTask reference and
 * the loading flag set by showProgress together stop attemptRegister from starting a second
 * request while one is running.
 */
package com.zallazo.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.map.MapBoxInit
import com.zallazo.preference.MySharedPreferences
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * A register screen that offers login via email/password.
 * Suit API HRAndroid
 */
class RegisterActivity : AppCompatActivity() {

    /**
     * Keep track of the register task.
     */
    private var mRegisterTask: UserRegisterTask? = null
    /**
     * Created only in UserRegisterTask.onPostExecute after a successful registration, and given
     * the same email and password that were just registered.
     */
    private var mLoginTask: UserLoginTask? = null

    // UI references.
    private var mUsernameView: EditText? = null
    private var mEmailView: EditText? = null
    private var mPasswordView: EditText? = null
    private var mRePasswordView: EditText? = null
    private var mRegisterFormView: View? = null
    private var mProgressView: View? = null
    /**
     * Shows the no-connection or invalid-credential message after a failed task, and is set to
     * GONE when a task succeeds.
     */
    private var mErrorView: TextView? = null

    /* TRUE when waiting for the previous task to register or login */
    private var loading = false

    /**
     * Requires the launching intent to carry "email" and "password" extras as Strings; a missing
     * extra fails the cast and the activity cannot start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_register)

        // Set up the login form
        val bundle = intent.extras
        // Pre-fills the email and password fields, so the user only has to add a username and
        // retype the password.
        val mail = bundle.get("email") as String
        val password = bundle.get("password") as String

        mEmailView = findViewById(R.id.email)
        mEmailView!!.setText(mail)

        mPasswordView = findViewById(R.id.password)
        mPasswordView!!.setText(password)
        mRePasswordView = findViewById(R.id.retype_password)
        // Pressing Done or Enter on the retype field hides the keyboard and submits. Returning
        // true consumes the key event; other actions return false and keep their default handling.
        mRePasswordView!!.setOnEditorActionListener { textView, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {

                val imm = textView.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(textView.windowToken, 0)

                attemptRegister()
                true
            } else {
                false
            }
        }


        mUsernameView = findViewById(R.id.pseudo)
        mErrorView = findViewById(R.id.errorView)

        val mSignUpButton = findViewById<View>(R.id.email_sign_up_button) as Button
        mSignUpButton.setOnClickListener { attemptRegister() }

        mRegisterFormView = findViewById(R.id.email_register_form)
        mProgressView = findViewById(R.id.register_progress)
    }

    /**
     * Returns at once while a register task exists. The checks run from the retype field up to the
     * email field, and each failure overwrites focusView. So with a bad password and a bad email,
     * both fields show errors but focus lands on the email field.
     */
    private fun attemptRegister() {
        if (mRegisterTask != null) {
            return
        }

        // Reset errors.
        mEmailView!!.error = null
        mPasswordView!!.error = null
        mRePasswordView!!.error = null
        mUsernameView!!.error = null

        // Store values at the time of the register attempt.
        val email = mEmailView!!.text.toString()
        val password = mPasswordView!!.text.toString()
        val rePassword = mRePasswordView!!.text.toString()
        val username = mUsernameView!!.text.toString()

        // cancel becomes true if any field fails, so one bad field blocks the request even when
        // the others pass.
        var cancel = false
        var focusView: View? = null

        // Check that the retyped password is present and matches the password.
        if (TextUtils.isEmpty(rePassword)) {
            mRePasswordView!!.error = getString(R.string.error_field_required)
            focusView = mRePasswordView
            cancel = true
        } else if(rePassword!=password) {
            mRePasswordView!!.error = getString(R.string.error_invalid_retype_password)
            focusView = mRePasswordView
            cancel = true
        }

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mPasswordView!!.error = getString(R.string.error_field_required)
            focusView = mPasswordView
            cancel = true
        } else if (!isPasswordValid(password)) {
            mPasswordView!!.error = getString(R.string.error_invalid_password)
            focusView = mPasswordView
            cancel = true
        }

        // Check for a valid username, if the user entered one.
        if (TextUtils.isEmpty(username)) {
            mUsernameView!!.error = getString(R.string.error_field_required)
            focusView = mUsernameView
            cancel = true
        } else if (!isUsernameValid(username)) {
            mUsernameView!!.error = getString(R.string.error_invalid_username)
            focusView = mUsernameView
            cancel = true
        }

        // Check for a valid email address, if the user entered one.
        if (TextUtils.isEmpty(email)) {
            mEmailView!!.error = getString(R.string.error_field_required)
            focusView = mEmailView
            cancel = true
        } else if (!isEmailValid(email)) {
            mEmailView!!.error = getString(R.string.error_invalid_email)
            focusView = mEmailView
            cancel = true
        }

        // loading stays true from a successful registration until the login task ends, so pressing
        // sign-up in that window starts no new request, even though mRegisterTask is null again.
        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView!!.requestFocus()
        } else if (!loading) {
            // Show a progress spinner, and kick off a background task to
            // perform the user register attempt.
            showProgress(true)
            mRegisterTask = UserRegisterTask(email, password, username)
            mRegisterTask!!.execute(null as Void?)
        }
    }

    private fun isEmailValid(email: String): Boolean {
        // Only looks for an '@', so "a@" passes and the server is left to reject malformed
        // addresses.
        return email.contains("@")
    }

    /**
     * Accepts 3 to 20 characters from letters, digits and '-', with no "--". For example, "ab-c"
     * passes, "a--b" fails on the double hyphen, and "ab" fails on length; a space already fails
     * the character pattern.
     */
    private fun isUsernameValid(username: String): Boolean {
        // do not allow any - - or space at the beginning at ending with only letter number and -
        return !(username.startsWith(" ") || username.endsWith(" ") || username.contains("--") || username.contains("  "))
                && username.length in 3..20
                && username.matches("[a-zA-Z0-9-]+".toRegex())
    }
    private fun isPasswordValid(password: String): Boolean {
        // Needs at least one digit, one lowercase and one uppercase letter, no whitespace, and 6
        // to 50 characters in total. "Abc123" passes; "abc123" fails for lack of an uppercase
        // letter.
        return password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{6,50}$".toRegex())
    }

    /**
     * Shows or hides the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {
        // Set before any animation starts, so attemptRegister sees the new state on its next call.
        loading = show
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is applied at once and applied again with the same value when the alpha
        // animation ends. The alpha goes to 1 when showing and to 0 when hiding.
        mProgressView!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
        mProgressView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mProgressView!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
            }
        })
    }


    /**
     * Represents an asynchronous registration task used to register
     * the user.
     */
    inner class UserRegisterTask(private val mEmail: String, private val mPassword: String, private val mUsername: String) : AsyncTask<Void, Void, Boolean>() {

        /**
         * connected starts true and becomes false only when the call yields no connection or
         * throws an IOException. The other flags start false and are set only by matching server
         * responses.
         */
        private var connected = true
        private var errorServer = false
        private var maintenanceServer = false
        private var errorEmailUsed = false
        private var errorPseudoUsed = false

        /**
         * Runs off the main thread and only sets fields. All view updates wait for onPostExecute,
         * which reads these fields.
         */
        override fun doInBackground(vararg params: Void): Boolean? {

            var success = false
            // A null connection from putUser is treated the same as a network failure.
            val con = HRAndroidAPI.User.putUser(applicationContext, mUsername, mEmail, mPassword)
            try {
                if (con != null) {
                    val resp = con.responseCode
                    // HTTP 200 marks success, and LoginActivity is started from here. The
                    // automatic login still follows in onPostExecute.
                    if (resp == HttpURLConnection.HTTP_OK) {
                        success = true
                        Log.i(TAG, "Account Created")

                        // Retourner sur la page de Login
                        val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                        startActivity(intent)
                    } else {
                        // 500 sets errorServer and 503 sets maintenanceServer. Any other status
                        // reads just the first line of the error body as JSON and maps the codes
                        // "address_in_use" and "username_in_use" to field flags.
                        when (resp) {
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                            HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                            else -> {
                                //Lecture des données retourner par le webservice
                                // TODO si multiple ligne ajouter le while
                                val str = con.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                                val gson = Gson()
                                // A null error stream or an unrecognised code leaves every flag
                                // false, so the user sees only the hidden progress and no message.
                                val objectError = str?.let { gson.fromJson<ObjectError>(it) }
                                Log.i(TAG, objectError?.error + " : " + objectError?.desc)
                                if (objectError?.error == "address_in_use") errorEmailUsed = true
                                if (objectError?.error == "username_in_use") errorPseudoUsed = true
                            }
                        }
                    }
                } else
                    connected = false
            } catch (e: IOException) {
                // An IOException counts as no connection, so the no-connection message is shown.
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                // A malformed error body is only logged, and connected stays true.
                e.printStackTrace()
            } finally {
                // Runs on every path, including after either caught exception.
                con?.disconnect()
            }

            return success
        }

        /**
         * Clearing mRegisterTask first lets attemptRegister run again once loading is false. The
         * 503 and 500 alerts close the whole task stack through finishAffinity, whether the user
         * presses OK or dismisses the dialog.
         */
        override fun onPostExecute(success: Boolean?) {
            mRegisterTask = null

            //Pour l'alerte de maintenance
            if (maintenanceServer) {
                this@RegisterActivity.alert(getString(R.string.maintenanceMSG),getString(R.string.maintenance)){
                    positiveButton("OK"){
                        finishAffinity()
                    }
                    onCancelled {
                        finishAffinity()
                    }
                }.show()
            }

            //Pour l'alerte du code 500
            if (errorServer) {
                this@RegisterActivity.alert(getString(R.string.error500MSG),getString(R.string.error500)){
                    positiveButton("OK"){
                        finishAffinity()
                    }
                    onCancelled {
                        finishAffinity()
                    }
                }.show()
            }

            // A failed connection shows this toast and, below, the message in mErrorView.
            if (!connected) {
                toast(getString(R.string.noConnection))
            }

            // The server's "in use" answers become field errors, so the user can fix the email or
            // username and submit again.
            if (errorEmailUsed) {
                mEmailView!!.error = getString(R.string.error_used_email)
            }

            if (errorPseudoUsed) {
                mUsernameView!!.error = getString(R.string.error_used_username)
            }

            // On success the progress stays visible, because showProgress(false) is not called
            // until the login task finishes. On failure it is hidden here.
            if (success!!) {
                mLoginTask = UserLoginTask(mEmail, mPassword)
                mLoginTask!!.execute(null as Void?)
                mErrorView!!.visibility = View.GONE
            } else {
                showProgress(false)
                if (!connected) {
                    mErrorView!!.text = getString(R.string.no_connection)
                    mErrorView!!.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Mirrors the cleanup in onPostExecute, so a cancelled task does not block later attempts
         * or leave the spinner visible.
         */
        override fun onCancelled() {
            mRegisterTask = null
            showProgress(false)
        }
    }

    /**
     * Logs in with the credentials just registered and reports the result through the same kinds
     * of flags as the register task.
     */
    inner class UserLoginTask(private val mEmail: String, private val mPassword: String) : AsyncTask<Void, Void, Boolean>() {

        private var connected = true
        private var errorServer = false
        private var maintenanceServer = false

        /**
         * Like the register task, this runs off the main thread and records results for
         * onPostExecute; a null connection or an IOException marks the user as offline.
         */
        override fun doInBackground(vararg params: Void): Boolean? {
            var success = false
            val con = HRAndroidAPI.Tokens.loginUser(applicationContext, mEmail, mPassword)
            try {
                if (con != null) {
                    Log.d(TAG, "resp code: " + con.responseCode)
                    val resp = con.responseCode
                    // On 200, the first line of the response body is taken as the token. It is
                    // kept in Token.token and saved in preferences together with the account email
                    // before the map opens.
                    if (resp == HttpURLConnection.HTTP_OK) {
                        success = true
                        //Permet de récupérer la data de type stream (return webService) puis de la lire
                        val myReader = BufferedReader(InputStreamReader(con.inputStream, "UTF-8"))
                        val str = myReader.readLine()!!

                        Log.i(TAG, "Token received")
                        Token.token = str

                        //SAVE TOKEN IN PREF
                        MySharedPreferences.setPreferencesString(getString(R.string.preference_token), Token.token!!, applicationContext)

                        MySharedPreferences.setPreferencesString(getString(R.string.preference_account), mEmail, applicationContext)
                        OwnerFortressInfo.reset()

                        // Ouvrir la carte
                        // The login screens beneath are cleared, so back does not return to them.
                        val intent = Intent(this@RegisterActivity, MapBoxInit::class.java)
                        // Together these two flags make the map activity the root of a fresh task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    } else {
                        // Apart from 500 and 503, an error body is only logged and sets no flag.
                        // The result is success false with connected true, which onPostExecute
                        // reports as invalid credentials.
                        when (resp) {
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                            HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                            else -> {
                                //Lecture des données retourner par le webservice
                                // TODO si multiple ligne ajouter le while
                                val str = con.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                                Log.i(TAG, "received data: " + str)
                                val gson = Gson()
                                val errorObject = str?.let { gson.fromJson<ObjectError>(it) }
                                Log.i(TAG, "ERROR: " + errorObject?.desc + " : " + errorObject?.error)
                            }
                        }
                    }
                } else {
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                con?.disconnect()
            }

            return success
        }

        /**
         * Shows the same maintenance, server-error and offline feedback as the register task.
         */
        override fun onPostExecute(success: Boolean?) {
            mRegisterTask = null

            //Pour l'alerte de maintenance
            if (maintenanceServer) {
                this@RegisterActivity.alert(getString(R.string.maintenanceMSG),getString(R.string.maintenance)){
                    positiveButton("OK"){
                        finishAffinity()
                    }
                    onCancelled {
                        finishAffinity()
                    }
                }.show()
            }

            //Pour l'alerte du code 500
            if (errorServer) {
                this@RegisterActivity.alert(getString(R.string.error500MSG),getString(R.string.error500)){
                    positiveButton("OK"){
                        finishAffinity()
                    }
                    onCancelled {
                        finishAffinity()
                    }
                }.show()
            }

            if (!connected) {
                toast(getString(R.string.noConnection))
            }

            // On success this activity finishes behind the map screen. On failure, any server
            // reply, such as a 401, leaves connected true and shows invalid_credential, while a
            // missing connection shows no_connection.
            if (success!!) {
                mErrorView!!.visibility = View.GONE
                finish()
            } else {
                if (connected) {
                    mErrorView!!.text = getString(R.string.invalid_credential)
                } else {
                    mErrorView!!.text = getString(R.string.no_connection)
                }
                mErrorView!!.visibility = View.VISIBLE
            }
            // Runs on both branches; this is what clears the loading state left on by a successful
            // registration.
            showProgress(false)
        }

        /**
         * Same cleanup as onPostExecute, so the spinner and the loading state are reset when the
         * task is cancelled.
         */
        override fun onCancelled() {
            mRegisterTask = null
            showProgress(false)
        }
    }

    companion object {
        /**
         * Tag for every log call in the two tasks.
         */
        private val TAG = RegisterActivity::class.java.simpleName
    }
}
