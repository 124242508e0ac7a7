/*
 * Shows the ally-pillage warning on click; OK turns on progress and starts a new AskPillageClass
 * task on MapBoxInit for this fortress's id.
 */
package com.zallazo.map

import android.view.View
import com.zallazo.R
import com.zallazo.fortress.utils.FortressInfo
import org.jetbrains.anko.alert

class AlliedFortressClickListener(private val mapBoxInit: MapBoxInit, private val fortressInfo: FortressInfo)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        mapBoxInit.alert(mapBoxInit.getString(R.string.pillageAllyWarning)) {
            positiveButton("OK") {
                // Does nothing while loading is set, so a second request is not started.
                if (!mapBoxInit.loading) {
                    mapBoxInit.showProgress(true)
                    mapBoxInit.mPillage = mapBoxInit.AskPillageClass(fortressInfo.id)
                    mapBoxInit.mPillage!!.execute(null as Void?)
                }
            }
        }.show()
    }

}
