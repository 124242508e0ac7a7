/*
 * Hosts the laboratory screen as four tabs (gathering, defense, industry, other) over a ViewPager,
 * and opens the tab whose index arrives in the launching intent. onCreate finds the tutorial views
 * and runs checkTutorial, which shows a two-step overlay until a stored boolean marks it as seen.
 * configureTabLayout must run before the requested tab is selected, because it creates the tabs
 * and attaches the TabPageAdapter. Two listeners keep the pager and the tabs in step in both
 * directions.
 */
package com.zallazo.fortress.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.zallazo.R
import com.zallazo.fortress.utils.TabPageAdapter
import com.zallazo.preference.MySharedPreferences
import com.zallazo.utils.StringUtils

class FortressLabActivity : AppCompatActivity() {

    private var pager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    /**
     * There are two pages: the first tap on the frame moves the index from 0 to 1 and shows the
     * second text; the second tap finds 1 + 1 < 2 false, so it hides the overlay and stores the
     * flag.
     */
    private var listTutorial = intArrayOf(R.string.tutorial_laboratory_1, R.string.tutorial_laboratory_2)
    private var indexTutorial: Int = 0
    private var blockerTutorial: LinearLayout? = null
    private var frameTutorial: LinearLayout? = null
    private var textTutorial: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_fortress_lab)

        val extras = intent.extras
        // The intent must carry an Int extra named tab; with no extras the !! throws, and a
        // non-Int value fails the cast.
        val tabToOpen = extras!!.get("tab") as Int

        blockerTutorial = findViewById(R.id.blocker)
        frameTutorial = findViewById(R.id.tutoFrame)
        textTutorial = findViewById(R.id.tutoText)
        checkTutorial()

        configureTabLayout()

        // getTabAt returns null for an index outside 0 to 3, and tab!! then throws an exception.
        val tab = tabLayout!!.getTabAt(tabToOpen)
        tab!!.select()
    }

    private fun configureTabLayout() {
        tabLayout = findViewById(R.id.tab_layout)
        pager = findViewById(R.id.pager)
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.gathering_tab)))
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.defense_tab)))
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.industry_tab)))
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.other_tab)))
        // Icons are set by index, so they depend on the four addTab calls above staying in this
        // order.
        tabLayout!!.getTabAt(0)!!.setIcon(R.drawable.ic_mine_cart)
        tabLayout!!.getTabAt(1)!!.setIcon(R.drawable.ic_shield)
        tabLayout!!.getTabAt(2)!!.setIcon(R.drawable.ic_gears)
        tabLayout!!.getTabAt(3)!!.setIcon(R.drawable.ic_more)

        val fragmentManager = supportFragmentManager
        // The adapter is given the tab count, 4 here, so pager pages and tabs stay one-to-one.
        val adapter = TabPageAdapter(fragmentManager, tabLayout!!.tabCount)
        pager!!.adapter = adapter
        // Swiping the pager updates the selected tab; the tab listener below does the reverse.
        pager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager!!.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                //Nothing to do here
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                //Nothing to do here
            }
        })
    }

    private fun checkTutorial() {
        if(MySharedPreferences.getPreferenceBoolean(getString(R.string.tutorial_laboratory), applicationContext)){
            frameTutorial!!.visibility = View.GONE
            blockerTutorial!!.visibility = View.GONE
        }else {
            indexTutorial = 0
            frameTutorial!!.visibility = View.VISIBLE
            blockerTutorial!!.visibility = View.VISIBLE
            textTutorial!!.text = StringUtils.fromHTML(getString(listTutorial[indexTutorial]))
            frameTutorial!!.setOnClickListener {
                if(indexTutorial + 1 < listTutorial.size){
                    indexTutorial++
                    textTutorial!!.text = StringUtils.fromHTML(getString(listTutorial[indexTutorial]))
                }else{
                    frameTutorial!!.visibility = View.GONE
                    blockerTutorial!!.visibility = View.GONE
                    MySharedPreferences.setPreferenceBoolean(getString(R.string.tutorial_laboratory),
                            true, applicationContext)
                }
            }
        }
    }

    companion object {
        private val TAG = FortressLabActivity::class.java.simpleName
    }
}
