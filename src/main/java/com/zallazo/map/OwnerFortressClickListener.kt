/*
 * On click, asks whether to leave the fortress; OK, unless loading is set, shows progress and
 * starts a new LeaveFortressClass task held in mLeaveFortress, while Cancel does nothing.
 */
package com.zallazo.map

import android.view.View
import com.zallazo.R
import org.jetbrains.anko.alert

class OwnerFortressClickListener(private val mapBoxInit: MapBoxInit) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Anko takes the message before the title here.
        mapBoxInit.alert(mapBoxInit.getString(R.string.leaveFortressMSG), mapBoxInit.getString(R.string.leaveFortress)) {
            positiveButton("OK") {
                if (!mapBoxInit.loading) {
                    mapBoxInit.showProgress(true)
                    mapBoxInit.mLeaveFortress = mapBoxInit.LeaveFortressClass()
                    mapBoxInit.mLeaveFortress!!.execute(null)
                }
            }
            val cancel = mapBoxInit.getString(R.string.cancel)
            negativeButton(cancel) {}
        }.show()
    }

}
