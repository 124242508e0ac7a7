/*
 * Shows the fortress's other buildings as an expandable list built from the shared
 * OwnerFortressInfo state, and drives the build-then-refresh cycle. Each parent row is a
 * CraftableBuilding, and its children are the buildings and items it needs, colored by whether the
 * owner meets each one. Pressing a row's button runs BuildClass. Its success starts
 * FortressGetInvClass, whose success starts FortressGetBuildingClass, which rewrites
 * OwnerFortressInfo and relaunches FortressLabActivity so the list is rebuilt. A row with an end
 * time shows a countdown, and when it finishes it starts the same inventory-then-buildings chain.
 */
package com.zallazo.fortress.activity.lab

import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectBuildings
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.api.jsonobject.ObjectInventory
import com.zallazo.fortress.activity.FortressLabActivity
import com.zallazo.fortress.utils.CraftableBuilding
import com.zallazo.fortress.utils.Fortresses
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.map.MapBoxInit
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.LoginActivity
import com.zallazo.user.UserInfo
import iammert.com.expandablelib.ExpandCollapseListener
import iammert.com.expandablelib.ExpandableLayout
import iammert.com.expandablelib.Section
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * Hosts the list from the fragment_tab_other layout. The background tasks are inner classes so
 * they can reach activity, resources and the task fields below.
 */
class FragmentLabOther : Fragment() {
    /**
     * Running building fetch, if any. It is set in FortressGetInvClass.onPostExecute and nulled by
     * the task itself when it finishes or is cancelled.
     */
    private var mGetBuilding: FortressGetBuildingClass? = null
    /**
     * Running upgrade request, replaced on each button press; BuildClass nulls it when it finishes
     * or is cancelled.
     */
    internal var mBuildTask: BuildClass? = null
    /**
     * Running inventory fetch, started after a successful build or a finished countdown, and
     * nulled by the task when it ends.
     */
    internal var mAccessInv: FortressGetInvClass? = null

    /** The countdown that each row under construction runs, by row. */
    private val mTimers = HashMap<View, CountDownTimer>()

    /**
     * Fills the list from whatever OwnerFortressInfo holds at view creation; no network fetch
     * happens here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tab_other, container, false)
        setListBuildings(rootView)
        return rootView
    }

    /**
     * Stops every row countdown before the views go away, so no onTick writes to a discarded row
     * and no onFinish starts an inventory fetch for a torn-down view.
     */
    override fun onDestroyView() {
        mTimers.values.forEach { it.cancel() }
        mTimers.clear()
        super.onDestroyView()
    }

    /**
     * Cancels any task still running. For a cancelled AsyncTask, onCancelled runs instead of
     * onPostExecute, so no dialog or follow-up task is started.
     */
    override fun onDestroy() {
        mGetBuilding?.cancel(true)
        mBuildTask?.cancel(true)
        mAccessInv?.cancel(true)
        super.onDestroy()
    }

    /**
     * Installs the renderer and the arrow listeners before any section is added. It then adds one
     * section per building named in the buildings_other_sorted array, in that array's order.
     */
    private fun setListBuildings(rootView: View) {
        val expandableLayout = rootView.findViewById<ExpandableLayout>(R.id.expandable_list_other)
        expandableLayout!!.setRenderer(object : ExpandableLayout.Renderer<CraftableBuilding, String> {
            override fun renderParent(view: View?, model: CraftableBuilding?, isExpanded: Boolean, parentPosition: Int) {
                // getIdentifier returns 0 when no string resource matches the building name. In
                // that case the raw name is shown and the description text is left untouched.
                val buildingID = resources.getIdentifier(model!!.name, "string", activity!!.packageName)
                if (buildingID == 0) {
                    view!!.findViewById<TextView>(R.id.buildName).text = model.name
                } else {
                    view!!.findViewById<TextView>(R.id.buildName).text = getString(buildingID)
                    val buildDescriptionID = resources.getIdentifier(model.name + "_des", "string", activity!!.packageName)
                    view.findViewById<TextView>(R.id.buildDes).text = getString(buildDescriptionID)
                }
                view!!.findViewById<TextView>(R.id.buildInfo).text = getString(R.string.lvInfo, model.numberLevel)
                // A null endtime means nothing is under construction, so the row shows the action
                // button instead of a countdown.
                if (model.endtime == null) {
                    // At level 9 the button and the arrow are hidden, so no build request can be
                    // sent from this row.
                    if (model.numberLevel == 9) {
                        view.findViewById<Button>(R.id.craftBuildButton).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.arrow).visibility = View.GONE
                    } else {
                        // The order of checks decides the label. The building named repair keeps
                        // the repair label at any level; otherwise level 0 reads build and higher
                        // levels read upgrade.
                        if (model.name == "repair") {
                            view.findViewById<Button>(R.id.craftBuildButton).text = getString(R.string.repairButton)
                        } else if (model.numberLevel == 0) {
                            view.findViewById<Button>(R.id.craftBuildButton).text = getString(R.string.buildButton)
                        } else {
                            view.findViewById<Button>(R.id.craftBuildButton).text = getString(R.string.upgradeButton)
                        }
                        view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_down)
                        // craftable was computed by checkCraftable when the buildings were last
                        // fetched, so the button reflects that snapshot rather than the live
                        // inventory.
                        view.findViewById<Button>(R.id.craftBuildButton).isEnabled = model.craftable
                        view.findViewById<Button>(R.id.craftBuildButton).setOnClickListener {
                            // Each click creates a fresh BuildClass for this building's name,
                            // because an AsyncTask instance can be executed only once.
                            mBuildTask = BuildClass(model.name!!)
                            mBuildTask!!.execute(null as Void?)
                        }
                    }
                } else {
                    // endtime is in seconds and currentTimeMillis is in milliseconds, so endtime
                    // is scaled first. An end time 90 s ahead gives a 90000 ms countdown that
                    // ticks every second.
                    val time = model.endtime!! * 1000 - System.currentTimeMillis()
                    // A new render of the row cancels the timer its last render started.
                    mTimers.put(view, object : CountDownTimer(time, 1000) {
                        override fun onTick(timeToFin: Long) {
                            // Splits the remaining seconds into hours, minutes and seconds. For
                            // 3725000 ms left, 3725 s gives 1 hour; the remaining 125 s give 2
                            // minutes and 5 seconds, shown as 01:02:05.
                            var timeRemaining = timeToFin / 1000
                            // Every tick reapplies the visibility, keeping the time shown and the
                            // button hidden while the countdown runs.
                            view!!.findViewById<TextView>(R.id.timeBuild).visibility = View.VISIBLE
                            view.findViewById<Button>(R.id.craftBuildButton).visibility = View.GONE

                            val hours = timeRemaining / 3600
                            timeRemaining -= hours * 3600
                            val mins = (timeRemaining / 60)
                            timeRemaining -= mins * 60
                            val secs = timeRemaining % 60
                            view.findViewById<TextView>(R.id.timeBuild).text = String.format("%02d:%02d:%02d", hours, mins, secs)
                        }

                        // When the build time runs out, refreshes the inventory. That refresh in
                        // turn refetches the buildings and relaunches the lab screen with the new
                        // level.
                        override fun onFinish() {
                            mAccessInv = FortressGetInvClass()
                            mAccessInv!!.execute(null as Void?)
                        }
                    }.start())?.cancel()
                }

            }

            // Reads the section's CraftableBuilding to decide whether the child key is an item
            // requirement or a building requirement. Items are checked first, so a key found in
            // both maps is treated as an item.
            override fun renderChild(view: View?, model: String?, parentPosition: Int, childPosition: Int) {
                var lv = 0
                var needLv: Int? = null
                val parent = expandableLayout.sections[parentPosition].parent as CraftableBuilding?
                if (parent!!.itemsNeeded!!.containsKey(model)) {
                    needLv = parent.itemsNeeded!![model]!!
                    // The owned amount defaults to 0 when the item is absent from the inventory.
                    if (OwnerFortressInfo.inventory.containsKey(model))
                        lv = OwnerFortressInfo.inventory[model]!!
                    else lv = 0
                    view!!.findViewById<TextView>(R.id.itemNumber).text = getString(R.string.craftNumberItemNeeded, lv, needLv)
                } else if (parent.buildingsNeeded!!.containsKey(model)) {
                    needLv = parent.buildingsNeeded!![model]!!
                    // The owned level defaults to 0 when the building is absent from the owner's
                    // buildings.
                    if (OwnerFortressInfo.building.containsKey(model))
                        lv = OwnerFortressInfo.building[model]!!
                    else lv = 0
                    view!!.findViewById<TextView>(R.id.itemNumber).text = getString(R.string.craftLevelBuildingNeeded, lv, needLv)
                }
                // Uses the same fallback as the parent row: a name with no string resource is
                // shown raw.
                val itemID = resources.getIdentifier(model, "string", activity!!.packageName)
                if (itemID == 0) {
                    view!!.findViewById<TextView>(R.id.itemName).text = model
                } else {
                    view!!.findViewById<TextView>(R.id.itemName).text = getString(itemID)
                }
                // Green when the owned amount or level reaches the need, red otherwise. For
                // example, 3 owned against 5 needed is red, and 5 against 5 is green.
                view!!.findViewById<TextView>(R.id.itemName).setTextColor(if (lv >= needLv!!) Color.GREEN else Color.RED)
                view.findViewById<TextView>(R.id.itemNumber).setTextColor(if (lv >= needLv) Color.GREEN else Color.RED)
            }
        })

        // The arrow changes only on expand or collapse; renderParent sets the initial down arrow.
        expandableLayout.setExpandListener(object : ExpandCollapseListener.ExpandListener<CraftableBuilding> {
            override fun onExpanded(position: Int, expandedItem: CraftableBuilding, view: View) {
                view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_up)
            }
        })

        expandableLayout.setCollapseListener(object : ExpandCollapseListener.CollapseListener<CraftableBuilding> {
            override fun onCollapsed(position: Int, collapsedItem: CraftableBuilding, view: View) {
                view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_down)
            }
        })

        // Buildings missing from craftBuilds, such as before any building fetch, are skipped, so
        // the list can end up empty.
        val buildSorted = resources.getStringArray(R.array.buildings_other_sorted)
        for (building in buildSorted) {
            val buildIndividual = OwnerFortressInfo.craftBuilds[building]
            if (buildIndividual != null) {
                Log.d(TAG, buildIndividual.name)
                val section = Section<CraftableBuilding, String>()
                section.parent = buildIndividual
                // Children list building requirements first, then items; a key present in both
                // maps appears twice.
                section.children.addAll(ArrayList(buildIndividual.buildingsNeeded!!.keys))
                section.children.addAll(ArrayList(buildIndividual.itemsNeeded!!.keys))
                expandableLayout.addSection(section)
            }
        }
    }

    /**
     * Returns true only when every item and building requirement is met. A key missing from the
     * owner's maps counts as unmet, and empty maps give true. For example, an item needed at 5
     * with 3 owned returns false.
     */
    private fun checkCraftable(itemNeeds: HashMap<String, Int>, buildNeeds: HashMap<String, Int>): Boolean {
        var satisfy = true

        for ((key, value) in itemNeeds.entries) {
            if (OwnerFortressInfo.inventory.containsKey(key)) {
                if (OwnerFortressInfo.inventory[key]!! < value) {
                    // The break ends only this loop. The building loop still runs, but once
                    // satisfy is false it cannot become true again.
                    satisfy = false; break
                }
            } else {
                satisfy = false; break
            }
        }

        for ((key, value) in buildNeeds.entries) {
            if (OwnerFortressInfo.building.containsKey(key)) {
                if (OwnerFortressInfo.building[key]!! < value) {
                    satisfy = false; break
                }
            } else {
                satisfy = false; break
            }
        }
        return satisfy
    }

    /**
     * Sends the upgrade request for the building named mType. The three flags record how the
     * request failed, so onPostExecute can report it on the main thread.
     */
    inner class BuildClass(private val mType: String) : AsyncTask<Void, Void, Boolean>() {
        private var maintenanceServer = false
        private var connected = true
        private var errorServer: Boolean = false

        override fun doInBackground(vararg params: Void): Boolean {
            // With no attached activity, no request is made and false is returned with every flag
            // at its default, so onPostExecute shows nothing.
            if (activity != null) {
                val con = HRAndroidAPI.Fortress.upgradeFortressBuildings(activity!!.applicationContext, mType)
                try {
                    if (con != null) {
                        // Only a 200 response counts as success; its body is not read.
                        if (con.responseCode == HttpURLConnection.HTTP_OK) {
                            return true
                        } else if (con.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            errorServer = true
                        } else if (con.responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                            maintenanceServer = true
                        } else if (con.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Fortresses.removeFortressDetail()
                            OwnerFortressInfo.reset()
                            UserInfo.fortressID = null
                            startActivity(Intent(context, MapBoxInit::class.java))
                            activity!!.finish()
                        } else {
                            // Any other code reads the first line of the error stream and parses
                            // it as ObjectError. If there is no stream, errorHRAPI stays null and
                            // only a log line results.
                            val data = con.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            val errorHRAPI = data?.let { Gson().fromJson<ObjectError>(it) }
                            // A 401 whose error field is unauthorized drops the token from memory
                            // and from preferences, then opens the login screen.
                            if (con.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && errorHRAPI?.error == "unauthorized") {
                                Token.token = null
                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
                                activity!!.finish()
                                return false
                            }
                            Log.e(TAG, errorHRAPI?.error + " : " + errorHRAPI?.desc)
                        }
                    } else {
                        connected = false
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    connected = false
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                } finally {
                    // Disconnect runs on every path, including the early returns inside the try.
                    con?.disconnect()
                }

            }
            return false
        }

        override fun onPostExecute(success: Boolean?) {

            // Each branch of doInBackground sets at most one flag per run. Both alerts close the
            // whole task stack, whether dismissed with OK or cancelled.
            if (maintenanceServer) {
                activity!!.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") { activity!!.finishAffinity() }
                    onCancelled { activity!!.finishAffinity() }
                }.show()
            }

            if (errorServer) {
                activity!!.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") { activity!!.finishAffinity() }
                    onCancelled { activity!!.finishAffinity() }
                }.show()
            }

            if (!connected)
                activity!!.toast(getString(R.string.noConnection))

            // Success starts the inventory refresh, the first link of the chain that ends with
            // relaunching the lab screen.
            if (success!!) {
                mAccessInv = FortressGetInvClass()
                mAccessInv!!.execute(null as Void?)
            }

            // Cleared so that the field only ever points to a running task.
            mBuildTask = null
        }

        override fun onCancelled() {
            mBuildTask = null
        }
    }

    /**
     * Fetches the fortress inventory into OwnerFortressInfo. On success it hands off to
     * FortressGetBuildingClass, whose craftability checks read this inventory.
     */
    inner class FortressGetInvClass : AsyncTask<Void, Void, Boolean>() {
        private var maintenanceServer = false
        private var connected = true
        private var errorServer: Boolean = false

        override fun doInBackground(vararg params: Void): Boolean {
            if (activity != null) {
                val con = HRAndroidAPI.Fortress.getMyFortressInventory(activity!!.applicationContext)
                try {
                    if (con != null) {
                        if (con.responseCode == HttpURLConnection.HTTP_OK) {
                            // The whole response body is expected on its first line.
                            val data = BufferedReader(InputStreamReader(con.inputStream, "UTF-8")).readLine()
                            val inventory = Gson().fromJson<ObjectInventory>(data)
                            // The map is cleared before it is refilled, so item types absent from
                            // the response drop out.
                            OwnerFortressInfo.inventory.clear()
                            OwnerFortressInfo.size = inventory.size

                            val itemSorted = resources.getStringArray(R.array.items_array_sorted)
                            // Copies only the item types named in items_array_sorted; any other
                            // type in the response is not stored. A size of 0 skips the copy and
                            // leaves the map empty.
                            if (inventory.size != 0)
                                for (itemName in itemSorted) {
                                    if (inventory.items != null)
                                        for (item in inventory.items!!) {
                                            if (item.type == itemName) {
                                                OwnerFortressInfo.inventory.put(item.type!!, item.amount!!)
                                            }
                                        }
                                }

                            return true
                        } else if (con.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            errorServer = true
                        } else if (con.responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                            maintenanceServer = true
                        } else if (con.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Fortresses.removeFortressDetail()
                            OwnerFortressInfo.reset()
                            UserInfo.fortressID = null
                            startActivity(Intent(context, MapBoxInit::class.java))
                            activity!!.finish()
                        } else {
                            val data = con.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            val errorHRAPI = data?.let { Gson().fromJson<ObjectError>(it) }
                            if (con.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && errorHRAPI?.error == "unauthorized") {
                                Token.token = null
                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
                                activity!!.finish()
                                return false
                            }
                            Log.e(TAG, errorHRAPI?.error + " : " + errorHRAPI?.desc)
                        }
                    } else {
                        connected = false
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    connected = false
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                } finally {
                    con?.disconnect()
                }
            }
            return false
        }

        override fun onPostExecute(success: Boolean?) {

            if (maintenanceServer) {
                activity!!.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") { activity!!.finishAffinity() }
                    onCancelled { activity!!.finishAffinity() }
                }.show()
            }

            if (errorServer) {
                activity!!.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") { activity!!.finishAffinity() }
                    onCancelled { activity!!.finishAffinity() }
                }.show()
            }

            if (!connected)
                activity!!.toast(getString(R.string.noConnection))

            // Buildings are fetched only after the inventory, so checkCraftable compares recipes
            // against the fresh amounts.
            if (success!!) {
                mGetBuilding = FortressGetBuildingClass()
                mGetBuilding!!.execute(null as Void?)
            }

            mAccessInv = null
        }

        override fun onCancelled() {
            mAccessInv = null
        }
    }

    /**
     * Rebuilds the owned building levels and the craftBuilds map from the server's list, then
     * relaunches the lab screen on success.
     */
    inner class FortressGetBuildingClass : AsyncTask<Void, Void, Boolean>() {
        private var maintenanceServer = false
        private var connected = true
        private var errorServer: Boolean = false

        override fun doInBackground(vararg params: Void): Boolean {
            if (activity != null) {
                val con = HRAndroidAPI.Fortress.getMyFortressBuildings(activity!!.applicationContext)
                try {
                    if (con != null) {
                        if (con.responseCode == HttpURLConnection.HTTP_OK) {

                            val data = BufferedReader(InputStreamReader(con.inputStream, "UTF-8")).readLine()
                            // A TypeToken carries the List element type through Gson's generic
                            // parsing.
                            val buildings = Gson().fromJson<List<ObjectBuildings>>(data, object : TypeToken<List<ObjectBuildings>>() {}.type)

                            // Both maps are cleared first, so buildings no longer returned
                            // disappear from the list.
                            OwnerFortressInfo.building.clear()
                            OwnerFortressInfo.craftBuilds.clear()

                            // Every level is stored before any CraftableBuilding is created. This
                            // way checkCraftable sees every building's level regardless of the
                            // order of the list.
                            for (building in buildings) {
                                OwnerFortressInfo.building.put(building.name!!, building.level!!)
                            }

                            for (building in buildings) {
                                OwnerFortressInfo.building.put(building.name!!, building.level!!)
                                val items = HashMap<String, Int>()
                                // A null recipe or requirements list gives an empty map, which
                                // checkCraftable treats as met. A repeated type keeps its last
                                // amount.
                                if (building.recipe != null)
                                    for (craft in building.recipe!!) {
                                        items.put(craft.type!!, craft.amount!!)
                                    }

                                val build = HashMap<String, Int>()
                                if (building.requirements != null)
                                    for (requirement in building.requirements!!) {
                                        build.put(requirement.name!!, requirement.level!!)
                                    }

                                // The craftable flag is fixed here and stays until the next
                                // building fetch.
                                OwnerFortressInfo.craftBuilds.put(building.name!!, CraftableBuilding(building.name!!, building.level!!, items, build, checkCraftable(items, build), building.endtime))
                            }

                            return true

                        } else if (con.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            errorServer = true
                        } else if (con.responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                            maintenanceServer = true
                        } else if (con.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Fortresses.removeFortressDetail()
                            OwnerFortressInfo.reset()
                            UserInfo.fortressID = null
                            startActivity(Intent(context, MapBoxInit::class.java))
                            activity!!.finish()
                        } else {
                            val data = con.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            val errorHRAPI = data?.let { Gson().fromJson<ObjectError>(it) }
                            if (con.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && errorHRAPI?.error == "unauthorized") {
                                Token.token = null
                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
                                activity!!.finish()
                                return false
                            }
                            Log.e(TAG, errorHRAPI?.error + " : " + errorHRAPI?.desc)
                        }
                    } else {
                        connected = false
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    connected = false
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                } finally {
                    con?.disconnect()
                }
            }
            return false
        }

        override fun onPostExecute(success: Boolean?) {

            if (maintenanceServer) {
                activity!!.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") { activity!!.finishAffinity() }
                    onCancelled { activity!!.finishAffinity() }
                }.show()
            }

            if (errorServer) {
                activity!!.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") { activity!!.finishAffinity() }
                    onCancelled { activity!!.finishAffinity() }
                }.show()
            }

            if (!connected)
                activity!!.toast(getString(R.string.noConnection))

            // Restarts FortressLabActivity with the extra tab set to 3 and finishes the current
            // one, so the lists are rebuilt from the new OwnerFortressInfo.
            if (success!!) {
                val intent = Intent(activity!!.applicationContext, FortressLabActivity::class.java)
                val bundle = Bundle()
                bundle.putInt("tab", 3)
                intent.putExtras(bundle)
                startActivity(intent)
                activity!!.finish()
            }

            mGetBuilding = null
        }

        override fun onCancelled() {
            mGetBuilding = null
        }
    }

    companion object {
        /**
         * Log tag: the simple name of this class.
         */
        private val TAG = FragmentLabOther::class.java.simpleName
    }
}
