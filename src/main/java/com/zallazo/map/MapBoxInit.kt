/*
 * Runs the map screen through MapTask subclasses, AsyncTasks that send one HTTP request in the
 * background, parse a 200 answer into shared holders such as UserInfo, Fortresses and
 * OwnerFortressInfo, then show alerts and call done on the main thread. onCreate starts
 * UserInfoClass; its success sets userLoaded, starts the refresh loop and resumes a game under
 * way. The refresh Runnable reposts itself on the handler every REFRESH_INTERVAL: it sends the GPS
 * position, then reloads the own fortress before the vision, so marker types use fresh allies.
 * Player-started tasks go through start(), which the loading flag limits to one at a time; refresh
 * tasks run without it.
 */
package com.zallazo.map

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectBuildings
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.api.jsonobject.ObjectFortress
import com.zallazo.api.jsonobject.ObjectFortressDetail
import com.zallazo.api.jsonobject.ObjectInterest
import com.zallazo.api.jsonobject.ObjectInventory
import com.zallazo.api.jsonobject.ObjectMessage
import com.zallazo.api.jsonobject.ObjectNotif
import com.zallazo.api.jsonobject.ObjectPollList
import com.zallazo.api.jsonobject.ObjectRadiowave
import com.zallazo.api.jsonobject.ObjectScavenging
import com.zallazo.api.jsonobject.ObjectUserDetail
import com.zallazo.api.jsonobject.ObjectVision
import com.zallazo.fortress.activity.FortressAlliesActivity
import com.zallazo.fortress.activity.FortressChatActivity
import com.zallazo.fortress.activity.FortressInventoryActivity
import com.zallazo.fortress.activity.FortressLabActivity
import com.zallazo.fortress.activity.FortressPlayersActivity
import com.zallazo.fortress.activity.FortressPollActivity
import com.zallazo.fortress.utils.CraftableBuilding
import com.zallazo.fortress.utils.FortressDetailInfo
import com.zallazo.fortress.utils.FortressInfo
import com.zallazo.fortress.utils.Fortresses
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.fortress.utils.Poll
import com.zallazo.map.utils.FortressMapInfo
import com.zallazo.map.utils.Notifs
import com.zallazo.map.utils.TowerMapInfo
import com.zallazo.menu.MenuActivity
import com.zallazo.preference.MySharedPreferences
import com.zallazo.tower.Towers
import com.zallazo.tower.TowersInfo
import com.zallazo.tower.radiowave.RadioWave
import com.zallazo.tower.radiowave.RadiowaveBuilder
import com.zallazo.tower.scavenging.Scavenging
import com.zallazo.tower.scavenging.ScavengingBuilder
import com.zallazo.user.LoginActivity
import com.zallazo.user.PlayerInventoryActivity
import com.zallazo.user.UserInfo
import com.zallazo.utils.StringUtils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * The map, the hub of the game: it follows the player, shows the fortresses and towers he sees as
 * markers, and opens the games, the fortress panel and the other screens.
 */
class MapBoxInit : AppCompatActivity() {

    /**
     * Null until the map is ready; every use goes through ?., so markers and camera moves are
     * skipped before then while the holders still fill.
     */
    var map: MapboxMap? = null
    /**
     * Written only by showProgress; start() and the pillage listener refuse a new task while it is
     * true.
     */
    var loading = false
    /**
     * Cleared and rebuilt on each successful vision load, holding a tower id with its marker.
     */
    var towersMapInfo = ArrayList<TowerMapInfo>()
    var fortressesMapInfo = ArrayList<FortressMapInfo>()

    /**
     * Holds the last pillage request started from the fortress panel's listener.
     */
    var mPillage: AskPillageClass? = null
    var mLeaveFortress: LeaveFortressClass? = null
    var mAccessInterest: AccessPointOfInterest? = null
    var mAccessMyFortress: MyFortressGetClass? = null

    private lateinit var mapView: MapView
    private lateinit var locationManager: LocationManager
    /**
     * Latest GPS fix; null until the first one. While null, the refresh only reloads the vision
     * and nearest stays null.
     */
    private var lastLocation: Location? = null
    // The nearest own or allied fortress whose vision zone holds the player
    private var nearest: String? = null
    /**
     * Set once UserInfoClass succeeds; onResume starts the refresh only after that, so refreshes
     * never run before UserInfo.fortressID is known.
     */
    private var userLoaded = false
    /**
     * Created with the activity, so its messages, including refresh, run on the main thread.
     */
    private val handler = Handler()

    // UI references.
    private lateinit var mProgressView: View
    private lateinit var createFortressButton: Button
    private lateinit var fortressPanel: View
    private lateinit var fortressName: TextView
    private lateinit var fortressText: TextView
    private lateinit var joinButton: Button
    private lateinit var allyButton: Button
    private lateinit var pillageButton: Button
    private lateinit var ownerButtons: View
    /**
     * What the fortress panel shows now; set by showFortressInfo and read by the join, ally and
     * players buttons.
     */
    private var panelType: FortressMapInfo.Type? = null
    private var panelId: String? = null

    // Tutorials waiting to be shown (preference key, pages); the first one is on screen
    private val tutorials = ArrayList<Pair<Int, IntArray>>()
    /**
     * Page shown within the tutorial at the head of the queue.
     */
    private var indexTutorial = 0
    private lateinit var blockerTutorial: LinearLayout
    private lateinit var frameTutorial: LinearLayout
    private lateinit var textTutorial: TextView

    // The notifications screen has no alert builders of its own: OK or cancel closes the task
    private val closeAll: (AlertBuilder<DialogInterface>) -> Unit = {
        it.positiveButton("OK") { finishAffinity() }
        it.onCancelled { finishAffinity() }
    }

    // Sends the position, then reloads the own fortress (its allies) and the vision, every REFRESH_INTERVAL
    private val refresh = object : Runnable {
        // With a fix, the position is sent first and UpdatePositionClass chains the vision reload
        // on success; without one, only the vision reloads.
        override fun run() {
            val location = lastLocation
            if (location != null) UpdatePositionClass(location).execute(null as Void?)
            else loadVision()
            // Rescheduled whatever the request's outcome; only removeCallbacks in onPause,
            // connectionSuspended or the 500/503 alerts stops the loop.
            handler.postDelayed(this, REFRESH_INTERVAL)
        }
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // The first position locks the map on the player
            if (lastLocation == null) checkTutorial(R.string.tutorial_map_lock, intArrayOf(R.string.tutorial_map_lock_1))
            // Stored before moveCamera, which reads lastLocation rather than the argument.
            lastLocation = location
            // Runs on every update, so the camera follows the player.
            moveCamera()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fullscreen is set before setContentView so the layout is laid out without the status
        // bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The Mapbox instance must exist before the layout holding the MapView is inflated.
        Mapbox.getInstance(applicationContext, getString(R.string.mapbox_access_token))
        setContentView(R.layout.activity_map)

        mapView = findViewById(R.id.mapView)
        // The MapView needs each activity lifecycle call forwarded, as every override below does.
        mapView.onCreate(savedInstanceState)
        // The map arrives asynchronously, so map stays null for a while after onCreate.
        mapView.getMapAsync(MapReadyCallback(this))

        mProgressView = findViewById(R.id.map_progress)
        createFortressButton = findViewById(R.id.createFortressButton)
        fortressPanel = findViewById(R.id.fortressPanel)
        fortressName = findViewById(R.id.fortressName)
        fortressText = findViewById(R.id.fortressText)
        joinButton = findViewById(R.id.joinButton)
        allyButton = findViewById(R.id.allyButton)
        pillageButton = findViewById(R.id.pillageButton)
        ownerButtons = findViewById(R.id.ownerButtons)
        findViewById<Button>(R.id.leaveButton).setOnClickListener(OwnerFortressClickListener(this))

        blockerTutorial = findViewById(R.id.blocker)
        frameTutorial = findViewById(R.id.tutoFrame)
        textTutorial = findViewById(R.id.tutoText)
        // Each tap on the frame advances one page of the head tutorial.
        frameTutorial.setOnClickListener { nextTutorialPage() }
        // The queue is empty at this point, so an unseen map tutorial shows at once.
        checkTutorial(R.string.tutorial_map, intArrayOf(R.string.tutorial_map_1, R.string.tutorial_map_2, R.string.tutorial_map_3))

        // Used in onResume and onPause to register and drop the GPS listener.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // The player first; then the game under way and the refresh of the map (his fortress, what he sees)
        start(UserInfoClass())
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    // The location permission was granted on the login screen
    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // With GPS off, the alert shows and returns before any listener or refresh starts; the
        // next onResume checks again.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            runOnUiThread(GpsNotEnabledAlert(this))
            return
        }
        // The cached fix, if any, goes through the listener so the camera and the lock tutorial
        // react before the first live update.
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { locationListener.onLocationChanged(it) }
        // Updates at most every 5000 ms and only after a move of 5 metres or more.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5f, locationListener)
        // On the first resume userLoaded is still false; UserInfoClass.done starts the loop then.
        if (userLoaded) startRefresh()
    }

    override fun onPause() {
        // The refresh and the GPS listener are both stopped so neither runs while the activity is
        // paused.
        handler.removeCallbacks(refresh)
        locationManager.removeUpdates(locationListener)
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Shows the progress spinner; while it shows, the player cannot start another task.
     */
    fun showProgress(show: Boolean) {
        // The flag changes in the same call that toggles the spinner, so a visible spinner always
        // means new tasks are refused.
        loading = show
        mProgressView.visibility = if (show) View.VISIBLE else View.GONE
    }

    // A task started by the player, one at a time
    private fun start(task: MapTask) {
        // A second tap while a task runs is dropped without a message.
        if (!loading) {
            showProgress(true)
            // The parameter is ignored by doInBackground; null only satisfies the vararg.
            task.execute(null as Void?)
        }
    }

    // Sends the position and reloads the vision now, then on the timer
    private fun startRefresh() {
        // Removing first keeps a single loop: calling startRefresh twice still leaves one pending
        // refresh.
        handler.removeCallbacks(refresh)
        // Posted, not run inline, so it runs on the next turn of the main loop and then
        // reschedules itself.
        handler.post(refresh)
    }

    private fun loadVision() {
        // With a fortress, MyFortressGetClass(false) refreshes the allies and its done then starts
        // UpdateVisionClass; without one, the vision loads directly.
        if (UserInfo.fortressID != null) MyFortressGetClass(false).execute(null as Void?)
        else UpdateVisionClass().execute(null as Void?)
    }

    private fun moveCamera() {
        // Does nothing until both a fix and the map exist.
        lastLocation?.let { map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude))) }
    }

    private fun updateButtons() {
        // The create button shows only when the player has no fortress.
        createFortressButton.visibility = if (UserInfo.fortressID == null) View.VISIBLE else View.GONE
    }

    // The player has no fortress any more: forgets it, as the fortress screens do on a 404
    private fun fortressGone() {
        // Clears the stored detail and owner info before the id, then hides the panel and updates
        // the button.
        Fortresses.removeFortressDetail()
        OwnerFortressInfo.reset()
        UserInfo.fortressID = null
        fortressPanel.visibility = View.GONE
        updateButtons()
        // Restarts the loop so the vision reloads at once and the former fortress is no longer
        // marked as own.
        startRefresh()
    }

    // A 401 "unauthorized": the token is dropped and the login screen opens
    private fun logout() {
        Token.token = null
        // The token is cleared both in memory and in preferences, so a restart does not log back
        // in.
        MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", applicationContext)
        startActivity(Intent(this, LoginActivity::class.java))
        // Only this activity finishes here; the 500/503 alerts use finishAffinity instead.
        finish()
    }

    // A refresh found no connection: the refresh stops and the alert closes the app
    private fun connectionSuspended() {
        // Stopping the loop first keeps later ticks from stacking more alerts while this one is
        // open.
        handler.removeCallbacks(refresh)
        alert(getString(R.string.mapConnectionSuspendedMSG), getString(R.string.mapConnectionSuspended), ConnectionSuspendedDialog(this)).show()
    }

    private fun launchGame(game: String?) {
        // Any other name, including null, launches nothing; both games go through start(), so they
        // are dropped while another task is loading.
        when (game) {
            "scavenging" -> start(GetScavengingClass())
            "waves" -> start(GetRadiowaveClass())
        }
    }

    /**
     * Shows the panel of a fortress: another one can be joined, asked for an alliance or
     * pillaged; an allied one pillaged after a warning; the own one opens its screens or is left.
     */
    fun showFortressInfo(type: FortressMapInfo.Type, id: String) {
        panelType = type
        panelId = id
        if (type == FortressMapInfo.Type.OWNER) {
            // The OWNER panel requires the detail already stored, as MyFortressGetClass.read does
            // before its done calls this.
            val detail = Fortresses.getFortressDetail()!!
            fortressName.text = detail.Name
            // Format arguments in order: life, max life, days, number of players, max players.
            fortressText.text = getString(R.string.mapFortressOwnInfo, detail.Life, detail.MaxLife, detail.nbDays, detail.UsersID.size, detail.MaxUsers)
        } else {
            // Other and allied panels require the fortress to be in Fortresses from the last
            // vision load.
            val fortress = Fortresses.getFortress(id)!!
            fortressName.text = fortress.Name
            fortressText.text = getString(R.string.mapFortressPlayers, fortress.Users)
            // Allied fortresses get AlliedFortressClickListener; others pillage directly, with the
            // same loading check as start() but keeping the task in mPillage.
            pillageButton.setOnClickListener(if (type == FortressMapInfo.Type.ALLIED) AlliedFortressClickListener(this, fortress) else View.OnClickListener {
                if (!loading) {
                    showProgress(true)
                    mPillage = AskPillageClass(id)
                    mPillage!!.execute(null as Void?)
                }
            })
        }
        // OTHER shows join, ally and pillage; ALLIED only pillage; OWNER only the owner buttons.
        joinButton.visibility = if (type == FortressMapInfo.Type.OTHER) View.VISIBLE else View.GONE
        allyButton.visibility = joinButton.visibility
        pillageButton.visibility = if (type == FortressMapInfo.Type.OWNER) View.GONE else View.VISIBLE
        ownerButtons.visibility = if (type == FortressMapInfo.Type.OWNER) View.VISIBLE else View.GONE
        fortressPanel.visibility = View.VISIBLE
        // Queued the first time any panel opens, whatever its type.
        checkTutorial(R.string.tutorial_fortress, intArrayOf(R.string.tutorial_fortress_1, R.string.tutorial_fortress_2))
    }

    // Buttons of the map (android:onClick)

    fun openPlayerInventory(view: View) = start(PlayerInventoryClass())

    fun openNotifications(view: View) = start(GetNotificationsClass())

    /**
     * Opens the menu directly; no request is sent.
     */
    fun openSettings(view: View) = startActivity(Intent(this, MenuActivity::class.java))

    fun createFortress(view: View) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_create_fortress, null)
        val dialogCreate = AlertDialog.Builder(this).setTitle(R.string.mapCreateFortress).setView(dialogView).create()
        dialogView.findViewById<Button>(R.id.createButton).setOnClickListener {
            // Dismissed before start(), so the dialog is gone even if start() drops the task
            // because another is loading.
            dialogCreate.dismiss()
            // The name is read when Create is tapped, not when the dialog opens.
            start(FortressCreateClass(dialogView.findViewById<EditText>(R.id.fortressNameInput).text.toString()))
        }
        dialogView.findViewById<Button>(R.id.cancelButton).setOnClickListener(CreateFortressCancelListener(dialogCreate))
        dialogCreate.show()
    }

    // Buttons of the fortress panel (android:onClick)

    fun closeFortressPanel(view: View) {
        fortressPanel.visibility = View.GONE
    }

    /**
     * panelId is set by showFortressInfo; !! throws if this runs before any panel was shown.
     */
    fun joinFortress(view: View) = start(JoinFortressClass(panelId!!))

    fun askAlliance(view: View) = start(AskAllianceClass(panelId!!))

    fun openPlayers(view: View) {
        val intent = Intent(this, FortressPlayersActivity::class.java)
        // True only for the own fortress panel; the players screen gets the panel's id either way.
        intent.putExtra("owner", panelType == FortressMapInfo.Type.OWNER)
        intent.putExtra("id", panelId)
        startActivity(intent)
    }

    /**
     * Both buttons load the same inventory; the flag chooses the destination.
     */
    fun openFortressInventory(view: View) = start(FortressGetInvClass(false))

    /**
     * The laboratory needs the inventory first: the buildings' craftable check reads
     * OwnerFortressInfo.inventory.
     */
    fun openLaboratory(view: View) = start(FortressGetInvClass(true))

    fun openChat(view: View) = start(GetChatClass())

    fun openVotes(view: View) = start(FortressGetVoteClass())

    fun openAllies(view: View) = startActivity(Intent(this, FortressAlliesActivity::class.java))

    // Tutorials: each shows until its flag is set, one page per tap on the frame

    private fun checkTutorial(key: Int, pages: IntArray) {
        // Skips a tutorial whose flag is already saved true, or one already queued, so the same
        // key never queues twice.
        if (MySharedPreferences.getPreferenceBoolean(getString(key), applicationContext) || tutorials.any { it.first == key }) return
        tutorials.add(Pair(key, pages))
        // Only the head of the queue is on screen; a tutorial added while another shows waits its
        // turn.
        if (tutorials.size == 1) showTutorialPage(0)
    }

    private fun showTutorialPage(index: Int) {
        indexTutorial = index
        blockerTutorial.visibility = View.VISIBLE
        frameTutorial.visibility = View.VISIBLE
        // Pages are string resource ids, rendered from HTML.
        textTutorial.text = StringUtils.fromHTML(getString(tutorials[0].second[index]))
    }

    private fun nextTutorialPage() {
        // For the three-page map tutorial, indices 0, 1 and 2 show; at 2, 3 < 3 fails and the
        // tutorial ends.
        if (indexTutorial + 1 < tutorials[0].second.size) {
            showTutorialPage(indexTutorial + 1)
        } else {
            // removeAt(0) drops the finished tutorial and yields its key, whose flag is saved so
            // it never shows again.
            MySharedPreferences.setPreferenceBoolean(getString(tutorials.removeAt(0).first), true, applicationContext)
            if (tutorials.isEmpty()) {
                frameTutorial.visibility = View.GONE
                blockerTutorial.visibility = View.GONE
            } else {
                // The next queued tutorial starts at its first page.
                showTutorialPage(0)
            }
        }
    }

    /**
     * What the tasks of the map share: the request in the background, the answer of a 200 read
     * there, the maintenance (503) and server error (500) alerts with the task's own builders,
     * the no-connection toast, and the login screen on a 401 "unauthorized". A 404 of a request
     * on the own fortress means the player has none any more.
     */
    abstract inner class MapTask(private val errorToken: TypeToken<ObjectError>,
                                 private val progress: Boolean = true,
                                 private val ownFortress: Boolean = false) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Lets the alert builders reach the activity, as in task.mapBoxInit.finishAffinity().
         */
        val mapBoxInit = this@MapBoxInit
        private var notFound = false
        /**
         * Parsed only for codes other than 200, 404, 500 and 503; LauncherGameClass reads it to
         * show the server's description.
         */
        protected var error: ObjectError? = null
        /**
         * False only when request() returns null.
         */
        private var connected = true
        private var errorServer = false
        private var maintenanceServer = false
        private var unauthorized = false

        /**
         * Builders for the 503 and 500 alerts, supplied by each subclass.
         */
        internal abstract val alert503: (AlertBuilder<DialogInterface>) -> Unit
        internal abstract val alert500: (AlertBuilder<DialogInterface>) -> Unit

        /**
         * Runs on the background thread; a null return is treated as no connection.
         */
        abstract fun request(): HttpURLConnection?

        // Reads the answer of a 200, in the background
        open fun read(body: String) {}

        // Runs on the main thread, after the alerts
        open fun done(success: Boolean) {}

        /**
         * Default for a missing connection; the startup and refresh tasks override it.
         */
        open fun noConnection() {
            toast(getString(R.string.noConnection))
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // request() runs inside the background call, so no network work happens on the main
            // thread.
            val conn = request()
            try {
                if (conn != null) {
                    // If reading the code or body throws IOException, no flag is set:
                    // onPostExecute shows nothing and done gets false.
                    when (conn.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // Only the first line of the body is read, so answers are expected on
                            // one line; an empty body passes "" to read.
                            read(BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).readLine() ?: "")
                            // The only path that reports success.
                            return true
                        }
                        HttpURLConnection.HTTP_NOT_FOUND -> notFound = true
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                        HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                        else -> {
                            val r = BufferedReader(InputStreamReader(conn.errorStream, "UTF-8")).readLine()
                            error = Gson().fromJson(r, errorToken.type)
                            // Logout needs both: a 401 whose error is another text is only logged
                            // and ends as a plain failure.
                            unauthorized = conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error!!.error == "unauthorized"
                            Log.i(TAG, "ERROR: " + error!!.desc + " : " + error!!.error)
                        }
                    }
                } else {
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Every path other than a 200 ends here with false.
            return false
        }

        override fun onPostExecute(success: Boolean?) {
            // Only tasks that showed the spinner hide it, so the silent refresh tasks never clear
            // loading set by a player task.
            if (progress) showProgress(false)
            // Checked first and returns, so done is never called after logout.
            if (unauthorized) {
                logout()
                return
            }
            // Both alerts close the app, so the refresh stops
            if (maintenanceServer) {
                handler.removeCallbacks(refresh)
                alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance), alert503).show()
            }
            if (errorServer) {
                handler.removeCallbacks(refresh)
                alert(getString(R.string.error500MSG), getString(R.string.error500), alert500).show()
            }
            if (!connected) noConnection()
            // A 404 means a lost fortress only for tasks on the own fortress; for others it just
            // ends as a failure.
            if (notFound && ownFortress) fortressGone()
            // Runs after the alerts; never null since doInBackground always returns a Boolean.
            done(success!!)
        }
    }

    /**
     * Loads the player (GET /users/me/detail); the first load of the map.
     */
    inner class UserInfoClass : MapTask(UserInfoErrorToken()) {
        override val alert503 = UserInfoMaintenanceAlert(this)
        override val alert500 = UserInfoServerErrorAlert(this)

        /**
         * The first task of the map, started from onCreate through start().
         */
        override fun request() = HRAndroidAPI.User.getMyselfDetail(applicationContext)

        override fun read(body: String) {
            val user: ObjectUserDetail = Gson().fromJson(body, UserInfoObjectUserDetailToken().type)
            UserInfo.id = user.id
            UserInfo.username = user.username
            UserInfo.email = user.email
            // A null fortress means the player has none; the create button and loadVision both
            // branch on it.
            UserInfo.fortressID = user.fortress
            UserInfo.hp = user.hp
            UserInfo.maxhp = user.maxhp
            UserInfo.score = user.score
        }

        /**
         * Without the player the map cannot work, so startup shows a dialog rather than the toast.
         */
        override fun noConnection() {
            alert(getString(R.string.mapConnectionFailedMSG), getString(R.string.mapConnectionFailed), ConnectionFailedDialog(mapBoxInit)).show()
        }

        override fun done(success: Boolean) {
            if (!success) return
            // Set before startRefresh so later resumes restart the loop themselves.
            userLoaded = true
            updateButtons()
            checkTutorial(R.string.tutorial_user, intArrayOf(R.string.tutorial_user_1, R.string.tutorial_user_2))
            startRefresh()
            // Executed directly, without spinner or loading check; it finds a game under way, if
            // any.
            LauncherGameClass().execute(null as Void?)
        }
    }

    /**
     * Sends the device position (PUT /users/me/position), then reloads the own fortress and the vision.
     */
    inner class UpdatePositionClass(private val location: Location) : MapTask(UpdatePositionErrorToken(), false) {
        override val alert503 = UpdatePositionMaintenanceAlert(this)
        override val alert500 = UpdatePositionServerErrorAlert(this)

        /**
         * progress is false, so this refresh request shows no spinner and ignores loading.
         */
        override fun request() = HRAndroidAPI.User.updatePosition(applicationContext, location.latitude, location.longitude)

        /**
         * A refresh without connection stops the loop and alerts instead of toasting every tick.
         */
        override fun noConnection() = connectionSuspended()

        override fun done(success: Boolean) {
            // The vision reloads only when the position was accepted; otherwise the next tick
            // retries both.
            if (success) loadVision()
        }
    }

    /**
     * Loads what the player sees (GET /users/me/vision) into Fortresses, Towers and the markers.
     */
    inner class UpdateVisionClass : MapTask(UpdateVisionErrorToken(), false) {
        override val alert503 = UpdateVisionMaintenanceAlert(this)
        override val alert500 = UpdateVisionServerErrorAlert(this)
        /**
         * Set only by read on a 200; done returns early on failure, so it is never read
         * uninitialised.
         */
        private lateinit var vision: ObjectVision

        override fun request() = HRAndroidAPI.User.getVision(applicationContext)

        override fun read(body: String) {
            vision = Gson().fromJson(body, UpdateVisionObjectVisionToken().type)
        }

        override fun noConnection() = connectionSuspended()

        override fun done(success: Boolean) {
            if (!success) return
            // Everything is wiped before the rebuild, so fortresses and towers out of sight
            // vanish.
            Fortresses.removeAll()
            Towers.removeAll()
            map?.clear()
            fortressesMapInfo.clear()
            towersMapInfo.clear()
            val icons = IconFactory.getInstance(mapBoxInit)
            for (f in vision.fortresses!!) {
                val type = when {
                    // The own id wins over the allies list, which comes from the last
                    // MyFortressGetClass read.
                    f.id == UserInfo.fortressID -> FortressMapInfo.Type.OWNER
                    OwnerFortressInfo.allies.contains(f.id) -> FortressMapInfo.Type.ALLIED
                    else -> FortressMapInfo.Type.OTHER
                }
                // FortressInfo takes the longitude before the latitude, unlike LatLng below.
                Fortresses.addFortress(FortressInfo(f.id!!, f.name!!, f.loc!!.lon, f.loc!!.lat, f.users!!, f.days!!, type, f.vision, f.alliesnb, f.userslist))
                val icon = icons.fromResource(when (type) {
                    FortressMapInfo.Type.OWNER -> R.drawable.marker_own
                    FortressMapInfo.Type.ALLIED -> R.drawable.marker_allied
                    else -> R.drawable.marker_other
                })
                // Holders fill even before the map is ready; only the markers need the map.
                map?.let {
                    fortressesMapInfo.add(FortressMapInfo(f.id!!, it.addMarker(MarkerOptions().position(LatLng(f.loc!!.lat, f.loc!!.lon))
                            .title(f.name).snippet(getString(R.string.mapFortressPlayers, f.users)).icon(icon)), type))
                }
            }
            for (i in vision.interests!!) {
                // Any game other than "waves" gets the scavenging type and icon.
                val waves = i.game == "waves"
                Towers.addTower(TowersInfo(i.id!!, i.loc!!.lat, i.loc!!.lon, i.hp!!, i.nextGame,
                        if (waves) TowerMapInfo.Type.WAVES else TowerMapInfo.Type.SCAVENGING))
                val icon = icons.fromResource(if (waves) R.drawable.marker_waves else R.drawable.marker_scavenging)
                map?.let {
                    towersMapInfo.add(TowerMapInfo(i.id, it.addMarker(MarkerOptions().position(LatLng(i.loc!!.lat, i.loc!!.lon))
                            .title(getString(if (waves) R.string.mapWavesTower else R.string.mapScavengingTower))
                            .snippet(getString(R.string.mapTowerLife, i.hp)).icon(icon))))
                }
            }
            // Of the fortresses whose vision the player shares, the nearest whose zone holds him
            nearest = null
            val here = lastLocation
            if (here != null) {
                var best = Float.MAX_VALUE
                // Distances are in metres; with vision 100, a fortress 80 m away qualifies while
                // one 120 m away does not, and of two qualifying the closer wins.
                for ((id, f) in Fortresses.fortressesMap.filter(VisionZoneFilter)) {
                    val distance = FloatArray(1)
                    Location.distanceBetween(here.latitude, here.longitude, f.Lat, f.Lon, distance)
                    if (distance[0] <= f.vision!! && distance[0] < best) {
                        best = distance[0]
                        nearest = id
                    }
                }
            }
            // Recentres the camera on the player after the markers are redrawn.
            moveCamera()
        }
    }

    /**
     * Loads the notifications since the last ones seen, then shows them all.
     */
    inner class GetNotificationsClass : MapTask(GetNotificationsErrorToken()) {
        /**
         * Both alerts close the task, through the activity's shared closeAll builder.
         */
        override val alert503 = closeAll
        override val alert500 = closeAll
        private lateinit var notifs: List<ObjectNotif>

        /**
         * Asks only for notifications since the saved date.
         */
        override fun request() = HRAndroidAPI.User.getNotifications(applicationContext,
                MySharedPreferences.getPreferencesLong(getString(R.string.preference_notifications), applicationContext))

        override fun read(body: String) {
            notifs = Gson().fromJson(body, GetNotificationsListToken().type)
        }

        override fun done(success: Boolean) {
            if (!success) return
            // Newest first, each once; the next call asks from the newest date, whose second may hold more
            for (n in notifs) if (UserInfo.notifs.none { it.targetID == n.id }) UserInfo.notifs.add(0, Notifs(n.id!!, n.type!!, n.parameter, n.date!!))
            // An empty answer leaves the saved date unchanged.
            notifs.maxOfOrNull { it.date!! }?.let {
                MySharedPreferences.setPreferencesLong(getString(R.string.preference_notifications), it, applicationContext)
            }
            // The screen opens even when no new notification arrived.
            startActivity(Intent(mapBoxInit, Notifications::class.java))
        }
    }

    /**
     * Starts the game of a tower (PATCH /interests/{id}), then opens the game it names.
     */
    inner class AccessPointOfInterest(private val id: String) : MapTask(AccessPointOfInterestErrorToken()) {
        override val alert503 = AccessPointOfInterestMaintenanceAlert(this)
        override val alert500 = AccessPointOfInterestServerErrorAlert(this)
        private lateinit var interest: ObjectInterest

        override fun request() = HRAndroidAPI.Interest.patchInterest(applicationContext, id)

        override fun read(body: String) {
            interest = Gson().fromJson(body, AccessPointOfInterestObjectInterestToken().type)
        }

        override fun done(success: Boolean) {
            // The answered game name chooses what opens; an unknown name opens nothing.
            if (success) launchGame(interest.game)
        }
    }

    /**
     * When the map opens, a game under way (GET /minigame, its tower) resumes.
     */
    inner class LauncherGameClass : MapTask(LauncherGameErrorToken(), false) {
        override val alert503 = LauncherGameMaintenanceAlert(this)
        override val alert500 = LauncherGameServerErrorAlert(this)
        private lateinit var tower: ObjectInterest

        /**
         * Runs silently once the player is loaded.
         */
        override fun request() = HRAndroidAPI.Minigame.getMinigame(applicationContext)

        override fun read(body: String) {
            tower = Gson().fromJson(body, AccessPointOfInterestObjectInterestToken().type)
        }

        override fun done(success: Boolean) {
            if (success) {
                // A 200 means a game is under way: the notice shows and the game reopens.
                alert(getString(R.string.mapGameUnderWayMSG), getString(R.string.mapGameUnderWay), LauncherGameDialogBuilder).show()
                launchGame(tower.game)
            } else if (error != null) {
                alert(error!!.desc!!, getString(R.string.mapGameUnderWay), LauncherGameErrorDialog).show()
            }
        }
    }

    /**
     * Loads the grid of the scavenging game under way (GET /scavenging) and opens the game.
     */
    inner class GetScavengingClass : MapTask(GetScavengingErrorToken()) {
        override val alert503 = GetScavengingMaintenanceAlert(this)
        override val alert500 = GetScavengingServerErrorAlert(this)
        private lateinit var grid: ObjectScavenging.GridScavenging

        override fun request() = HRAndroidAPI.Scavenging.getScavenging(applicationContext)

        override fun read(body: String) {
            grid = Gson().fromJson(body, GetScavengingGridScavengingToken().type)
        }

        override fun done(success: Boolean) {
            if (!success) return
            // The builder is reset first so the previous grid's state does not mix with the new
            // one.
            ScavengingBuilder.reset()
            // The game opens only when parseGrid accepts the grid.
            if (ScavengingBuilder.parseGrid(grid)) startActivity(Intent(mapBoxInit, Scavenging::class.java))
        }
    }

    /**
     * Loads the waves of the radio wave game under way (GET /waves) and opens the game.
     */
    inner class GetRadiowaveClass : MapTask(GetRadiowaveErrorToken()) {
        override val alert503 = GetRadiowaveMaintenanceAlert(this)
        override val alert500 = GetRadiowaveServerErrorAlert(this)
        private lateinit var param: ObjectRadiowave.ParamRadiowave

        override fun request() = HRAndroidAPI.Radiowave.getRadiowave(applicationContext)

        override fun read(body: String) {
            param = Gson().fromJson(body, GetRadiowaveParamToken().type)
        }

        override fun done(success: Boolean) {
            if (!success) return
            // Reset before parse, as for scavenging, but the game opens without a check on the
            // result.
            RadiowaveBuilder.reset()
            RadiowaveBuilder.parse(param)
            startActivity(Intent(mapBoxInit, RadioWave::class.java))
        }
    }

    /**
     * Founds a fortress (POST /fortresses) at the player's position.
     */
    inner class FortressCreateClass(private val name: String) : MapTask(FortressCreateErrorToken()) {
        override val alert503 = FortressCreateMaintenanceAlert(this)
        override val alert500 = FortressCreateServerErrorAlert(this)
        private lateinit var fortress: ObjectFortress

        override fun request() = HRAndroidAPI.Fortress.putFortress(applicationContext, name)

        override fun read(body: String) {
            fortress = Gson().fromJson(body, FortressCreateObjectFortressToken().type)
        }

        override fun done(success: Boolean) {
            if (!success) return
            // The new fortress's id comes from the answer.
            UserInfo.fortressID = fortress.id
            OwnerFortressInfo.reset()
            updateButtons()
            // Restarts the refresh so the new fortress loads and shows as own.
            startRefresh()
        }
    }

    /**
     * Joins the panel's fortress; on success its id becomes the player's fortress without
     * reloading the player.
     */
    inner class JoinFortressClass(private val id: String) : MapTask(JoinFortressErrorToken()) {
        override val alert503 = JoinFortressMaintenanceAlert(this)
        override val alert500 = JoinFortressServerErrorAlert(this)

        override fun request() = HRAndroidAPI.User.joinFortress(applicationContext, id)

        override fun done(success: Boolean) {
            if (!success) return
            UserInfo.fortressID = id
            OwnerFortressInfo.reset()
            fortressPanel.visibility = View.GONE
            updateButtons()
            startRefresh()
        }
    }

    /**
     * Both a success and a 404 end in fortressGone; the 404 goes through onPostExecute since
     * ownFortress is true.
     */
    inner class LeaveFortressClass : MapTask(LeaveFortressErrorToken(), ownFortress = true) {
        override val alert503 = LeaveFortressMaintenanceAlert(this)
        override val alert500 = LeaveFortressServerErrorAlert(this)

        override fun request() = HRAndroidAPI.User.leaveFortress(applicationContext)

        override fun done(success: Boolean) {
            if (success) fortressGone()
        }
    }

    /**
     * Asks the own fortress to vote on an alliance with this one.
     */
    inner class AskAllianceClass(private val id: String) : MapTask(AskAllianceErrorToken()) {
        override val alert503 = AskAllianceMaintenanceAlert(this)
        override val alert500 = AskAllianceServerErrorAlert(this)

        override fun request() = HRAndroidAPI.Fortress.askAlliance(applicationContext, id)

        override fun done(success: Boolean) {
            // Only a notice: the alliance itself waits on the fortress vote.
            if (success) toast(getString(R.string.mapAllianceAsked))
        }
    }

    /**
     * Asks the own fortress to vote on pillaging this one.
     */
    inner class AskPillageClass(private val id: String) : MapTask(AskPillageErrorToken()) {
        override val alert503 = AskPillageMaintenanceAlert(this)
        override val alert500 = AskPillageServerErrorAlert(this)

        override fun request() = HRAndroidAPI.Fortress.askPillage(applicationContext, id)

        override fun done(success: Boolean) {
            // Only a notice: the pillage itself waits on the fortress vote.
            if (success) toast(getString(R.string.mapPillageAsked))
        }
    }

    /**
     * Loads the own fortress (GET /fortresses/mine/detail): its detail, players and allies; tells
     * of an attack not yet told of; show opens its panel, else (in the refresh) the vision reloads.
     */
    inner class MyFortressGetClass(private val show: Boolean) : MapTask(MyFortressErrorToken(), show, true) {
        /**
         * The refresh passes false, so progress is off then and the loop shows no spinner.
         */
        override val alert503 = MyFortressMaintenanceAlert(this)
        override val alert500 = MyFortressServerErrorAlert(this)

        override fun request() = HRAndroidAPI.Fortress.getMyFortressDetail(applicationContext)

        override fun read(body: String) {
            val d: ObjectFortressDetail = Gson().fromJson(body, MyFortressDetailTypeToken().type)
            Fortresses.addFortressDetail(FortressDetailInfo(d.id!!, d.name!!, d.users!!, d.maxusers!!, d.hp!!, d.maxhp!!, d.days!!,
                    d.polls, d.toally, d.allies, d.lastattack, d.lastattackdamage, d.teleporterlevel))
            // The lists are replaced, not merged; a null allies or toally list leaves them empty.
            OwnerFortressInfo.players.clear()
            OwnerFortressInfo.players.addAll(d.users!!)
            OwnerFortressInfo.allies.clear()
            d.allies?.let { OwnerFortressInfo.allies.addAll(it) }
            OwnerFortressInfo.toAlly.clear()
            d.toally?.let { OwnerFortressInfo.toAlly.addAll(it) }
        }

        override fun done(success: Boolean) {
            if (!success) return
            // In the refresh, the vision reloads only after the allies above are stored.
            if (!show) UpdateVisionClass().execute(null as Void?)
            val detail = Fortresses.getFortressDetail()!!
            val lastAttack = getString(R.string.preference_last_attack)
            // With 100 saved and an attack at 150, the alert shows and 150 is saved; the next
            // refresh finds 150 > 150 false.
            if (detail.lastAttack != null && detail.lastAttack > MySharedPreferences.getPreferencesLong(lastAttack, applicationContext)) {
                // Saved before showing, so each attack is told of once.
                MySharedPreferences.setPreferencesLong(lastAttack, detail.lastAttack, applicationContext)
                alert(getString(R.string.mapAttackMSG, detail.lastAttackDamage), getString(R.string.mapAttack), AttackDialog).show()
            }
            if (show) showFortressInfo(FortressMapInfo.Type.OWNER, detail.id)
        }
    }

    /**
     * Loads the fortress inventory, then opens it, or goes on to the buildings for the laboratory.
     */
    inner class FortressGetInvClass(private val openLab: Boolean) : MapTask(FortressGetInvErrorToken(), ownFortress = true) {
        override val alert503 = FortressGetInvMaintenanceAlert(this)
        override val alert500 = FortressGetInvServerErrorAlert(this)

        override fun request() = HRAndroidAPI.Fortress.getMyFortressInventory(applicationContext)

        override fun read(body: String) {
            val inventory: ObjectInventory = Gson().fromJson(body, FortressGetInvInventoryToken().type)
            // Cleared before filling so items no longer held disappear.
            OwnerFortressInfo.inventory.clear()
            OwnerFortressInfo.size = inventory.size
            inventory.items?.forEach { OwnerFortressInfo.inventory[it.type!!] = it.amount!! }
        }

        override fun done(success: Boolean) {
            if (!success) return
            // onPostExecute hid the spinner before done, so start() is not blocked here.
            if (openLab) start(FortressGetBuildingClass())
            else startActivity(Intent(mapBoxInit, FortressInventoryActivity::class.java))
        }
    }

    /**
     * Loads the buildings with what each needs, as the laboratory tabs do, then opens the laboratory.
     */
    inner class FortressGetBuildingClass : MapTask(FortressGetBuildingErrorToken(), ownFortress = true) {
        override val alert503 = FortressGetBuildingMaintenanceAlert(this)
        override val alert500 = FortressGetBuildingServerErrorAlert(this)

        override fun request() = HRAndroidAPI.Fortress.getMyFortressBuildings(applicationContext)

        override fun read(body: String) {
            val buildings: List<ObjectBuildings> = Gson().fromJson(body, FortressGetBuildingBuildingsToken().type)
            OwnerFortressInfo.building.clear()
            OwnerFortressInfo.craftBuilds.clear()
            // All levels first: a requirement may name a building later in the list
            for (build in buildings) OwnerFortressInfo.building[build.name!!] = build.level!!
            // An item or building not owned counts as -1, so even a need of 0 fails: recipe wood 5
            // with 3 owned is not craftable; no recipe and no requirements is.
            for (build in buildings) {
                val items = HashMap<String, Int>()
                build.recipe?.forEach { items[it.type!!] = it.amount!! }
                val builds = HashMap<String, Int>()
                build.requirements?.forEach { builds[it.name!!] = it.level!! }
                // Craftable when every item and building needed is owned, in amount and level
                val craftable = items.all { (OwnerFortressInfo.inventory[it.key] ?: -1) >= it.value } &&
                        builds.all { (OwnerFortressInfo.building[it.key] ?: -1) >= it.value }
                // Keyed by name; a later entry with the same name replaces an earlier one.
                OwnerFortressInfo.craftBuilds[build.name!!] = CraftableBuilding(build.name!!, build.level!!, items, builds, craftable, build.endtime)
            }
        }

        override fun done(success: Boolean) {
            // Opens on tab 0, the gathering page of the laboratory pager.
            if (success) startActivity(Intent(mapBoxInit, FortressLabActivity::class.java).putExtra("tab", 0))
        }
    }

    /**
     * Loads the polls of the own fortress (GET /polls), then opens the votes.
     */
    inner class FortressGetVoteClass : MapTask(FortressGetVoteErrorToken(), ownFortress = true) {
        override val alert503 = FortressGetVoteMaintenanceAlert(this)
        override val alert500 = FortressGetVoteServerErrorAlert(this)

        override fun request() = HRAndroidAPI.Poll.getPollList(applicationContext)

        override fun read(body: String) {
            val list: ObjectPollList = Gson().fromJson(body, FortressGetVotePollListToken().type)
            OwnerFortressInfo.polls.clear()
            for (p in list.polls!!) {
                // Any other question yields a null type.
                val question = when (p.question) {
                    "ally" -> Poll.Type.ALLY
                    "pillage" -> Poll.Type.PILLAGE
                    else -> null
                }
                // Keyed by id; a missing own or target inventory stays null.
                OwnerFortressInfo.polls[p.id!!] = Poll(p.id!!, question, p.targetname!!,
                        p.owninventory?.associateTo(HashMap()) { it.type!! to it.amount!! },
                        p.targetinventory?.associateTo(HashMap()) { it.type!! to it.amount!! },
                        p.yesvotes!!, p.novotes!!, p.closetime!!, p.alreadyvoted!!)
            }
        }

        override fun done(success: Boolean) {
            if (success) startActivity(Intent(mapBoxInit, FortressPollActivity::class.java))
        }
    }

    /**
     * Loads the chat of the own fortress, then opens it.
     */
    inner class GetChatClass : MapTask(GetChatErrorToken(), ownFortress = true) {
        override val alert503 = GetChatMaintenanceAlert(this)
        override val alert500 = GetChatServerErrorAlert(this)

        override fun request() = HRAndroidAPI.Fortress.getMyFortressChat(applicationContext)

        override fun read(body: String) {
            val messages: ArrayList<ObjectMessage> = Gson().fromJson(body, GetChatMessagesToken().type)
            // The whole chat list is replaced by the answer.
            OwnerFortressInfo.messages = messages
        }

        override fun done(success: Boolean) {
            if (success) startActivity(Intent(mapBoxInit, FortressChatActivity::class.java))
        }
    }

    /**
     * Loads the player's inventory, then opens it: type 1 near the own fortress (deposit), 2 when
     * the own fortress has a teleporter, else 0.
     */
    inner class PlayerInventoryClass : MapTask(PlayerInventoryErrorToken()) {
        override val alert503 = PlayerInventoryMaintenanceAlert(this)
        override val alert500 = PlayerInventoryServerErrorAlert(this)

        override fun request() = HRAndroidAPI.User.getMyInventory(applicationContext)

        override fun read(body: String) {
            val inventory: ObjectInventory = Gson().fromJson(body, PlayerInventoryTypeToken().type)
            UserInfo.inventory.clear()
            inventory.items?.forEach { UserInfo.inventory[it.type!!] = it.amount!! }
            UserInfo.size = inventory.size
            UserInfo.maxsize = inventory.maxsize
        }

        override fun done(success: Boolean) {
            if (!success) return
            // Own fortress nearest gives 1 even with a teleporter; another fortress nearest and
            // teleporter level 2 gives 2; no detail gives 0.
            val type = when {
                nearest != null && nearest == UserInfo.fortressID -> 1
                (Fortresses.getFortressDetail()?.teleporterLevel ?: 0) > 0 -> 2
                else -> 0
            }
            val intent = Intent(mapBoxInit, PlayerInventoryActivity::class.java)
            intent.putExtra("type", type)
            // Passed whatever the type, so it may be null.
            intent.putExtra("nearest", nearest)
            startActivity(intent)
        }
    }

    companion object {
        private val TAG = MapBoxInit::class.java.simpleName
        /**
         * Ten seconds between refreshes, counted from when each run reposts itself.
         */
        private const val REFRESH_INTERVAL = 10000L
    }
}
