/*
 * Lists the fortress's defense buildings in an expandable layout and lets the user build or
 * upgrade one. Each section's parent is a CraftableBuilding and its children are the names of the
 * buildings and items it needs, all read from the shared OwnerFortressInfo state. A build click
 * runs BuildClass, whose success starts FortressGetInvClass; that reloads the inventory and on
 * success starts FortressGetBuildingClass, which rebuilds building levels and craftBuilds and then
 * restarts FortressLabActivity. A countdown on a row under construction joins the same chain at
 * the inventory step when it ends. All three tasks handle the same HTTP outcomes: 404 sends the
 * user to the map, 401 "unauthorized" to login, 500 and 503 raise closing alerts, and no
 * connection shows a toast.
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
import iammert.com.expandablelib.ExpandableLayout
import iammert.com.expandablelib.Section
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.HashMap
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * A simple [Fragment] subclass.
 */
class FragmentLabDefense : Fragment() {

    /**
     * Each field holds the running task of its kind so onDestroy can cancel it. Each task sets its
     * own field back to null in onPostExecute or onCancelled.
     */
    private var mBuildTask: BuildClass? = null
    private var mAccessInv: FortressGetInvClass? = null
    private var mGetBuilding: FortressGetBuildingClass? = null

    /** The countdown that each row under construction runs, by row. */
    private val mTimers = HashMap<View, CountDownTimer>()

    /**
     * The list is filled once, from whatever OwnerFortressInfo holds at this moment. Fresh data
     * reaches the screen only through the restart that FortressGetBuildingClass performs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_tab_defense, container, false)

        setListBuildings(root)

        return root
    }

    /**
     * Cancels every row's countdown so no onFinish starts a request after the views are gone.
     * Clearing the map also drops its references to the row views.
     */
    override fun onDestroyView() {
        mTimers.values.forEach { it.cancel() }
        mTimers.clear()
        super.onDestroyView()
    }

    /**
     * cancel(true) interrupts a task still in doInBackground. AsyncTask then calls onCancelled
     * instead of onPostExecute, so no dialog or activity start runs against a destroyed fragment.
     */
    override fun onDestroy() {
        mBuildTask?.cancel(true)
        mAccessInv?.cancel(true)
        mGetBuilding?.cancel(true)
        super.onDestroy()
    }

    /**
     * Sets the renderer and the expand and collapse listeners before adding sections, so every
     * section is drawn with them.
     */
    private fun setListBuildings(root: View) {
        val expandableLayout = root.findViewById<ExpandableLayout>(R.id.expandable_list_defense)
        expandableLayout!!.setRenderer(object : ExpandableLayout.Renderer<CraftableBuilding, String> {
            override fun renderParent(view: View?, itemParent: CraftableBuilding?, isExpanded: Boolean, parentPosition: Int) {

                // getIdentifier returns 0 when no string resource has this name, and the raw name
                // is shown instead. When the name does resolve, a "<name>_des" resource must also
                // exist, because its id goes straight into getString.
                val id = resources.getIdentifier(itemParent!!.name, "string", activity!!.packageName)
                if(id == 0) {
                    (view!!.findViewById(R.id.buildName) as TextView).text = itemParent.name
                } else {
                    (view!!.findViewById(R.id.buildName) as TextView).text = getString(id)
                    (view.findViewById(R.id.buildDes) as TextView).text = getString(resources.getIdentifier(itemParent.name + "_des", "string", activity!!.packageName))
                }

                (view.findViewById(R.id.buildInfo) as TextView).text = getString(R.string.lvInfo, itemParent.numberLevel)

                // A null endtime means nothing is under construction, so the row shows a button.
                // Level 9 is treated as the top level: the button and the arrow are hidden.
                if (itemParent.endtime==null) {
                    if(itemParent.numberLevel==9) {
                        view.findViewById<Button>(R.id.craftBuildButton).visibility = View.GONE
                        (view.findViewById(R.id.arrow) as ImageView).visibility = View.GONE
                    } else {
                        // Level 0 means the building is not built yet, so the label reads build;
                        // any other level reads upgrade.
                        if (itemParent.numberLevel == 0) {
                            view.findViewById<Button>(R.id.craftBuildButton).text =
                                    getString(R.string.buildButton)
                        } else {
                            view.findViewById<Button>(R.id.craftBuildButton).text =
                                    getString(R.string.upgradeButton)
                        }
                        (view.findViewById(R.id.arrow) as ImageView).setBackgroundResource(R.drawable.ic_arrow_down)
                        // craftable was worked out by checkCraftable when the building list was
                        // last loaded, against the inventory as it stood then.
                        view.findViewById<Button>(R.id.craftBuildButton).isEnabled =
                                itemParent.craftable

                        // A click starts BuildClass with the building's name. The list updates
                        // only after the whole request chain ends with the activity restart.
                        view.findViewById<Button>(R.id.craftBuildButton).setOnClickListener {
                            mBuildTask = BuildClass( itemParent.name)
                            mBuildTask!!.execute(null)
                        }
                    }
                } else {

                    // endtime is in epoch seconds, so it is scaled to milliseconds before
                    // subtracting the current time. Example: an endtime 90 s from now gives about
                    // 90,000 ms. A time already past gives a negative value, and CountDownTimer
                    // then calls onFinish straight away.
                    val timeMill: Long = itemParent.endtime!! * 1000 - System.currentTimeMillis()

                    // A new render of the row cancels the timer its last render started.
                    mTimers.put(view, object : CountDownTimer(timeMill, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            // Integer division drops the part below a second, so 4,999 ms is shown
                            // as 4 s.
                            val seconds: Long = millisUntilFinished / 1000

                            // These visibility changes are repeated on every tick, so the row
                            // keeps the timer layout even if the renderer redrew it.
                            view.findViewById<TextView>(R.id.timeBuild)!!.visibility = View.VISIBLE
                            view.findViewById<Button>(R.id.craftBuildButton)!!.visibility = View.GONE

                            // Example: 3725 s gives hour 1, then toMinutes(125) = 2, then 125 −
                            // 120 = 5 s, shown as "01:02:05". toSeconds on SECONDS returns its
                            // argument unchanged.
                            val hour = TimeUnit.SECONDS.toHours(seconds)
                            val min = TimeUnit.SECONDS.toMinutes(seconds - hour * 3600L)
                            val sec = TimeUnit.SECONDS.toSeconds(((seconds - hour * 3600) - min * 60))
                            view.findViewById<TextView>(R.id.timeBuild)!!.text = String.format("%02d:%02d:%02d", hour, min, sec)
                        }

                        // When construction ends, the inventory is reloaded. That reload leads to
                        // the building reload and the restart of the lab, which shows the new
                        // level.
                        override fun onFinish() {
                            mAccessInv = FortressGetInvClass()
                            mAccessInv!!.execute(null)
                        }
                    }.start())?.cancel()
                }
            }

            // Each child is a key from the parent's buildingsNeeded or itemsNeeded. The parent is
            // fetched by section position to find which map it belongs to and the amount it
            // requires.
            override fun renderChild(view: View?, itemChild: String?, parentPosition: Int, childPosition: Int) {

                // needed stays null only for a key found in neither map. Because the children come
                // from those maps' keys, one branch always sets it. If a key is in both maps, the
                // item count is the one used.
                var needed: Int? = null
                val build = expandableLayout.sections[parentPosition].parent as CraftableBuilding

                // A missing inventory or building entry counts as 0 owned.
                var have = 0
                if (build.itemsNeeded.containsKey(itemChild)) {

                    needed = build.itemsNeeded[itemChild]!!

                    if(OwnerFortressInfo.inventory.containsKey(itemChild)) {
                        have = OwnerFortressInfo.inventory[itemChild]!!
                    }

                    (view!!.findViewById(R.id.itemNumber) as TextView ).text = getString(R.string.craftNumberItemNeeded, have,needed)


                } else if(build.buildingsNeeded.containsKey(itemChild)) {

                    needed = build.buildingsNeeded[itemChild]!!

                    if(OwnerFortressInfo.building.containsKey(itemChild)) {
                        have = OwnerFortressInfo.building[itemChild]!!
                    }

                    (view!!.findViewById(R.id.itemNumber) as TextView ).text = getString(R.string.craftLevelBuildingNeeded,  have, needed)

                }

                // The same name lookup as the parent row: a name with no string resource is shown
                // as it is.
                val id = resources.getIdentifier(itemChild, "string", activity!!.packageName)
                if(id == 0) {
                    (view!!.findViewById<TextView>(R.id.itemName)).text = itemChild
                } else {
                    (view!!.findViewById<TextView>(R.id.itemName)).text = getString(id)
                }

                // Green when the requirement is met, red otherwise. Example: have 3 and needed 5
                // gives red; have 5 and needed 5 gives green.
                if (have >= needed!!) {
                    (view.findViewById(R.id.itemName) as TextView ).setTextColor(Color.GREEN)
                    (view.findViewById(R.id.itemNumber) as TextView ).setTextColor(Color.GREEN)
                } else {
                    (view.findViewById(R.id.itemName) as TextView ).setTextColor(Color.RED)
                    (view.findViewById(R.id.itemNumber) as TextView ).setTextColor(Color.RED)
                }
            }
        })

        // renderParent draws the down arrow, and these listeners swap it as the section opens and
        // closes.
        expandableLayout.setExpandListener { parentIndex, parent, view ->
            (view.findViewById<ImageView>(R.id.arrow)).setBackgroundResource(R.drawable.ic_arrow_up)
        }
        expandableLayout.setCollapseListener { parentIndex, parent, view ->
            (view.findViewById<ImageView>(R.id.arrow)).setBackgroundResource(R.drawable.ic_arrow_down)
        }

        // Sections follow the order of this resource array. A name with no entry in craftBuilds,
        // which the server did not return, gets no section.
        val builds = resources.getStringArray(R.array.buildings_defense_sorted)

        for (buildingName in builds) {

            val building = OwnerFortressInfo.craftBuilds[buildingName]

            if (building != null) {

                Log.d(TAG, building.name)

                // Children list building requirements first, then items. renderChild finds each
                // one's map by key, not by position.
                val section= Section<CraftableBuilding,String>()
                section.parent = building
                section.children.addAll(building.buildingsNeeded.keys.toList())
                section.children.addAll(building.itemsNeeded.keys.toList())

                expandableLayout.addSection(section)
            }
        }
    }

    /**
     * Sends the upgrade request for one building type. The flags are set in doInBackground and
     * read in onPostExecute on the main thread.
     */
    inner class BuildClass(
            private val type: String
    ) : AsyncTask<Void, Void, Boolean>() {

        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void?): Boolean {

            // With no activity attached, no request is made and the task returns false, so
            // onPostExecute only clears the field.
            if (activity != null) {

                val conn = HRAndroidAPI.Fortress.upgradeFortressBuildings(activity!!.applicationContext, type)

                try {
                    if (conn != null) {

                        // The return inside HTTP_OK still runs the finally block, so the
                        // connection is always disconnected.
                        when (conn.responseCode) {
                            HttpURLConnection.HTTP_OK ->
                                return true

                            // 404 is taken to mean the fortress no longer exists. The cached
                            // fortress data and the fortress id are cleared before the map screen
                            // opens, and the task then falls through to return false.
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                Fortresses.removeFortressDetail()
                                OwnerFortressInfo.reset()
                                UserInfo.fortressID = null
                                val mapIntent = Intent(context, MapBoxInit::class.java)
                                startActivity(mapIntent)
                                activity!!.finish()
                            }

                            // The flag triggers the error alert in onPostExecute. OK or cancel
                            // there closes the whole task stack.
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                errorServer = true
                            }

                            // Handled like the 500 case, but with the maintenance message.
                            HttpURLConnection.HTTP_UNAVAILABLE -> {
                                maintenanceServer = true
                            }

                            else -> {
                                // The error body, if any, is read as a single line of JSON and
                                // parsed as ObjectError.
                                val input = conn.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }

                                val error = input?.let { Gson().fromJson<ObjectError>(it) }

                                // The user is logged out only for 401 with the error
                                // "unauthorized". The token is cleared both in memory and in
                                // stored preferences before login opens. Any other status ends up
                                // in the log branch.
                                if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                    val loginIntent = Intent(activity!!.applicationContext, LoginActivity::class.java)
                                    startActivity(loginIntent)
                                    activity!!.finish()
                                    return false
                                } else {
                                    // With no error body, error is null and the log line reads
                                    // "null : null".
                                    Log.e(TAG, error?.error + " : " + error?.desc)
                                }
                            }
                        }
                    } else {
                        connected = false
                    }
                } catch (e: IOException) {
                    // A failed request counts as no connection, so onPostExecute shows the toast
                    // and success is false.
                    e.printStackTrace()
                    connected = false
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                } finally {
                    conn?.disconnect()
                }

            }
            return false
        }

        /**
         * At most one of the alert flags can be set, since each comes from a single status code.
         * The flags are checked before success, and the success chain runs only when none was set.
         */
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
            if (!connected) {
                activity!!.toast(getString(R.string.noConnection))
            }

            // doInBackground always returns a non-null Boolean, so the !! holds. Success starts
            // the inventory reload because the build has consumed items.
            if (success!!) {
                mAccessInv = FortressGetInvClass()
                mAccessInv!!.execute(null)
            }

            // Clearing the field lets onDestroy skip a task that has already finished.
            mBuildTask = null
        }

        override fun onCancelled() {
            mBuildTask = null
        }
    }

    /**
     * Reloads the fortress inventory into OwnerFortressInfo, and on success starts the building
     * reload. The building reload needs this fresh inventory for its craftable checks.
     */
    inner class FortressGetInvClass : AsyncTask<Void, Void, Boolean>() {

        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void?): Boolean {

            if (activity != null) {

                val conn = HRAndroidAPI.Fortress.getMyFortressInventory(activity!!.applicationContext)

                try {
                    if (conn != null) {

                        when (conn.responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                // Only the first line of the response is read, so the JSON body
                                // must come on one line.
                                val input = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).readLine()
                                val inventory = Gson().fromJson<ObjectInventory>(input)
                                // The old inventory is cleared before the fresh one is filled, so
                                // an item no longer held drops out. size is stored even when it is
                                // 0, and then the map stays empty.
                                OwnerFortressInfo.inventory.clear()
                                OwnerFortressInfo.size = inventory.size
                                val itemTypes = resources.getStringArray(R.array.items_array_sorted)
                                if (inventory.size != 0) {
                                    // Only types listed in items_array_sorted are kept; any other
                                    // type from the server is dropped. If a type appears twice,
                                    // the later amount overwrites the earlier one.
                                    for (itemType in itemTypes) {
                                        if (inventory.items != null) {
                                            for (items in inventory.items!!) {
                                                if (items.type == itemType) {
                                                    OwnerFortressInfo.inventory[items.type!!] = items.amount!!
                                                }
                                            }
                                        }
                                    }
                                }
                                return true
                            }

                            // The same 404 handling as BuildClass: the fortress data is cleared
                            // and the map screen opens.
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                Fortresses.removeFortressDetail()
                                OwnerFortressInfo.reset()
                                UserInfo.fortressID = null
                                val mapIntent = Intent(context, MapBoxInit::class.java)
                                startActivity(mapIntent)
                                activity!!.finish()
                            }

                            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                errorServer = true
                            }

                            HttpURLConnection.HTTP_UNAVAILABLE -> {
                                maintenanceServer = true
                            }

                            else -> {
                                val input = conn.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }

                                val error = input?.let { Gson().fromJson<ObjectError>(it) }

                                // The same logout rule as BuildClass: only 401 with the error
                                // "unauthorized" clears the token and opens login.
                                if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                    val loginIntent = Intent(activity!!.applicationContext, LoginActivity::class.java)
                                    startActivity(loginIntent)
                                    activity!!.finish()
                                    return false
                                } else {
                                    Log.e(TAG, error?.error + " : " + error?.desc)
                                }
                            }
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
                    conn?.disconnect()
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
            if (!connected) {
                activity!!.toast(getString(R.string.noConnection))
            }

            // Only a successful inventory load goes on to the building reload. On any failure the
            // chain stops here.
            if (success!!) {
                mGetBuilding = FortressGetBuildingClass()
                mGetBuilding!!.execute(null)
            }

            mAccessInv = null
        }

        override fun onCancelled() {
            mAccessInv = null
        }
    }

    /**
     * Reloads the building list, rebuilds the levels and the CraftableBuilding entries in
     * OwnerFortressInfo, then restarts the lab to redraw it.
     */
    inner class FortressGetBuildingClass : AsyncTask<Void, Void, Boolean>() {

        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void?): Boolean {

            if (activity != null) {

                val conn = HRAndroidAPI.Fortress.getMyFortressBuildings(activity!!.applicationContext)

                try {
                    if (conn != null) {

                        when (conn.responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                val input = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).readLine()
                                // The TypeToken carries the generic List<ObjectBuildings> type
                                // that Gson would otherwise lose to erasure.
                                val buildingsList: List<ObjectBuildings> = Gson().fromJson(input, object : TypeToken<List<ObjectBuildings>>() {}.type)


                                // Both maps are cleared first so buildings missing from the
                                // response disappear from the list.
                                OwnerFortressInfo.building.clear()
                                OwnerFortressInfo.craftBuilds.clear()

                                // All levels are filled before the second loop runs, because
                                // checkCraftable reads OwnerFortressInfo.building. Otherwise a
                                // requirement on a building later in the list would be seen as
                                // missing.
                                for (build in buildingsList) {
                                    OwnerFortressInfo.building[build.name!!] = build.level!!
                                }

                                var recipeMap: HashMap<String, Int>
                                var requirementsMap: HashMap<String, Int>

                                for (build in buildingsList) {
                                    OwnerFortressInfo.building[build.name!!] = build.level!!
                                    // A fresh map for each building, so no building's recipe or
                                    // requirements carry over into the next.
                                    recipeMap = HashMap()
                                    if (build.recipe != null) {
                                        for (item in build.recipe!!) {
                                            recipeMap[item.type!!] = item.amount!!
                                        }
                                    }

                                    requirementsMap = HashMap()
                                    if (build.requirements != null) {
                                        for (requirement in build.requirements!!) {
                                            requirementsMap[requirement.name!!] = requirement.level!!
                                        }
                                    }
                                    // craftable is checked against the inventory just loaded by
                                    // FortressGetInvClass.
                                    OwnerFortressInfo.craftBuilds[build.name!!] = CraftableBuilding(
                                            build.name!!,
                                            build.level!!,
                                            recipeMap,
                                            requirementsMap,
                                            checkCraftable(recipeMap, requirementsMap),
                                            build.endtime)
                                }
                                return true
                            }

                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                Fortresses.removeFortressDetail()
                                OwnerFortressInfo.reset()
                                UserInfo.fortressID = null
                                val mapIntent = Intent(context, MapBoxInit::class.java)
                                startActivity(mapIntent)
                                activity!!.finish()
                            }

                            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                errorServer = true
                            }

                            HttpURLConnection.HTTP_UNAVAILABLE -> {
                                maintenanceServer = true
                            }

                            else -> {
                                val input = conn.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }

                                val error = input?.let { Gson().fromJson<ObjectError>(it) }

                                if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                    val loginIntent = Intent(activity!!.applicationContext, LoginActivity::class.java)
                                    startActivity(loginIntent)
                                    activity!!.finish()
                                    return false
                                } else {
                                    Log.e(TAG, error?.error + " : " + error?.desc)
                                }
                            }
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
                    conn?.disconnect()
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
            if (!connected) {
                activity!!.toast(getString(R.string.noConnection))
            }

            // On success the lab activity is started again with the extra "tab" set to 1, and the
            // current one is finished. This rebuilds every tab from the refreshed shared state.
            if (success!!) {

                val labIntent = Intent(activity!!.applicationContext, FortressLabActivity::class.java)
                val extras = Bundle()

                extras.putInt("tab", 1)
                labIntent.putExtras(extras)
                startActivity(labIntent)
                activity!!.finish()
            }

            mGetBuilding = null
        }

        override fun onCancelled() {
            mGetBuilding = null
        }
    }

    /**
     * Returns true only if every recipe item is held in at least the required amount and every
     * required building is owned at at least the required level. Empty maps give true. Example:
     * items {wood: 5} with wood 3 in the inventory gives false. The loops do not stop early, so
     * every building requirement is still logged.
     */
    private  fun checkCraftable(items: HashMap<String, Int>, builds: HashMap<String, Int>): Boolean {

        var craftable = true

        for ((key, value) in items) {
            if (!OwnerFortressInfo.inventory.containsKey(key) || OwnerFortressInfo.inventory[key]!! < value) {
                craftable = false
            }
        }
        for ((key, value) in builds) {
            Log.d(TAG,"$key required lvl $value")
            if (!OwnerFortressInfo.building.containsKey(key)){
                Log.d(TAG,"key not found")
                craftable = false
            } else {
                if (OwnerFortressInfo.building[key]!! < value) {
                    Log.d(TAG,"lvl required not owned")
                    craftable = false
                }
            }
        }
        return craftable
    }

    /**
     * TAG is the class's simple name and labels this fragment's log lines.
     */
    companion object {
        private val TAG = FragmentLabDefense::class.java.simpleName
    }

}
