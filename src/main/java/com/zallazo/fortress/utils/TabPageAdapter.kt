/*
 * Supplies the laboratory pager with a new fragment for each tab position: 0 gathering, 1 defense,
 * 2 industry, anything else the other page; the page count is whatever tabCount the caller passes.
 */
package com.zallazo.fortress.utils

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.zallazo.fortress.activity.lab.FragmentLabDefense
import com.zallazo.fortress.activity.lab.FragmentLabGathering
import com.zallazo.fortress.activity.lab.FragmentLabIndustry
import com.zallazo.fortress.activity.lab.FragmentLabOther

/**
 * Pages of the laboratory, in the order of its tabs (the same numbers as the "tab" extras).
 */
class TabPageAdapter(fm: FragmentManager, private val tabCount: Int) : FragmentStatePagerAdapter(fm) {

    /**
     * Any position of 3 or more, or below 0, falls to FragmentLabOther.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> FragmentLabGathering()
            1 -> FragmentLabDefense()
            2 -> FragmentLabIndustry()
            else -> FragmentLabOther()
        }
    }

    override fun getCount(): Int {
        return tabCount
    }
}
