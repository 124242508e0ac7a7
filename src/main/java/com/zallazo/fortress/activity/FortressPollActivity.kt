/*
 * Lists the owner's fortress polls fullscreen and covers the screen with a tutorial overlay until
 * the user has dismissed it once. onCreate binds the overlay views first, then checkTutorial reads
 * a shared-preferences flag to decide whether to show the overlay. Afterwards the polls from
 * OwnerFortressInfo.polls are copied into a list ordered by closetime for PollListAdapter, and a
 * noPolls message appears when there are none.
 */
package com.zallazo.fortress.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zallazo.R
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.fortress.utils.Poll
import com.zallazo.fortress.utils.PollListAdapter
import com.zallazo.preference.MySharedPreferences
import com.zallazo.utils.StringUtils

class FortressPollActivity : AppCompatActivity() {

    private var blockerTutorial: LinearLayout? = null
    private var frameTutorial: LinearLayout? = null
    private var indexTutorial = 0
    private var textTutorial: TextView? = null
    private var fortressPoll = HashMap<String, Poll>()
    /**
     * These are the string resource ids of the tutorial pages in display order. With one entry,
     * the first tap closes the overlay.
     */
    private var listTutorial: IntArray = intArrayOf(R.string.tutorial_votes_1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_fortress_poll)

        blockerTutorial = findViewById(R.id.blocker)
        frameTutorial = findViewById(R.id.tutoFrame)
        textTutorial = findViewById(R.id.tutoText)
        // This must run after the three findViewById calls above, since checkTutorial dereferences
        // those views with !!.
        checkTutorial()

        fortressPoll.clear()
        fortressPoll = OwnerFortressInfo.polls
        val listPoll = arrayListOf<Poll>()
        for ((_, value) in fortressPoll) {
            // Inserting at index 0 reverses the map's iteration order, and the stable sort below
            // keeps that reversed order among polls with equal closetime.
            listPoll.add(0, value)
        }
        // Latest closing polls first
        listPoll.sortByDescending { it.closetime }
        if (listPoll.size == 0) {
            val noPoll = findViewById<TextView>(R.id.noPolls)
            noPoll!!.visibility = View.VISIBLE
        }
        findViewById<ListView>(R.id.listFortressPoll).apply {
            adapter = PollListAdapter(this@FortressPollActivity, applicationContext, listPoll)
        }
    }

    private fun checkTutorial() {
        if (MySharedPreferences.getPreferenceBoolean(getString(R.string.tutorial_votes), applicationContext)) {
            frameTutorial!!.visibility = View.GONE
            blockerTutorial!!.visibility = View.GONE
        } else {
            indexTutorial = 0
            frameTutorial!!.visibility = View.VISIBLE
            blockerTutorial!!.visibility = View.VISIBLE
            textTutorial!!.text = StringUtils.fromHTML(getString(listTutorial[indexTutorial]))

            // Each tap shows the next tutorial page; after the last one the tutorial is marked as seen
            frameTutorial!!.setOnClickListener {
                // With the single page, indexTutorial 0 gives 0 + 1 < 1, which is false. So the
                // first tap hides the overlay and stores the flag that skips it on later launches.
                if (indexTutorial + 1 < listTutorial.size) {
                    indexTutorial += 1
                    textTutorial!!.text = StringUtils.fromHTML(getString(listTutorial[indexTutorial]))
                } else {
                    frameTutorial!!.visibility = View.GONE
                    blockerTutorial!!.visibility = View.GONE
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_votes), true, applicationContext)
                }
            }
        }
    }
}
