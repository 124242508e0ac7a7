/*
 * Runs a board game on a four-column grid whose cells, energy and rewards live in the shared
 * ScavengingBuilder state, and sends each move to the server. A first tap selects a cell. A second
 * tap on the same cell asks the server to remove it, and a tap on an eligible neighbour asks to
 * move it. patchScavenging sends the request, lets ScavengingBuilder parse the reply, and redraws
 * through resetSelect, while the loading flag keeps other taps out. Leaving goes through
 * exitScavenging, which sends a delete request and opens the rewards screen when rewards were won.
 * A tutorial overlay draws the board from ScavengingBuilderTuto until its last step is passed,
 * then stores a flag so it is not shown again.
 */
package com.zallazo.tower.scavenging

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.zallazo.R
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.api.jsonobject.ObjectScavenging
import com.zallazo.map.MapBoxInit
import com.zallazo.preference.MySharedPreferences
import com.zallazo.tower.ViewResourcesWonActivity
import com.zallazo.tower.scavenging.ScavengingBuilder.energy
import com.zallazo.tower.scavenging.ScavengingBuilder.item
import com.zallazo.tower.scavenging.ScavengingBuilder.number
import com.zallazo.tower.scavenging.ScavengingBuilder.rewards
import com.zallazo.tower.scavenging.ScavengingBuilder.slab
import com.zallazo.user.LoginActivity
import com.zallazo.utils.StringUtils
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.Timer
import java.util.TimerTask

class Scavenging : AppCompatActivity() {

    private lateinit var energyText: TextView
    private lateinit var adapter: ImageAdapter
    /**
     * Index of the chosen cell in the grid's row-by-row order, or -1 when none is chosen.
     * isMovable reads slab[selected], so it is only called after this is set.
     */
    var selected = -1
    /**
     * True from a handled tap until the board is redrawn, so a second tap cannot start another
     * request while one is running.
     */
    private var loading = false
    /**
     * Made visible only by the timer in refreshView, once energy drops below 10.
     */
    internal lateinit var endGame : Button
    private var frameTutorial : LinearLayout ?= null
    private var textTutorial : TextView ?= null
    /**
     * Shown and hidden together with the tutorial frame.
     */
    private var blocker: LinearLayout ?= null

    /**
     * Back goes through the same confirmation dialog as the leave button instead of closing the
     * screen directly.
     */
    override fun onBackPressed() {
        leaveScavenging()
    }

    /**
     * Allows a move only to a cell with a lower slab value that shares a side with the selected
     * cell in the 4-wide grid. With selected = 5, the neighbours are 4, 6, 1 and 9, and 9 passes
     * only if slab[9] < slab[5].
     */
    private fun isMovable(position: Int): Boolean {
        if (slab[position] < slab[selected]) {
            // Cells across a row's edge are not neighbours, as ImageAdapter draws them
            if (position == selected - 1 && selected % 4 != 0) return true
            if (position == selected + 1 && selected % 4 != 3) return true
            // A step of 4 is one row up or down, so it needs no edge check.
            if (position == selected - 4) return true
            if (position == selected + 4) return true
        }
        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scavenging)
        endGame = findViewById(R.id.endGame)
        energyText = findViewById(R.id.energyText)
        energyText.text = getString(R.string.energy, energy)

        // The adapter draws from the same ScavengingBuilder arrays and starts with no selection,
        // since selected is still -1 here.
        adapter = ImageAdapter(applicationContext, slab, item, number, selected)
        val gridView: GridView = findViewById(R.id.grid_view)
        gridView.adapter = adapter

        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Taps count only while idle and with at least 10 energy. This is the same
                // threshold below which refreshView shows the end button.
                if (!loading && energy >= 10) {
                    loading = true
                    if (selected == -1) {
                        // A first tap only marks the cell, and refreshView clears loading again at
                        // once.
                        selected = position
                        refreshView()
                    } else if (position == selected) {
                        Log.d(TAG, "remove $position")
                        // The server expects its own cell order, so the index goes through
                        // getPosition. The destination is 0 because a removal has none.
                        mPatchScavenging = patchScavenging("remove", getPosition(selected), 0)
                        mPatchScavenging!!.execute(null)
                    } else if (isMovable(position)) {
                        Log.d(TAG, "remove from $selected to $position")
                        // Both ends are converted, and loading stays true until onPostExecute
                        // redraws.
                        mPatchScavenging = patchScavenging("move", getPosition(selected), getPosition(position))
                        mPatchScavenging!!.execute(null)
                    } else {
                        // Any other tap drops the selection without contacting the server.
                        resetSelect()
                    }
                }
            }
        }

        blocker = findViewById(R.id.blocker)
        frameTutorial = findViewById(R.id.tutoFrame)
        textTutorial = findViewById(R.id.tutoText)
        checkTutorial()
    }

    /**
     * Turns a row-by-row grid index into column times six plus row. For position 9 (row 2, column
     * 1) this gives 1 * 6 + 2 = 8.
     */
    private fun getPosition(position: Int): Int {
        return (position % 4) * 6 + position / 4
    }

    fun resetSelect() {
        selected = -1
        refreshView()
    }

    /**
     * Redraws energy and board from ScavengingBuilder and ends the tap cycle by clearing loading.
     * When energy is below 10, it schedules the end button to appear after 1500 ms. The TimerTask
     * runs off the main thread, so the view change is posted through runOnUiThread. Any earlier
     * timer is cancelled first, so only one stays pending.
     */
    private fun refreshView() {
        energyText.text = getString(R.string.energy, energy)
        adapter.refresh(slab, item, number, selected)
        if (energy < 10) {
            endTimer?.cancel()
            val timer = Timer()
            endTimer = timer
            timer.schedule(object : TimerTask() {
                override fun run() {
                    this@Scavenging.runOnUiThread {
                        endGame.visibility = View.VISIBLE
                    }
                }
            }, 1500)
        }
        loading = false
    }

    // The one timer that shows the end button; a redraw replaces it and the screen's end stops it
    private var endTimer: Timer? = null

    override fun onDestroy() {
        // Stops a pending timer so its task does not run after the screen is gone.
        endTimer?.cancel()
        super.onDestroy()
    }

    /**
     * The View parameter gives this a click-handler signature and is not read.
     */
    fun leaveGame(view: View) {
        leaveScavenging()
    }

    /**
     * Unlike leaveGame, sends the exit request at once with no confirmation.
     */
    fun endGame(view: View) {
        mExitScavenging = exitScavenging()
        mExitScavenging!!.execute(null)
    }

    /**
     * OK starts exitScavenging, while cancel only closes the dialog and keeps the game running.
     */
    private fun leaveScavenging() {
        this.alert(getString(R.string.quitScavengingMSG), getString(R.string.quitScavenging)) {
            positiveButton("OK") {
                mExitScavenging = exitScavenging()
                mExitScavenging!!.execute(null)
            }
            negativeButton(getString(R.string.cancel)) { }
        }.show()
    }


    private fun checkTutorial() {
        // The flag is stored only when the tutorial's last step is dismissed, so until then the
        // tutorial opens every time this screen is created.
        if (MySharedPreferences.getPreferenceBoolean(getString(R.string.tutorial_scavenging), applicationContext)) {
            frameTutorial!!.visibility = View.GONE
            blocker!!.visibility = View.GONE
        } else showTutorial()
    }

    /**
     * Draws the board from ScavengingBuilderTuto, with its own selection, and leaves this screen's
     * selected untouched.
     */
    private fun updateFromTutorial() {
        energyText.text = getString(R.string.energy, ScavengingBuilderTuto.energy)
        adapter.refresh(ScavengingBuilderTuto.slab, ScavengingBuilderTuto.item, ScavengingBuilderTuto.number, ScavengingBuilderTuto.selected)
    }

    /**
     * Lets the tutorial be replayed even after its flag is stored.
     */
    fun viewTutorial(view: View) {
        showTutorial()
    }

    private fun showTutorial() {
        // The reset must come first, so the step index and board start from the beginning before
        // text and board are drawn.
        ScavengingBuilderTuto.reset()
        blocker!!.visibility = View.VISIBLE
        frameTutorial!!.visibility = View.VISIBLE
        textTutorial!!.text = StringUtils.fromHTML(getString(ScavengingBuilderTuto.listTutorial[ScavengingBuilderTuto.indexTuto]))
        updateFromTutorial()
        frameTutorial!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each tap on the frame advances one step while another remains. With 5 steps,
                // taps at index 0 to 3 advance and the tap at index 4 closes the tutorial.
                if (ScavengingBuilderTuto.indexTuto + 1 < ScavengingBuilderTuto.listTutorial.size) {
                    ScavengingBuilderTuto.nextStep()
                    updateFromTutorial()
                    textTutorial!!.text = StringUtils.fromHTML(getString(ScavengingBuilderTuto.listTutorial[ScavengingBuilderTuto.indexTuto]))
                } else {
                    // Redraws the real game state over the tutorial board and clears the
                    // selection.
                    resetSelect()
                    blocker!!.visibility = View.GONE
                    frameTutorial!!.visibility = View.GONE
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_scavenging), true, applicationContext)
                }
            }
        })
    }

    // async call API

    inner class patchScavenging(private val type: String, private val from: Int, private val to: Int) : AsyncTask<Void, Void, Boolean>() {

        /**
         * Set in the background and read in onPostExecute to choose an alert or toast. connected
         * starts true and turns false on a null connection or an IO error.
         */
        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        /**
         * Sends the move or removal and reads the one-line JSON reply into ObjectScavenging.
         * ScavengingBuilder.parse applies it to the shared state that resetSelect later draws. On
         * 200 the return value is the negation of parse's result; every other path returns false.
         */
        override fun doInBackground(vararg params: Void): Boolean {
            val connection = com.zallazo.api.HRAndroidAPI.Scavenging.patchScavenging(applicationContext, type, from, to)
            try {
                if (connection != null) {
                    when (connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            val response = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8")).readLine()
                            val scavenging = Gson().fromJson<ObjectScavenging>(response)
                            return if (ScavengingBuilder.parse(scavenging))
                                false
                            else
                                true
                        }

                        // A 404 leaves the game for MapBoxInit and closes this screen.
                        HttpURLConnection.HTTP_NOT_FOUND -> {
                            val intent = Intent(applicationContext, MapBoxInit::class.java)
                            startActivity(intent)
                            finish()
                        }

                        HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                        HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                        else -> {
                            // Other codes read the first line of the error stream, if there is
                            // one, as an ObjectError. A 401 whose error field is "unauthorized"
                            // clears the token in memory and in preferences, then opens
                            // LoginActivity.
                            val errorResponse = connection.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            val objectError = errorResponse?.let { Gson().fromJson<ObjectError>(it) }
                            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && objectError?.error == "unauthorized") {
                                Token.token = null
                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", applicationContext)
                                val intent = Intent(applicationContext, LoginActivity::class.java)
                                startActivity(intent)
                                finish()
                                return false
                            }
                        }
                    }
                } else connected = false
            } catch (e: IOException) {
                e.printStackTrace()
                // An IO failure, including one while reading the response code, is reported as no
                // connection.
                connected = false
            } catch (e: JsonParseException) {
                // A malformed body is only logged, so onPostExecute shows no message and just
                // redraws.
                e.printStackTrace()
            } finally {
                // Runs on every path, including the early returns.
                connection?.disconnect()
            }
            return false
        }

        /**
         * Runs on the main thread. It shows the matching alert, whose OK or cancel closes the
         * whole task of activities, or a no-connection toast. It then clears the selection and
         * redraws, whatever the outcome.
         */
        override fun onPostExecute(result: Boolean?) {
            mPatchScavenging = null
            if (maintenanceServer) {
                val build = this@Scavenging.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") {
                        this@Scavenging.finishAffinity()
                    }
                    onCancelled {
                        this@Scavenging.finishAffinity()
                    }
                }
                build.show()
            }
            if (errorServer) {
                val build = this@Scavenging.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") {
                        this@Scavenging.finishAffinity()
                    }
                    onCancelled {
                        this@Scavenging.finishAffinity()
                    }
                }
                build.show()
            }
            if (!connected)
                this@Scavenging.toast(getString(R.string.noConnection))

            resetSelect()
            // resetSelect has already cleared loading through refreshView.
            loading = false
        }

        override fun onCancelled() {
            // Dropping the reference lets a later tap store a new task.
            mPatchScavenging = null
        }
    }

    private var mPatchScavenging: patchScavenging? = null

    inner class exitScavenging : AsyncTask<Void, Void, Boolean>() {

        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true


        /**
         * Sends the delete request. Only a 200 returns true, which makes onPostExecute call
         * moveActivity.
         */
        override fun doInBackground(vararg params: Void): Boolean {
            val connection = com.zallazo.api.HRAndroidAPI.Scavenging.deleteScavenging(applicationContext)
            try {
                if (connection != null) {
                    when (connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            Log.i(TAG, connection.responseCode.toString() + " : " + connection.responseMessage)
                            return true
                        }

                        HttpURLConnection.HTTP_NOT_FOUND -> {
                            val intent = Intent(applicationContext, MapBoxInit::class.java)
                            startActivity(intent)
                            finish()
                        }

                        HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                        HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                        else -> {
                            val errorResponse = connection.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            val error = errorResponse?.let { Gson().fromJson<ObjectError>(it) }
                            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                Log.e(TAG, error.error + " : " + error.desc)
                                Token.token = null
                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", applicationContext)
                                val intent = Intent(this@Scavenging, LoginActivity::class.java)
                                startActivity(intent)
                                finish()
                                return false
                            }
                        }
                    }
                } else connected = false
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            // Same alert and toast handling as patchScavenging, but the screen then closes instead
            // of redrawing.
            mExitScavenging = null
            if (maintenanceServer) {
                val build = this@Scavenging.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") {
                        this@Scavenging.finishAffinity()
                    }
                    onCancelled {
                        this@Scavenging.finishAffinity()
                    }
                }
                build.show()
            }
            if (errorServer) {
                val build = this@Scavenging.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") {
                        this@Scavenging.finishAffinity()
                    }
                    onCancelled {
                        this@Scavenging.finishAffinity()
                    }
                }
                build.show()
            }
            if (!connected)
                this@Scavenging.toast(getString(R.string.noConnection))

            // doInBackground always returns a Boolean. It is true only on HTTP 200. The 503 and 500
            // alerts close the screen themselves, once seen.
            if (result!!)
                this@Scavenging.moveActivity()
            // On a failed request with no alert, the screen still closes.
            if (!maintenanceServer && !errorServer) finish()
        }

        override fun onCancelled() {
            mExitScavenging = null
        }
    }

    /**
     * Opens ViewResourcesWonActivity with type "scavenging" only when rewards holds something.
     * Either way this screen finishes.
     */
    private fun moveActivity() {
        if (!rewards.isEmpty()) {
            val intent = Intent(this, ViewResourcesWonActivity::class.java)
            val bundle = Bundle()
            bundle.putString("type", "scavenging")
            intent.putExtras(bundle)
            startActivity(intent)
        }
        finish()
    }

    private var mExitScavenging: exitScavenging? = null

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = Scavenging::class.java.simpleName
    }

}
