// Stands in for Croller's OnCrollerChangeListener (com.sdsmdg.harjot.crollerTest): a plain
// stand-in.
package com.sdsmdg.harjot.crollerTest

interface OnCrollerChangeListener {
    fun onProgressChanged(croller: Croller?, progress: Int)
    fun onStartTrackingTouch(croller: Croller?)
    fun onStopTrackingTouch(croller: Croller?)
}
