/*
 * Holds the shared state of a scripted scavenging tutorial: a 24-cell grid in three parallel
 * arrays, plus energy, selection and step index. reset() must run first, since it creates the
 * arrays that the steps write into. Each nextStep() call then applies the fixed changes of the
 * next step.
 */
package com.zallazo.tower.scavenging

import com.zallazo.R
import java.util.HashMap

object ScavengingBuilderTuto {
    /**
     * Reading any lateinit field before reset() throws.
     */
    lateinit var rewards: HashMap<String,Int>
    lateinit var slab: IntArray
    lateinit var item: Array<String?>
    lateinit var number: IntArray
    var energy = 100
    /**
     * -1 means no cell selected; other values are indices into the 24-cell arrays.
     */
    var selected = -1

    var indexTuto = 0

    /**
     * Nine entries, one per indexTuto value from 0 to 8.
     */
    var listTutorial = intArrayOf(
        R.string.tutorial_scavenging_1,
        R.string.tutorial_scavenging_2,
        R.string.tutorial_scavenging_3,
        R.string.tutorial_scavenging_4,
        R.string.tutorial_scavenging_5,
        R.string.tutorial_scavenging_6,
        R.string.tutorial_scavenging_7,
        R.string.tutorial_scavenging_8,
        R.string.tutorial_scavenging_9
    )

    fun reset(){
        rewards = HashMap()
        slab = intArrayOf(1,1,1,3,3,2,3,2,1,3,2,3,2,2,3,2,1,1,2,2,2,1,2,1)
        item = arrayOfNulls(24)
        number = (0..23).map { 0 }.toIntArray()
        energy = 100
        selected = -1
        indexTuto = 0
        step0()
    }

    fun nextStep() {
        // Incremented before dispatch, so the first call runs step1; past 8 no branch matches and
        // nothing changes.
        indexTuto++
        when (indexTuto) {
            1 -> step1()
            2 -> step2()
            3 -> step3()
            4 -> step4()
            5 -> step5()
            6 -> step6()
            7 -> step7()
            8 -> step8()
        }
    }

    private fun step0() {
        selected = -1
    }

    private fun step1() {
        selected = 0
    }

    private fun step2() {
        selected = -1
        slab[0] = 0
        energy = 90
    }

    private fun step3() {
        selected = 5
    }

    private fun step4() {
        selected = 10
        energy = 85
        slab[1] = 2
        slab[5] = 1
    }

    private fun step5() {
        selected = 1
        slab[10] = 1
        energy = 75
    }

    private fun step6() {
        selected = -1
    }

    /**
     * Sets slab to 0 while filling item and number at the same index.
     */
    private fun step7() {
        selected = -1
        energy = 45
        slab[3] = 0
        item[3] = "wood"
        number[3] = 158
    }

    private fun step8() {
        selected = -1
        energy = 5
        slab[4] = 0
        slab[14] = 0
        item[4] = "technetium"
        item[14] = "neptunium"
        number[4] = 62
        number[14] = 6
    }
}
