/*
 * Holds the current scavenging board as process-wide state: 24-cell flat arrays of slab levels,
 * reward item names and reward amounts, plus the remaining energy and running reward totals by
 * type. reset must run first to create the arrays and totals. parse then loads a grid through
 * parseGrid and adds any reward it carries to the totals. The flat index uses the same four-wide
 * layout the adapter reads.
 */
package com.zallazo.tower.scavenging

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.zallazo.api.jsonobject.ObjectScavenging

object ScavengingBuilder {
    lateinit var rewards: HashMap<String, Int>
    var energy: Int = 0

    lateinit var slab: IntArray
    lateinit var item: Array<String?>
    lateinit var number: IntArray

    fun reset() {
        rewards = HashMap()
        // Twenty-four cells fit a grid of four outer lists with six tiles each under the index j *
        // 4 + i.
        slab = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        item = arrayOf(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
        number = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        energy = 100
    }

    fun parseGrid(scavengingGridInfo: ObjectScavenging.GridScavenging): Boolean {
        val grid = scavengingGridInfo.grid
        // Every tile is checked before anything is written. A grid holding a tile that is neither
        // a JSON object nor a whole number returns false and leaves the arrays untouched: 2.0
        // passes, 2.5 fails.
        for (row in grid!!) {
            for (tile in row) {
                if (tile !is LinkedTreeMap<*, *>) {
                    if (tile !is Double || tile % 1 != 0.0) {
                        return false
                    }
                }
            }
        }

        // Parses grid
        for (i in grid.indices) {
            val row = grid[i]
            for ((j, tile) in row.withIndex()) {
                if (tile is Double) {
                    // The outer index i becomes the column and the inner index j the row, so
                    // grid[1][2] lands in cell 2 * 4 + 1 = 9. A slab tile sets only slab and
                    // leaves any earlier item and number in that cell.
                    slab[j * 4 + i] = tile.toInt()
                } else {
                    val gson = Gson()
                    // Object tiles are turned back into text and read as a Reward. Their cell gets
                    // slab 0 so the adapter draws the item instead of a slab.
                    val reward = gson.fromJson<ObjectScavenging.Reward>((tile as LinkedTreeMap<*, *>).toString())

                    slab[j * 4 + i] = 0
                    item[j * 4 + i] = reward.type
                    number[j * 4 + i] = reward.amount!!
                }
            }
        }
        energy = scavengingGridInfo.energy.toInt()
        return true
    }

     fun parse(scavengingInfo: ObjectScavenging): Boolean {
        val grid = scavengingInfo.grid
        // A rejected grid stops here, before any reward is counted.
        if (!parseGrid(grid!!)) return false

        if (scavengingInfo.reward != null) {
            val reward = scavengingInfo.reward
            // Amounts accumulate per type: a total of 3 coal plus a reward of 2 coal leaves 5.
            if (rewards.containsKey(reward!!.type)) {
                rewards[reward.type!!] = rewards[reward.type]!! + reward.amount!!
            } else {
                rewards[reward.type!!] = reward.amount!!
            }
        }

        return true
    }
}
