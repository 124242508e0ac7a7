/*
 * Holds the shared state of one radiowave game: started and win flags, the rewards map read by the
 * results screen, and two amplitude and period pairs. reset clears all of it, and parse copies the
 * pairs in from a ParamRadiowave.
 */
package com.zallazo.tower.radiowave

import com.zallazo.api.jsonobject.ObjectRadiowave

object RadiowaveBuilder {
    var started = false
    var win  = false
    /**
     * Reading this before reset or another assignment throws.
     */
    lateinit var rewards : HashMap<String, Int>

    var amplitudeA : Int = 0
    var periodA : Int = 0
    var amplitudeB : Int = 0
    var periodB : Int = 0

    fun reset()
    {
        started = false
        win  = false
        rewards = hashMapOf()
        amplitudeA = 0
        periodA = 0
        amplitudeB = 0
        periodB = 0
    }

    /**
     * xa, ya, xb and yb must all be non-null, and a null throws after the fields before it have
     * already been set.
     */
    fun parse(param: ObjectRadiowave.ParamRadiowave)
    {
        amplitudeA = param.xa!!
        periodA = param.ya!!
        amplitudeB = param.xb!!
        periodB = param.yb!!
    }
}
