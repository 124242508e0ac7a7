/*
 * Configures the Mapbox map once it is ready and links marker info windows to the actions behind
 * each marker. onMapReady stores the map on the shared MapBoxInit, fixes zoom, gestures and camera
 * tracking, then installs an adapter that builds a fresh info window for every marker shown. The
 * window's button looks the marker up by marker id in MapBoxInit's tower and fortress lists and
 * starts the matching request or info screen. Tower taps and owned-fortress taps check
 * MapBoxInit.loading before showing progress and starting a request.
 */
package com.zallazo.map

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.zallazo.R
import com.zallazo.map.utils.FortressMapInfo
import com.zallazo.map.utils.TowerMapInfo
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.constants.MyBearingTracking
import com.mapbox.mapboxsdk.constants.MyLocationTracking
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

internal class MapReadyCallback(private val mapBoxInit: MapBoxInit) : OnMapReadyCallback {
    override fun onMapReady(map: MapboxMap) {
        // The map is stored first because every later line, and other MapBoxInit code, reads it
        // back through mapBoxInit.map, hence the !! on each use after this assignment.
        mapBoxInit.map = map
        mapBoxInit.map!!.setMaxZoomPreference(18.0)
        mapBoxInit.map!!.setMinZoomPreference(14.0)
        mapBoxInit.map!!.uiSettings.isRotateGesturesEnabled = true
        // Panning is turned off while the camera follows the device location, so the view stays on
        // that location; only rotation and zoom between 14 and 18 remain.
        mapBoxInit.map!!.uiSettings.isScrollGesturesEnabled = false
        mapBoxInit.map!!.uiSettings.isCompassEnabled = false
        mapBoxInit.map!!.uiSettings.isTiltGesturesEnabled = false
        mapBoxInit.map!!.trackingSettings.myLocationTrackingMode = MyLocationTracking.TRACKING_FOLLOW
        mapBoxInit.map!!.trackingSettings.myBearingTrackingMode = MyBearingTracking.COMPASS
        mapBoxInit.map!!.setInfoWindowAdapter(object : MapboxMap.InfoWindowAdapter {
            override fun getInfoWindow(marker: Marker): View? {
                // A new view is inflated on every call, so the click listener set below is bound
                // to this one marker alone.
                val v = mapBoxInit.layoutInflater.inflate(R.layout.custom_window_info, null)
                val title = v.findViewById<View>(R.id.title) as TextView
                val snippet = v.findViewById<View>(R.id.snippet) as TextView
                val infoButton = v.findViewById<View>(R.id.infoButton) as ImageButton

                // A marker counts as a tower when its id equals the id of any tower's marker; only
                // then is the button icon replaced, otherwise the layout's own image stays.
                var tower = false
                for (mli in mapBoxInit.towersMapInfo) {
                    if (mli.icon.id == marker.id) {
                        tower = true
                    }
                }
                if (tower) {
                    infoButton.setImageDrawable(mapBoxInit.getDrawable(R.drawable.play_button_black))
                }

                title.text = marker.title
                snippet.text = marker.snippet

                infoButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // find the tower that corresponds to this marker
                        val towerMPIList = ArrayList<TowerMapInfo>()
                        // The click looks the marker up again in both lists; a marker found in
                        // neither does nothing, and one found in both lists triggers both actions.
                        for (mli in mapBoxInit.towersMapInfo) {
                            if (mli.icon.id == marker.id) {
                                towerMPIList.add(mli)
                            }
                        }
                        val towerItemIterator = towerMPIList.iterator()
                        var towerMPI: TowerMapInfo?
                        // calls the function linked to the marker
                        while (towerItemIterator.hasNext()) {
                            towerMPI = towerItemIterator.next()
                            // Each matching tower gets its own check of loading, and a new task
                            // object replaces the one held in mAccessInterest.
                            if (!mapBoxInit.loading) {
                                mapBoxInit.showProgress(true)
                                mapBoxInit.mAccessInterest = mapBoxInit.AccessPointOfInterest(towerMPI.id!!)
                                mapBoxInit.mAccessInterest!!.execute(null as Void?)
                            }
                        }

                        // find the fortress that corresponds to this marker
                        val fortressMPIList = ArrayList<FortressMapInfo>()
                        for (mli in mapBoxInit.fortressesMapInfo) {
                            if (mli.icon.id == marker.id) {
                                fortressMPIList.add(mli)
                            }
                        }
                        val fortressItemIterator = fortressMPIList.iterator()
                        var fortressMPI: FortressMapInfo?
                        // calls the function linked to the marker
                        while (fortressItemIterator.hasNext()) {
                            fortressMPI = fortressItemIterator.next()
                            when (fortressMPI.type) {
                                // Only OWNER goes through the loading guard; ALLIED and OTHER open
                                // the info at once, and a null type takes the empty branch, so
                                // nothing happens.
                                FortressMapInfo.Type.OWNER -> if (!mapBoxInit.loading) {
                                    mapBoxInit.showProgress(true)
                                    mapBoxInit.mAccessMyFortress = mapBoxInit.MyFortressGetClass(true)
                                    mapBoxInit.mAccessMyFortress!!.execute(null as Void?)
                                }
                                FortressMapInfo.Type.ALLIED -> mapBoxInit.showFortressInfo(fortressMPI.type!!, fortressMPI.id)
                                FortressMapInfo.Type.OTHER -> mapBoxInit.showFortressInfo(fortressMPI.type!!, fortressMPI.id)
                                null -> {}
                            }
                        }
                    }
                })
                // Returning the view containing InfoWindow contents
                return v
            }
        })
    }
}
