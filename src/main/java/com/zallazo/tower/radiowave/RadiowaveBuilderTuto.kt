/*
 * Tracks radiowave tutorial progress, where indexTuto points into listTutorial's three string
 * resource ids, so valid indices are 0 to 2.
 */
package com.zallazo.tower.radiowave

import com.zallazo.R

object RadiowaveBuilderTuto {

    var indexTuto : Int = 0

    var listTutorial : IntArray = intArrayOf(
                R.string.tutorial_radiowave_1,
                R.string.tutorial_radiowave_2,
                R.string.tutorial_radiowave_3
        )
}
