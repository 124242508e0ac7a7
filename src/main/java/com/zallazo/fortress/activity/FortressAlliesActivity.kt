/*
 * Shows the fortress owner's allies in a list, with a one-time tutorial overlay on the first
 * visit. onCreate finds the tutorial views and then calls checkTutorial, which uses a stored
 * boolean to decide whether to show the overlay. A click handler on the overlay steps through the
 * tutorial strings and saves the flag once the last one is passed. The allies come from the shared
 * OwnerFortressInfo.allies list and are copied into a new list that is handed to
 * AlliancesListAdapter; if the copy is empty, the noAllies text is shown.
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
import com.zallazo.fortress.utils.AlliancesListAdapter
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.preference.MySharedPreferences
import com.zallazo.utils.StringUtils

class FortressAlliesActivity : AppCompatActivity() {

    /**
     * These are the tutorial pages, shown in order; with a single entry, the first tap on the
     * frame already ends the tutorial.
     */
    private var listTutorial = intArrayOf(R.string.tutorial_allies_1)
    private var indexTutorial: Int = 0
    private var blockerTutorial: LinearLayout? = null
    private var frameTutorial: LinearLayout? = null
    private var textTutorial: TextView? = null

    private var fortressAlliance = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_fortress_allies)

        blockerTutorial = findViewById(R.id.blocker)
        frameTutorial = findViewById(R.id.tutoFrame)
        textTutorial = findViewById(R.id.tutoText)
        // The three tutorial views must be found before this call, because checkTutorial
        // dereferences them with !!.
        checkTutorial()

        fortressAlliance.clear()
        fortressAlliance = OwnerFortressInfo.allies

        // Copying into a new list means the adapter holds its own list rather than
        // OwnerFortressInfo.allies itself.
        val ownerFortressAlliances: ArrayList<String> = ArrayList()
        for (ally in fortressAlliance){
            ownerFortressAlliances.add(ally)
        }

        if(ownerFortressAlliances.size == 0){
            val noAllies: TextView = findViewById(R.id.noAllies)
            noAllies.visibility = View.VISIBLE
        }
        val listAlliance: ListView = findViewById(R.id.listAlliance)
        listAlliance.adapter = AlliancesListAdapter(this@FortressAlliesActivity, applicationContext,
                ownerFortressAlliances)
    }

    private fun checkTutorial() {
        if(MySharedPreferences.getPreferenceBoolean(getString(R.string.tutorial_allies), applicationContext)){
            frameTutorial!!.visibility = View.GONE
            blockerTutorial!!.visibility = View.GONE
        }else {
            indexTutorial = 0
            frameTutorial!!.visibility = View.VISIBLE
            blockerTutorial!!.visibility = View.VISIBLE
            textTutorial!!.text = StringUtils.fromHTML(getString(listTutorial[indexTutorial]))
            frameTutorial!!.setOnClickListener {
                // Moves to the next page while one remains; otherwise hides the overlay and saves
                // the flag so later visits skip it.
                if(indexTutorial + 1 < listTutorial.size){
                    indexTutorial++
                    textTutorial!!.text = StringUtils.fromHTML(getString(listTutorial[indexTutorial]))
                }else{
                    frameTutorial!!.visibility = View.GONE
                    blockerTutorial!!.visibility = View.GONE
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_allies),
                            true, applicationContext)
                }
            }
        }
    }

    companion object {
        private val TAG = FortressAlliesActivity::class.java.simpleName
    }
}
