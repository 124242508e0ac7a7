/*
 * A puzzle screen where the player turns four knobs to set the amplitude and period of two sine
 * waves until their sum matches a target sum, whose four values come from RadiowaveBuilder. Each
 * knob's progress (0 to 100) maps linearly onto an amplitude in 0.3..1 or a period value in
 * 0.5..2. Every knob change redraws three graphs and checks whether all four values lie within
 * 0.15 of their targets. The chronometer starts on the first knob touch and is paused while the
 * tutorial overlay is shown. On a win, the knobs animate to the exact targets and a background
 * request stores the returned reward amounts in RadiowaveBuilder.rewards before endGame opens the
 * rewards screen.
 */
package com.zallazo.tower.radiowave

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.TextView
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.api.jsonobject.ObjectRadiowave
import com.zallazo.map.MapBoxInit
import com.zallazo.preference.MySharedPreferences
import com.zallazo.tower.ViewResourcesWonActivity
import com.zallazo.user.LoginActivity
import com.zallazo.utils.StringUtils
import com.sdsmdg.harjot.crollerTest.Croller
import com.sdsmdg.harjot.crollerTest.OnCrollerChangeListener
import com.softmoore.android.graphlib.Function
import com.softmoore.android.graphlib.Graph
import com.softmoore.android.graphlib.GraphView
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.Random
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class RadioWave : AppCompatActivity(){

    /**
     * Knob and overlay views are looked up in onCreate and are only used after that, which is why
     * the code dereferences them with !!.
     */
    private var periodABtn : Croller? = null
    private var amplitudeABtn : Croller? = null
    private var periodBBtn : Croller? = null
    private var amplitudeBBtn : Croller? = null
    private var frameTutorial : LinearLayout? = null
    private var textTutorial : TextView? = null
    private var blocker : LinearLayout? = null
    /**
     * Counts time from the player's first knob touch and stops on a win; showTutorial pauses it
     * and restores the elapsed time.
     */
    var chrono : Chronometer? = null

    /**
     * Holds the running reward request; both onPostExecute and onCancelled reset it to null.
     */
    private var mPatchRadiowave : patchRadiowave? = null

    companion object {
        private val TAG = RadioWave::class.java.simpleName
        /**
         * Amplitude bounds for the knob mapping: progress 50 gives 0.5 * 0.7 + 0.3 = 0.65.
         */
        private const val amplitudeMax = 1f
        private const val amplitudeMin = 0.3f
        /**
         * Period bounds for the knob mapping: progress 50 gives 0.5 * 1.5 + 0.5 = 1.25.
         */
        private const val periodMax = 2f
        private const val periodMin = 0.5f
    }

    /**
     * Phase offset in whole cycles; wave A has none, while wave B's 0.5 shifts it by half a cycle,
     * which flips its sign.
     */
    private var originA = 0f
    /**
     * The A and B target values are real wave parameters, not knob percentages; onCreate fills
     * them from RadiowaveBuilder.
     */
    private var periodA = 0f
    private var amplitudeA = 0f

    private var originB = 0.5f
    private var periodB = 0f
    private var amplitudeB = 0f

    /**
     * The player's knob positions as progress values, converted by getPeriod and getAmplitude
     * whenever they are used.
     */
    private var periodOwnA = 0
    private var amplitudeOwnA = 0
    private var periodOwnB = 0
    private var amplitudeOwnB = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.radiowave)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        periodABtn = findViewById(R.id.periodA) as Croller
        amplitudeABtn = findViewById(R.id.amplitudeA) as Croller
        periodBBtn = findViewById(R.id.periodB) as Croller
        amplitudeBBtn = findViewById(R.id.amplitudeB) as Croller
        blocker = findViewById(R.id.blocker) as LinearLayout
        frameTutorial = findViewById(R.id.tutoFrame) as LinearLayout
        textTutorial = findViewById(R.id.tutoText) as TextView
        chrono = findViewById(R.id.timer) as Chronometer

        val random = Random()

        // The builder values are divided by 100, so a stored 125 becomes a period value of 1.25.
        periodA = RadiowaveBuilder.periodA / 100f
        amplitudeA = RadiowaveBuilder.amplitudeA / 100f
        periodB = RadiowaveBuilder.periodB / 100f
        amplitudeB = RadiowaveBuilder.amplitudeB / 100f

        // Starting positions are random in 0..99, so the puzzle starts at a different point on
        // each visit.
        periodOwnA = random.nextInt(100)
        amplitudeOwnA = random.nextInt(100)
        periodOwnB = random.nextInt(100)
        amplitudeOwnB = random.nextInt(100)

        // The knob listeners are attached only after this call, so setting progress here does not
        // trigger them; updateGraph then draws the first frame and runs the win check.
        setupButton()
        updateGraph()

        // The shared flags are reset only after the first updateGraph call, so that first win
        // check uses whatever value of win the builder already held.
        RadiowaveBuilder.win = false
        RadiowaveBuilder.started = false

        // All four listeners work the same way: a progress change stores the value and redraws.
        // The first touch on any knob sets the shared started flag and starts the chronometer from
        // zero, so touching later knobs does not restart it.
        periodABtn!!.setOnCrollerChangeListener(object : OnCrollerChangeListener {
            override fun onProgressChanged(croller: Croller?, progress: Int) {
                periodOwnA = progress
                updateGraph()
            }

            override fun onStartTrackingTouch(croller: Croller?) {
                if(!RadiowaveBuilder.started){
                    RadiowaveBuilder.started = true
                    chrono!!.base = SystemClock.elapsedRealtime()
                    chrono!!.start()
                }
            }

            override fun onStopTrackingTouch(croller: Croller?) {
            }
        })

        amplitudeABtn!!.setOnCrollerChangeListener(object : OnCrollerChangeListener {
            override fun onProgressChanged(croller: Croller?, progress: Int) {
                amplitudeOwnA = progress
                updateGraph()
            }

            override fun onStartTrackingTouch(croller: Croller?) {
                if(!RadiowaveBuilder.started){
                    RadiowaveBuilder.started = true
                    chrono!!.base = SystemClock.elapsedRealtime()
                    chrono!!.start()
                }
            }

            override fun onStopTrackingTouch(croller: Croller?) {
            }
        })

        periodBBtn!!.setOnCrollerChangeListener(object : OnCrollerChangeListener {
            override fun onProgressChanged(croller: Croller?, progress: Int) {
                periodOwnB = progress
                updateGraph()
            }

            override fun onStartTrackingTouch(croller: Croller?) {
                if(!RadiowaveBuilder.started){
                    RadiowaveBuilder.started = true
                    chrono!!.base = SystemClock.elapsedRealtime()
                    chrono!!.start()
                }
            }

            override fun onStopTrackingTouch(croller: Croller?) {
            }
        })

        amplitudeBBtn!!.setOnCrollerChangeListener(object : OnCrollerChangeListener {
            override fun onProgressChanged(croller: Croller?, progress: Int) {
                amplitudeOwnB = progress
                updateGraph()
            }

            override fun onStartTrackingTouch(croller: Croller?) {
                if(!RadiowaveBuilder.started){
                    RadiowaveBuilder.started = true
                    chrono!!.base = SystemClock.elapsedRealtime()
                    chrono!!.start()
                }
            }

            override fun onStopTrackingTouch(croller: Croller?) {
            }
        })

        // Runs last, so the overlay can appear over a screen whose knobs and graphs are already
        // set up.
        checkTutorial()
    }

    /**
     * Pushes the random starting values onto the knobs so their displayed positions match the
     * state used for drawing.
     */
    private fun setupButton(){
        periodABtn!!.progress = periodOwnA
        amplitudeABtn!!.progress = amplitudeOwnA
        periodBBtn!!.progress = periodOwnB
        amplitudeBBtn!!.progress = amplitudeOwnB
    }

    /**
     * Takes a View so it fits Android's signature for a click handler set in a layout. It replays
     * the tutorial from its first page.
     */
    fun viewTutorial(view: View){
        showTutorial()
    }

    /**
     * The preference is written as true only when the player finishes the tutorial, so true means
     * it has been seen and the overlay stays hidden.
     */
    private fun checkTutorial(){
        val showTuto = MySharedPreferences.getPreferenceBoolean(getString(R.string.tutorial_radiowave), applicationContext)

        if(showTuto){
            frameTutorial!!.visibility = View.GONE
            blocker!!.visibility = View.GONE
        } else {
            showTutorial()
        }
    }

    /**
     * Shows the overlay and blocker and steps through RadiowaveBuilderTuto.listTutorial one page
     * per tap. If the timer is running, base minus now is the negative elapsed time: started 30 s
     * ago gives -30000 ms. Resuming with base = now + timeSaved makes the chronometer show 30 s
     * again. If the timer has not started, timeSaved stays 0 and the chronometer is left alone.
     */
    private fun showTutorial(){
        RadiowaveBuilderTuto.indexTuto = 0
        var timeSaved : Long = 0

        if(RadiowaveBuilder.started){
            timeSaved = chrono!!.base - SystemClock.elapsedRealtime()
            chrono!!.stop()
        }

        blocker!!.visibility = View.VISIBLE
        frameTutorial!!.visibility = View.VISIBLE
        textTutorial!!.text = StringUtils.fromHTML(getString(RadiowaveBuilderTuto.listTutorial.get(RadiowaveBuilderTuto.indexTuto)))
        // Each tap moves to the next page. After the last page, the overlay is hidden, the seen
        // flag is stored and the paused timer resumes.
        frameTutorial!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                RadiowaveBuilderTuto.indexTuto++
                if(RadiowaveBuilderTuto.indexTuto < RadiowaveBuilderTuto.listTutorial.size){
                    textTutorial!!.text = StringUtils.fromHTML(getString(RadiowaveBuilderTuto.listTutorial.get(RadiowaveBuilderTuto.indexTuto)))
                } else {
                    frameTutorial!!.visibility = View.GONE
                    blocker!!.visibility = View.GONE

                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_radiowave), true, applicationContext)

                    if(RadiowaveBuilder.started){
                        chrono!!.base = SystemClock.elapsedRealtime() + timeSaved
                        chrono!!.start()
                    }
                }
            }
        })
    }

    enum class TypeValue {
        PERIOD, AMPLITUDE
    }

    /**
     * Rebuilds all three graphs on every call, over x from -π/2 to π/2. The bottom graph's y range
     * is -2..2 because each wave's amplitude is at most 1, so their sum stays within ±2.
     */
    private fun updateGraph(){

// Set up the first sine graph.
        val graphA = Graph.Builder()
                .addFunction(sineA, Color.BLUE)
                .setWorldCoordinates(-Math.PI / 2.0, Math.PI / 2.0, -1.0, 1.0)
                .setXTicks(DoubleArray(0))
                .setYTicks(DoubleArray(0))
                .build()
        val graphViewA = findViewById(R.id.graphViewA) as GraphView
        graphViewA.setGraph(graphA)

// Set up the second sine graph.
        val graphB = Graph.Builder()
                .addFunction(sineB, Color.MAGENTA)
                .setWorldCoordinates(-Math.PI / 2.0, Math.PI / 2.0, -1.0, 1.0)
                .setXTicks(DoubleArray(0))
                .setYTicks(DoubleArray(0))
                .build()
        val graphViewB = findViewById(R.id.graphViewB) as GraphView
        graphViewB.setGraph(graphB)

// Set up the resonant graph.
        val graphC = Graph.Builder()
                .addFunction(sineC, Color.RED)
                .addFunction(sineD, Color.rgb(0, 171, 0))
                .setWorldCoordinates(-Math.PI / 2.0, Math.PI / 2.0, -2.0, 2.0)
                .setXTicks(DoubleArray(0))
                .setYTicks(DoubleArray(0))
                .build()
        val graphViewC = findViewById(R.id.graphViewBottom) as GraphView
        graphViewC.setGraph(graphC)

        // The win flag makes the win sequence run at most once, because the animations below keep
        // calling this method through the knob listeners.
        if(!RadiowaveBuilder.win){
            if(checkWin()){
                chrono!!.stop()
                val labelWin = findViewById(R.id.endGame) as TextView
                labelWin.visibility = View.VISIBLE
                // Set before the animators start: a started animator reports its first value at
                // once, and the knob's listener would run the win check again.
                RadiowaveBuilder.win = true
                animateKnobWin()
                mPatchRadiowave = patchRadiowave()
                mPatchRadiowave!!.execute(null)
            }
        }

    }

    /**
     * The wave functions read the knob fields each time the graph evaluates them, so they always
     * draw the current settings.
     */
    private val sineA = object : Function {
        override fun apply(x: Double): Double {
            return sine(x, originA, getAmplitude(amplitudeOwnA),getPeriod(periodOwnA))
        }
    }

    /**
     * Moves each knob from its current progress to the target's percentage over 1000 ms. Each
     * animation step sets progress, which fires onProgressChanged and redraws, but the win check
     * is skipped because win is already true. The targets are truncated by toInt, so a knob can
     * land up to one step below the exact value.
     */
    private fun animateKnobWin(){
        val animatorPeriodA = ValueAnimator.ofInt(periodABtn!!.progress, getPeriodPercent(periodA))
        animatorPeriodA.duration = 1000
        animatorPeriodA
                .addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    periodABtn!!.progress = value
                }

        animatorPeriodA.start()

        val animatorAmplitudeA = ValueAnimator.ofInt(amplitudeABtn!!.progress, getAmplitudePercent(amplitudeA))
        animatorAmplitudeA.duration = 1000
        animatorAmplitudeA
                .addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    amplitudeABtn!!.progress = value
                }

        animatorAmplitudeA.start()

        val animatorPeriodB = ValueAnimator.ofInt(periodBBtn!!.progress, getPeriodPercent(periodB))
        animatorPeriodB.duration = 1000
        animatorPeriodB
                .addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    periodBBtn!!.progress = value
                }

        animatorPeriodB.start()

        val animatorAmplitudeB = ValueAnimator.ofInt(amplitudeBBtn!!.progress, getAmplitudePercent(amplitudeB))
        animatorAmplitudeB.duration = 1000
        animatorAmplitudeB
                .addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    amplitudeBBtn!!.progress = value
                }

        animatorAmplitudeB.start()

    }

    private val sineB = object : Function {
        override fun apply(x: Double): Double {
            return sine(x, originB, getAmplitude(amplitudeOwnB), getPeriod(periodOwnB))
        }
    }

    /**
     * Converts the knob progress into a real value and accepts it if it lies within ±0.15 of the
     * target, inclusive. For period that is 10% of the 1.5 range, about ±10 knob steps. For
     * amplitude, 0.15 / 0.7 is about ±21 steps. Example: target amplitude 0.65 and progress 30
     * gives 0.51, a difference of 0.14, so it matches.
     */
    private fun almostEqual(own : Int, base : Float, type : TypeValue): Boolean {
        when (type){
            TypeValue.PERIOD ->{
                val a = base.toDouble()
                val b = getPeriod(own).toDouble()
                if (b >= a - 0.15 && b <= a + 0.15){
                    return true
                }
            }
            TypeValue.AMPLITUDE -> {
                val a = base.toDouble()
                val b = getAmplitude(own).toDouble()
                if (b >= a - 0.15 && b <= a + 0.15){
                    return true
                }
            }
        }
        return false
    }

    /**
     * The player's combined wave, drawn in red against the green target sum in sineD.
     */
    private val sineC = object : Function {
        override fun apply(x: Double): Double {
            return sine(x, originA, getAmplitude(amplitudeOwnA), getPeriod(periodOwnA)) + sine(x, originB, getAmplitude(amplitudeOwnB), getPeriod(periodOwnB))
        }
    }

    /**
     * Opens ViewResourcesWonActivity with type "waves" and closes this screen, so pressing Back
     * does not return to the finished puzzle.
     */
    fun endGame(view: View){
        val intentActivity = Intent(this, ViewResourcesWonActivity:: class.java)

        val bundleIntent = Bundle()
        bundleIntent.putString("type", "waves")

        intentActivity.putExtras(bundleIntent)
        startActivity(intentActivity)
        finish()
    }

    /**
     * The target sum is built from the real target values directly, with no knob mapping.
     */
    private val sineD = object : Function {
        override fun apply(x: Double): Double {
            return sine(x, originA, amplitudeA, periodA) + sine(x, originB, amplitudeB, periodB)
        }
    }

    /**
     * All four values must match at the same time; matching only one wave does not count as a win.
     */
    private fun checkWin() : Boolean{
        if(almostEqual(periodOwnA, periodA, TypeValue.PERIOD) && almostEqual(amplitudeOwnA, amplitudeA, TypeValue.AMPLITUDE) && almostEqual(periodOwnB, periodB, TypeValue.PERIOD) && almostEqual(amplitudeOwnB, amplitudeB, TypeValue.AMPLITUDE)){
            return true
        }
        return false
    }

    /**
     * Computes amplitude * sin(2π(period * x + origin)). The value named period multiplies x, so a
     * larger value packs more cycles into the view.
     */
    private fun sine(x: Double, origin: Float, amplitude : Float, period : Float): Double {
        return amplitude * Math.sin(2.0 * Math.PI * period * x + 2.0 * Math.PI * origin)
    }

    /**
     * Linear map from progress 0..100 onto 0.3..1.
     */
    private fun getAmplitude(progress : Int): Float{
        return (progress/100f * (amplitudeMax - amplitudeMin)) + amplitudeMin
    }

    /**
     * Inverse of getAmplitude, truncated toward zero: 0.65 gives 50. Values outside 0.3..1 give
     * results outside 0..100.
     */
    private fun getAmplitudePercent(value : Float): Int{
        return (((value-amplitudeMin)/(amplitudeMax - amplitudeMin)) * 100).toInt()
    }

    /**
     * Linear map from progress 0..100 onto 0.5..2.
     */
    private fun getPeriod(progress : Int): Float{
        return (progress/100f * (periodMax - periodMin)) + periodMin
    }

    /**
     * Inverse of getPeriod, truncated toward zero: 1.25 gives (0.75 / 1.5) * 100 = 50.
     */
    private fun getPeriodPercent(value : Float): Int{
        return (((value-periodMin)/(periodMax - periodMin)) * 100).toInt()
    }

    /**
     * Sends the win to the server off the main thread. The three flags record the failure kind in
     * doInBackground, and onPostExecute reads them on the main thread to choose the message.
     */
    inner class patchRadiowave : AsyncTask<Void, Void, Boolean>() {
        private var errorServer : Boolean = false
        private var maintenanceServer : Boolean = false
        private var connected : Boolean = true

        override fun doInBackground(vararg params: Void?): Boolean {
            // A null connection is treated like a network failure and only produces the
            // no-connection toast.
            val conn: HttpURLConnection? = HRAndroidAPI.Radiowave.patchRadiowave(applicationContext)
            try {
                if (conn != null) {
                    Log.d(TAG, "reponse du serveur pour le radiowave : " +  conn.responseCode)

                    when(conn.responseCode){
                        HttpURLConnection.HTTP_OK -> {
                            // Reads only the first line of the body, which is parsed as a JSON
                            // array of rewards.
                            val jsonReponse: String = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).readLine()
                            Log.d(TAG, jsonReponse)
                            val listReward: List<ObjectRadiowave.Reward> = Gson().fromJson(jsonReponse, object : TypeToken<List<ObjectRadiowave.Reward>>() {}.type)

                            // The first loop zeroes each returned type and the second writes its
                            // amount. If a type appears more than once, its last amount wins
                            // rather than a sum.
                            for(reward in listReward){
                                RadiowaveBuilder.rewards[reward.type!!] = 0
                            }

                            for(reward in listReward){
                                RadiowaveBuilder.rewards[reward.type!!] = reward.amount!!
                            }

                            return true
                        }

                        // A 404 sends the player back to the map screen and closes this one.
                        HttpURLConnection.HTTP_NOT_FOUND ->{
                            val intent = Intent(applicationContext, MapBoxInit::class.java)
                            startActivity(intent)
                            finish()
                        }

                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true
                        }

                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true
                        }

                        else -> {
                            // For any other status, the error body is read if there is one. A 401
                            // whose error field is "unauthorized" clears the token in memory and
                            // in preferences, then sends the player to login.
                            val jsonReponse = conn.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            val gson = Gson()
                            val jsonObject = jsonReponse?.let { gson.fromJson<ObjectError>(it) }

                            if(conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && jsonObject?.error == "unauthorized"){
                                Token.token = null
                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", applicationContext)
                                val intent = Intent(applicationContext, LoginActivity::class.java)
                                startActivity(intent)
                                finish()
                                return false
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
                // Disconnects on every path, including the early returns.
                conn?.disconnect()
            }

            return false
        }

        /**
         * 503 and 500 show blocking dialogs, and either button or cancelling closes the whole task
         * via finishAffinity. A missing connection only shows a toast, so the player stays on the
         * won screen.
         */
        override fun onPostExecute(result: Boolean?) {
            mPatchRadiowave = null

            if(maintenanceServer) {
                alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }

            if (errorServer) {
                alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }

            if(!connected){
                toast(getString(R.string.noConnection))
            }
        }

        /**
         * Clears the reference when the task is cancelled.
         */
        override fun onCancelled() {
            mPatchRadiowave = null
        }
    }
}
