/*
 * Runs the login screen: it checks the server, restores a saved session when it can, and otherwise
 * signs the user in from the form, opening MapBoxInit once the user is authenticated. On creation
 * it fetches teleporter rates into Constants and runs a version check. Only a passing version
 * check, with the EULA flag already set, leads to tryLastToken, which runs CheckTokenClass if
 * location permission is granted and a token is stored. A manual login goes from the form through
 * attemptLogin to UserLoginTask, which saves the returned token and the account email in
 * preferences. Each task records connection, 500 and 503 outcomes in its own flags during
 * doInBackground and reports them as alerts or toasts in onPostExecute on the main thread.
 */
package com.zallazo.user

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.view.inputmethod.EditorInfo.IME_NULL
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.api.jsonobject.ObjectTeleporterStats
import com.zallazo.api.jsonobject.ObjectVersion
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.map.MapBoxInit
import com.zallazo.preference.MySharedPreferences
import com.zallazo.utils.Constants

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Non-null while a login request is running, so attemptLogin returns early and repeated taps
     * or keyboard actions start only one UserLoginTask; it is cleared when the task finishes or is
     * cancelled.
     */
    private var mAuthTask: UserLoginTask? = null

    /**
     * Task that fetches teleporter stats; its outcome only fills Constants.teleporterRates and
     * drives the failure alerts.
     */
    private var mGetConstants: GetConstantsClass? = null
    /**
     * Version check task; a true result from it is what allows the automatic token check to start.
     */
    private var mAPIVersion: APIVersionClass? = null
    /**
     * Set by tryLastToken and reset to null by the task itself in onPostExecute or onCancelled.
     */
    private var mCheckToken: CheckTokenClass? = null

    // UI references.
    private var mEmailView: EditText? = null
    private var mPasswordView: EditText? = null
    private var mErrorView: TextView? = null
    private var mProgressView: View? = null
    private var mLoginFormView: View? = null
    /**
     * Gates both tryLastToken and attemptLogin; set by askPermission or by a granted permission
     * result, and stays false while the runtime request is pending.
     */
    private var permissionGranted: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_login)

        // Set up the login form.
        mLoginFormView = findViewById(R.id.email_login_form)
        mProgressView = findViewById(R.id.login_progress)

        // Get Informations about Server
        mGetConstants = GetConstantsClass()
        // Both tasks use execute, so they are queued on AsyncTask's default serial executor and
        // the version check starts only after the constants request ends; their alerts may appear
        // on top of the EULA or permission dialogs shown below.
        mGetConstants!!.execute(null as Void?)

        mAPIVersion = APIVersionClass()
        mAPIVersion!!.execute(null as Void?)

        // askPermission runs here, before either task reports back, so permissionGranted is
        // already true on older platforms or when the permission was granted earlier, which
        // tryLastToken depends on when the version check completes.
        askPermission()

        showEULA()

        // Prefills the email field with the account saved by the last successful UserLoginTask;
        // the field is filled only when the stored value is non-empty.
        var savedAccount = MySharedPreferences.getPreferencesString(getString(R.string.preference_account), applicationContext)
        mEmailView = findViewById(R.id.email) as EditText
        if (savedAccount.isNotEmpty()) {
            mEmailView!!.setText(savedAccount)
            mEmailView!!.clearFocus()
        }

        mPasswordView = findViewById(R.id.password) as EditText
        mPasswordView!!.setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, keyEvent ->
            if (id == IME_NULL || id == IME_ACTION_DONE) {
                val inputMethodManager = textView.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(textView.windowToken, 0)
                attemptLogin()
                return@OnEditorActionListener true
            }
            false
        })

        mErrorView = findViewById(R.id.errorView) as TextView

        val mEmailSignInButton = findViewById(R.id.email_sign_in_button) as Button
        mEmailSignInButton.setOnClickListener { attemptLogin() }

        val mEmailSignUpButton = findViewById(R.id.email_sign_up_button) as Button
        // Passes whatever email and password are currently typed, possibly empty, as extras named
        // "email" and "password"; this activity is not finished, so it stays on the back stack
        // under RegisterActivity.
        mEmailSignUpButton.setOnClickListener {
            val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
            val extras = Bundle()
            extras.putString("email", mEmailView!!.text.toString())
            extras.putString("password", mPasswordView!!.text.toString())
            intent.putExtras(extras)
            startActivity(intent)
        }

    }

    override fun onBackPressed(){
        // finishAffinity closes this activity together with those below it in the task, so Back
        // leaves the app instead of returning to an earlier screen.
        finishAffinity()
    }

    private fun showEULA() {
        //EULA is shown before user can start application
        //if use approve EULA is saved in APP_EULA bool
        //if use doesn't approve, exit application
        var APP_EULA = getString(R.string.app_eula)
        // The approval flag is read under the app_eula string key; while it is false the alert,
        // built from EulaAlert with this activity, is shown on every launch, because nothing in
        // this class sets the flag.
        var userApproveEULA = MySharedPreferences.getPreferenceBoolean(APP_EULA, applicationContext)
        if (!userApproveEULA) {
            val eulaMessage = getString(R.string.eula)
            val eulaTitle = getString(R.string.title_eula)
            LoginActivity@ alert(eulaMessage, eulaTitle, EulaAlert(this)).show()
        }
    }

    private fun tryLastToken() {

        // Without permission the token check is skipped and the saved token stays in preferences,
        // so the user has to log in through the form.
        if (!permissionGranted) {
            return
        }

        val token = MySharedPreferences.getPreferencesString(getString(R.string.preference_token), applicationContext)
        // Puts the stored token into com.zallazo.api.Token before the check runs and hides the
        // form behind the progress view until CheckTokenClass finishes.
        if (token.isNotEmpty()) {
            com.zallazo.api.Token.token = token
            showProgress(true)
            mCheckToken = CheckTokenClass()
            mCheckToken!!.execute(null as Void?)
        }
    }


    /**
     * Returns whether fine location is already usable; on Android M and above a missing permission
     * starts the system request and returns false, with the answer arriving later in
     * onRequestPermissionsResult, while older platforms grant it at install and always get true.
     */
    private fun askPermission(): Boolean {
        //check if permission is granted
        //this permission is needed to request last known location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true
                return true
            } else {
                permissionGranted = false
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_API_LOCATION)
                return false
            }
        } else {
            permissionGranted = true
            return true
        }
    }

    /**
     * Only the first result is read, matching the single permission requested; a denial shows the
     * alert built from PermissionRationaleAlert, and a grant only sets the flag without retrying
     * the token check or a login.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            val gpsNotEnabledMSG = getString(R.string.gpsNotEnabledMSG)
            val gpsNotEnabled = getString(R.string.gpsNotEnabled)
            alert(gpsNotEnabledMSG, gpsNotEnabled, PermissionRationaleAlert(this)).show()
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true
        }
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private fun attemptLogin() {
        if (mAuthTask != null) {
            return
        }

        if (!permissionGranted) {
            // A missing permission starts the request again and abandons this attempt; the user
            // must submit again after granting it.
            if(!askPermission())
                return
        }

        // Reset errors.
        mEmailView!!.error = null
        mPasswordView!!.error = null

        // Store values at the time of the login attempt.
        val email = mEmailView!!.text.toString()
        val password = mPasswordView!!.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mPasswordView!!.error = getString(R.string.error_field_required)
            focusView = mPasswordView
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView!!.error = getString(R.string.error_field_required)
            focusView = mEmailView
            cancel = true
        } else if (!isEmailValid(email)) {
            mEmailView!!.error = getString(R.string.error_invalid_email)
            focusView = mEmailView
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView!!.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true)
            // The task is stored before execute so that any attempt made while the request runs is
            // stopped by the guard at the top.
            mAuthTask = UserLoginTask(email, password)
            mAuthTask!!.execute(null as Void?)
        }
    }

    private fun isEmailValid(email: String): Boolean {
        //TODO: Replace this with your own logic changing
        return email.contains("@")
    }


    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {


        // Use the ViewPropertyAnimator APIs to fade-in the progress spinner.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is switched at once and again when the fade ends; only the progress view is
        // faded, and the form simply disappears or reappears.
        mLoginFormView!!.visibility = if (show) View.GONE else View.VISIBLE

        mProgressView!!.visibility = if (show) View.VISIBLE else View.GONE
        // Fades the progress view's alpha to 1 when showing and to 0 when hiding, over
        // config_shortAnimTime milliseconds.
        mProgressView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mProgressView!!.visibility = if (show) View.VISIBLE else View.GONE
                mLoginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * Checks the server API version and whether an application update is available.
     */
    inner class APIVersionClass : AsyncTask<Void, Void, Boolean>() {

        val loginActivity = this@LoginActivity
        private var updateAvailable: Boolean = false
        private lateinit var version: ObjectVersion
        private var wrongAPI: Boolean = false
        private var connected: Boolean = true
        private var errorServer: Boolean = false
        private var maintenanceServer: Boolean = false

        /**
         * Returns true only on HTTP 200 when the server's major API number is not above the app's
         * and the server's app version is not newer; a 500 or 503 sets its flag, a missing
         * connection or IOException clears connected, and any other status sets nothing.
         */
        override fun doInBackground(vararg params: Void): Boolean {

            val conn = com.zallazo.api.HRAndroidAPI.Version.getVersion(applicationContext)
            try {
                if (conn != null) {
                    Log.d(TAG, conn.responseCode.toString())
                    when (conn.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // Only the first line of the body is read, so the whole JSON object
                            // has to be on that line.
                            val r = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).readLine()

                            val gson = Gson()
                            version = gson.fromJson(r)
                            val APIVersion = getString(R.string.api_version)
                            val appApiParts = APIVersion.split(".")


                            val serverApiParts = version.version!!.split(".")


                            // Only the major parts are compared as numbers: server "3.1" against
                            // app "2.9" gives 3 > 2 and sets wrongAPI, while an equal or lower
                            // server major passes whatever the later parts are.
                            if(serverApiParts[0].toInt() > appApiParts[0].toInt()){
                                wrongAPI = true
                                return false
                            }

                            // Without an android field in the response there is nothing to compare
                            // the installed version with, and the check passes.
                            if (version.android != null) {
                                //compare to application version
                                val applicationVersion = packageManager.getPackageInfo(packageName,0).versionName
                                val appVersionParts = applicationVersion!!.split(".")

                                val serverVersionParts = version.android!!.split(".")

                                //the first part that differs decides, compared as numbers
                                val differs = serverVersionParts.zip(appVersionParts).map { it.first.toInt() - it.second.toInt() }.firstOrNull { it != 0 }
                                // A null means equal over the shared parts and a negative value
                                // means the installed app is newer, so both count as up to date.
                                if(differs == null || differs < 0){
                                    return true
                                }else{
                                    updateAvailable = true
                                    return false
                                }
                            }
                            return true
                        }
                        // 500 and 503 only set their flags and fall through to the final false,
                        // which also suppresses the token check in onPostExecute.
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true
                        }
                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true
                        }
                    }
                }else{
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } finally {
                // finally runs before each return inside the try, so the connection is
                // disconnected on every path, including a successful parse.
                conn?.disconnect()
            }

            return false
        }

        /**
         * At most one of maintenanceServer, errorServer and a false connected is set in a run,
         * since each comes from a separate branch of doInBackground.
         */
        override fun onPostExecute(result: Boolean?) {

            if(maintenanceServer){
                val maintenanceMSG = getString(R.string.maintenanceMSG)
                val maintenance = getString(R.string.maintenance)
                alert(maintenanceMSG, maintenance, APIVersionMaintenanceAlert(this)).show()
            }

            if(errorServer){
                val error500MSG = getString(R.string.error500MSG)
                val error500 = getString(R.string.error500)
                alert(error500MSG, error500, APIVersionServerErrorAlert(this)).show()
            }

            // The token check runs only after a passing version check and an already approved
            // EULA; a first launch therefore always goes through the login form.
            if(result!!) {
                val APP_EULA = getString(R.string.app_eula)
                val bool = MySharedPreferences.getPreferenceBoolean(APP_EULA, applicationContext)
                if (bool) {
                    tryLastToken()
                }
            }

            if(!connected){
                val noConnection = getString(R.string.noConnection)
                toast(noConnection)
            }

            if(wrongAPI){
                val errorVersionMSG = getString(R.string.errorVersionMSG)
                val errorVersion = getString(R.string.errorVersion)
                alert(errorVersionMSG, errorVersion, WrongAPIVersionAlert(this)).show()

            }else if(updateAvailable){
                alert {
                    title = getString(R.string.titleUpdate)
                    message = getString(R.string.updateVersionMSG)
                    positiveButton("PlayStore") {
                        val appPackageName = packageName
                        try {
                            // Tries the store app through the market scheme first; if no activity
                            // can handle that, the ActivityNotFoundException branch opens the web
                            // listing for the same package name.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
                        } catch (anfe: android.content.ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW
                                    , Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)))
                        }
                    }
                    // Hands the APK download link to whatever app handles ACTION_VIEW for that
                    // URL.
                    negativeButton("APK") {
                        val apkUrl = "https://203.0.113.1:8080/app/android/app.apk"
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
                        startActivity(intent)

                    }
                }.show()

            }

        }

        override fun onCancelled() {
        }

    }

    /**
     * Checks whether the last saved token is still accepted by the server.
     */
    inner class CheckTokenClass : AsyncTask<Void, Void, Boolean>() {

        val loginActivity = this@LoginActivity
        private var connected: Boolean = true
        private var errorServer: Boolean = false
        private var maintenanceServer: Boolean = false

        /**
         * Returns true only on HTTP 200; a 401 whose body has error "unauthorized" returns false
         * at once, while other codes log the parsed body and reach the final false, which
         * onPostExecute treats the same way.
         */
        override fun doInBackground(vararg params: Void): Boolean {

            val conn = com.zallazo.api.HRAndroidAPI.User.getMyselfDetail(applicationContext)

            try {
                if (conn != null) {
                    when (conn.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            return true
                        }
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true
                        }
                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true
                        }
                        else -> {
                            //get error message
                            val r = conn.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            Log.i(TAG, "received data: " + r)
                            val gson = Gson()
                            val error = r?.let { gson.fromJson<ObjectError>(it) }
                            //if token is not valid anymore
                            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                when (error?.error) {
                                    "unauthorized" -> {
                                        //delete token
                                        return false
                                    }
                                }
                            }
                            Log.i(TAG, "ERROR: " + error?.desc + " : " + error?.error)
                        }
                    }
                }else{
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                conn?.disconnect()
            }
            return false
        }

        override fun onPostExecute(success: Boolean?) {
            if(maintenanceServer){
                val maintenanceMSG = getString(R.string.maintenanceMSG)
                val maintenance = getString(R.string.maintenance)
                alert(maintenanceMSG, maintenance, CheckTokenMaintenanceAlert(this)).show()
            }

            if(errorServer){
                val error500MSG = getString(R.string.error500MSG)
                val error500 = getString(R.string.error500)
                alert(error500MSG, error500, CheckTokenServerErrorAlert(this)).show()
            }

            if(!connected){
                val noConnection = getString(R.string.noConnection)
                toast(noConnection)
            }

            // A valid token skips the form entirely: the map screen opens and this activity
            // finishes, so Back does not return here.
            if (success!!) {
                val intent = Intent(this@LoginActivity, MapBoxInit::class.java)
                startActivity(intent)
                this@LoginActivity.finish()
            }else{
                //only a refusal deletes the token, not a check that failed for the connection or the server
                if (connected && !errorServer && !maintenanceServer) {
                    // The token is cleared both in memory and in preferences, where an empty
                    // string makes tryLastToken skip the check on the next launch.
                    com.zallazo.api.Token.token = null
                    val preferenceToken = getString(R.string.preference_token)
                    MySharedPreferences.setPreferencesString(preferenceToken, "", applicationContext)
                }
                // The form is shown again after any failed check, whether or not the token was
                // kept.
                showProgress(false)
            }

            // Runs after either branch, so a later tryLastToken can store a new task.
            mCheckToken = null

        }

        override fun onCancelled() {
            mCheckToken = null
        }
    }

    /**
     * Fetches the teleporter stats and copies their rates into the global
     * Constants.teleporterRates; onPostExecute ignores the boolean result and only reports
     * failures.
     */
    inner class GetConstantsClass : AsyncTask<Void, Void, Boolean>() {

        val loginActivity = this@LoginActivity
        private var connected: Boolean = true
        private var errorServer: Boolean = false
        private var maintenanceServer: Boolean = false
        private lateinit var stats: ObjectTeleporterStats

        override fun doInBackground(vararg params: Void): Boolean {

            val conn = HRAndroidAPI.Constants.getTeleporterStats(applicationContext)
            try {
                if (conn != null) {
                    Log.d(TAG, conn.responseCode.toString())
                    when (conn.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // As in the version check, the JSON must arrive on the first line of
                            // the body.
                            val r = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).readLine()

                            val gson = Gson()
                            stats = gson.fromJson(r)

                            // requireNoNulls gives the list a non-null element type and throws if
                            // any entry is null, as does the !! when rates is absent.
                            Constants.teleporterRates = stats.rates!!.requireNoNulls()

                            return true
                        }
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true
                        }
                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true
                        }
                    }
                }else{
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } finally {
                conn?.disconnect()
            }

            return false
        }

        /**
         * Unlike the version check, a successful fetch triggers nothing further here; only the
         * three failure flags are reported.
         */
        override fun onPostExecute(result: Boolean?) {
            if(maintenanceServer){
                val maintenanceMSG = getString(R.string.maintenanceMSG)
                val maintenance = getString(R.string.maintenance)
                alert(maintenanceMSG, maintenance, GetConstantsMaintenanceAlert(this)).show()
            }

            if(errorServer){
                val error500MSG = getString(R.string.error500MSG)
                val error500 = getString(R.string.error500)
                alert(error500MSG, error500, GetConstantsServerErrorAlert(this)).show()
            }

            if(!connected){
                val noConnection = getString(R.string.noConnection)
                toast(noConnection)
            }
        }

        override fun onCancelled() {
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    inner class UserLoginTask internal constructor(private val mEmail: String, private val mPassword: String) : AsyncTask<Void, Void, Boolean>() {

        val loginActivity = this@LoginActivity
        private var connected: Boolean = true
        private var errorServer: Boolean = false
        private var maintenanceServer: Boolean = false

        /**
         * On HTTP 200 the first line of the body is taken as the token and saved in Token.token
         * and under preference_token, with the email under preference_account, so onCreate and
         * tryLastToken find them on the next launch.
         */
        override fun doInBackground(vararg params: Void): Boolean? {
            //Login Task, check if email and password are correct
            val conn = com.zallazo.api.HRAndroidAPI.Tokens.loginUser(applicationContext, mEmail, mPassword)
            try {
                if (conn != null) {
                    Log.d(TAG, "resp code: " + conn.responseCode.toString())
                    when (conn.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            //accepted
                            val r = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).readLine()
                            Log.i(TAG, "Token received")
                            com.zallazo.api.Token.token = r
                            //set token to shared preference
                            val preferenceToken = getString(R.string.preference_token)
                            MySharedPreferences.setPreferencesString(preferenceToken, com.zallazo.api.Token.token!!, applicationContext)

                            val preferenceAccount = getString(R.string.preference_account)
                            MySharedPreferences.setPreferencesString(preferenceAccount, mEmail, applicationContext)

                            // Called after the new credentials are stored and before the map
                            // screen is started.
                            OwnerFortressInfo.reset()

                            // The map screen is started from doInBackground; onPostExecute then
                            // only hides the error view and finishes this activity.
                            val intent = Intent(this@LoginActivity, MapBoxInit::class.java)
                            startActivity(intent)
                            return true
                        }
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true
                        }
                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true
                        }
                        else -> {
                            //get error message
                            val r = conn.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            Log.i(TAG, "received data: " + r)
                            val gson = Gson()
                            val error = r?.let { gson.fromJson<ObjectError>(it) }
                            Log.i(TAG, "ERROR: " + error?.desc + " : " + error?.error)
                        }
                    }
                }else{
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                conn?.disconnect()
            }


            // Reached for 500, 503, any other non-200 status, a missing connection, an IOException
            // or a malformed error body.
            return false
        }

        override fun onPostExecute(success: Boolean?) {
            // Cleared first so the user can submit again once a failed attempt has been reported.
            mAuthTask = null
            showProgress(false)

            if(maintenanceServer){
                val maintenanceMSG = getString(R.string.maintenanceMSG)
                val maintenance = getString(R.string.maintenance)
                alert(maintenanceMSG, maintenance, UserLoginMaintenanceAlert(this)).show()
            }

            if(errorServer){
                val error500MSG = getString(R.string.error500MSG)
                val error500 = getString(R.string.error500)
                alert(error500MSG, error500, UserLoginServerErrorAlert(this@LoginActivity)).show()
            }

            if(!connected){
                val noConnection = getString(R.string.noConnection)
                toast(noConnection)
            }

            if (success!!) {
                mErrorView!!.visibility = View.GONE
                this@LoginActivity.finish()
            } else {
                // The message depends only on connected: a failure while connected, which includes
                // 500, 503 and malformed error bodies, shows invalid_credential, and only a
                // missing connection or an IOException shows no_connection.
                val error = if(connected){
                                getString(R.string.invalid_credential)
                            }else{
                                getString(R.string.no_connection)
                            }

                mErrorView!!.text = (error)
                mErrorView!!.visibility = View.VISIBLE
            }
        }

        /**
         * Cancellation restores the form and releases the guard in attemptLogin without showing
         * any message.
         */
        override fun onCancelled() {
            mAuthTask = null
            showProgress(false)
        }
    }

    /**
     * Holds the location permission request code and the log tag shared by the activity and its
     * inner tasks.
     */
    companion object {

        /**
         * Id to identify the location permission request.
         */
        private val REQUEST_API_LOCATION = 1
        /**
         * Used as the tag for every Log call in the activity and its tasks; it is the class's
         * simple name.
         */
        private val TAG = LoginActivity::class.java.simpleName
    }
}
