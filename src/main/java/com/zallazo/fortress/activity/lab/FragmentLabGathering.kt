/*
 * Lists the gathering buildings in an expandable list. Each parent row shows a building's level
 * with a build or upgrade button, or a live countdown while it is under construction. Its child
 * rows show each required item or building, coloured by whether the player has enough. Pressing
 * the button runs BuildClass to post the upgrade; success chains FortressGetInvClass, then
 * FortressGetBuildingClass, and a finished countdown enters the same chain at the inventory step.
 * The chain refills the shared OwnerFortressInfo maps and then restarts FortressLabActivity at tab
 * 0. Inventory is reloaded before buildings because building craftability is computed from the
 * inventory.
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

import java.io.IOException
import java.net.HttpURLConnection

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class FragmentLabGathering : Fragment() {
    /**
     * Each running task is held in its own field so onDestroy can cancel it, and each task sets
     * its field back to null when it finishes or is cancelled. Starting a new task overwrites the
     * field without cancelling the earlier one.
     */
    private var mAccessInv: FortressGetInvClass? = null
    private var mBuildTask: BuildClass? = null
    private var mGetBuilding: FortressGetBuildingClass? = null

    /** The countdown that each row under construction runs, by row. */
    private val mTimers = HashMap<View, CountDownTimer>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tab_gathering, container, false)
        // The sections are built once, from whatever OwnerFortressInfo.craftBuilds holds at this
        // moment; later changes to that map reach the screen only through the activity restart at
        // the end of the reload chain.
        setListBuildings(view)
        return view
    }

    override fun onDestroyView() {
        // Cancelling stops ticks from writing into rows of a view that is gone, and it stops
        // onFinish from starting an inventory reload afterwards; clearing drops the references to
        // the old row views.
        mTimers.values.forEach { it.cancel() }
        mTimers.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no dialog,
        // toast or activity start runs for a fragment that is being destroyed.
        mAccessInv?.cancel(true)
        mBuildTask?.cancel(true)
        mGetBuilding?.cancel(true)
        super.onDestroy()
    }

    private fun setListBuildings(root: View) {
        val layout = root.findViewById<ExpandableLayout>(R.id.expandable_list_gathering)

        layout.setRenderer(object : ExpandableLayout.Renderer<CraftableBuilding, String> {
            override fun renderParent(view: View?, itemParent: CraftableBuilding?, isExpanded: Boolean, parentPosition: Int) {
                // getIdentifier returns 0 when no string resource has the building's name, and the
                // raw name is then shown instead. The description is filled only when the name
                // resource exists, from a resource named after the building with "_des" appended.
                val resource_id = resources.getIdentifier(itemParent!!.name, "string", activity!!.packageName)
                if (resource_id == 0) {
                    view!!.findViewById<TextView>(R.id.buildName).text = itemParent.name
                } else {
                    view!!.findViewById<TextView>(R.id.buildName).text = getString(resource_id)
                    view.findViewById<TextView>(R.id.buildDes).text = getString(resources.getIdentifier(itemParent.name + "_des", "string", activity!!.packageName))
                }
                view.findViewById<TextView>(R.id.buildInfo).text = getString(R.string.lvInfo, itemParent.numberLevel)

                // A null endtime means the building is not under construction, so the row shows a
                // button instead of a countdown.
                if (itemParent.endtime == null) {
                    // At level 9 the row offers no button and no arrow.
                    if (itemParent.numberLevel == 9) {
                        view.findViewById<Button>(R.id.craftBuildButton).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.arrow).visibility = View.GONE
                    } else {
                        // Level 0 means the building does not exist yet, so the button reads as
                        // build instead of upgrade.
                        if (itemParent.numberLevel == 0) {
                            view.findViewById<Button>(R.id.craftBuildButton).text = getString(R.string.buildButton)
                        } else {
                            view.findViewById<Button>(R.id.craftBuildButton).text = getString(R.string.upgradeButton)
                        }
                        view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_down)
                        // craftable was computed by checkCraftable when the buildings were last
                        // loaded, so the button reflects that snapshot of the inventory and
                        // building levels.
                        view.findViewById<Button>(R.id.craftBuildButton).isEnabled = itemParent.craftable
                        view.findViewById<Button>(R.id.craftBuildButton).setOnClickListener {
                            // The building's name is what the server receives as the building to
                            // upgrade.
                            mBuildTask = BuildClass(itemParent.name)
                            mBuildTask!!.execute(null as Void?)
                        }
                    }
                } else {
                    // endtime is in seconds and currentTimeMillis in milliseconds, hence the
                    // factor 1000. For example, an end 90 s from now gives 90000 ms. An end
                    // already past gives a negative value, and CountDownTimer then calls onFinish
                    // right away on start.
                    val timeLeft: Long = itemParent.endtime!! * 1000 - System.currentTimeMillis()
                    // A new render of the row cancels the timer its last render started.
                    mTimers.put(view, object : CountDownTimer(timeLeft, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            // Splits the remaining time into h:m:s. For 3725400 ms, totalSecond is
                            // 3725, giving hours 1 and 125 left over, then minutes 2 and 5 left
                            // over, so the row shows "01:02:05". Hours are not capped, so 100 h or
                            // more prints three digits.
                            var totalSecond = millisUntilFinished / 1000
                            // The button is hidden on every tick, so a row that was rendered with
                            // a button switches to the timer as soon as the countdown runs.
                            view.findViewById<TextView>(R.id.timeBuild)!!.visibility = View.VISIBLE
                            view.findViewById<Button>(R.id.craftBuildButton)!!.visibility = View.GONE
                            val hours = totalSecond / 3600
                            totalSecond -= (hours * 3600)
                            val minutes = totalSecond / 60
                            totalSecond -= (minutes * 60)
                            val seconds = totalSecond % 60
                            view.findViewById<TextView>(R.id.timeBuild)!!.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                        }

                        // When construction ends, the whole reload chain starts, inventory first,
                        // ending in the activity restart that redraws this list.
                        override fun onFinish() {
                            mAccessInv = FortressGetInvClass()
                            mAccessInv!!.execute(null as Void?)
                        }
                    }.start())?.cancel()
                }
            }

            // Each child string is a key of the parent building's itemsNeeded or buildingsNeeded
            // map, as placed there by the section loop further down.
            override fun renderChild(view: View?, itemChild: String?, parentPosition: Int, childPosition: Int) {
                var requestNumber: Int? = null
                val existItems: Int

                // Item requirements are checked before building requirements, so a name present in
                // both maps is shown as an item.
                if ((layout.sections[parentPosition].parent as CraftableBuilding).itemsNeeded.containsKey(itemChild)) {
                    requestNumber = (layout.sections[parentPosition].parent as CraftableBuilding).itemsNeeded[itemChild]!!
                    // An item the player does not hold counts as 0 owned.
                    existItems = if (OwnerFortressInfo.inventory.containsKey(itemChild)) {
                        OwnerFortressInfo.inventory[itemChild]!!
                    } else {
                        0
                    }
                    view!!.findViewById<TextView>(R.id.itemNumber).text = getString(R.string.craftNumberItemNeeded, existItems, requestNumber)
                } else if ((layout.sections[parentPosition].parent as CraftableBuilding).buildingsNeeded.containsKey(itemChild)) {
                    requestNumber = (layout.sections[parentPosition].parent as CraftableBuilding).buildingsNeeded[itemChild]!!
                    // A building the player does not have counts as level 0.
                    existItems = if (OwnerFortressInfo.building.containsKey(itemChild)) {
                        OwnerFortressInfo.building[itemChild]!!
                    } else {
                        0
                    }
                    view!!.findViewById<TextView>(R.id.itemNumber).text = getString(R.string.craftLevelBuildingNeeded, existItems, requestNumber)
                } else {
                    existItems = 0
                }

                // Same lookup as for the parent row: a string resource named after the key, else
                // the raw key.
                val resource_id = resources.getIdentifier(itemChild, "string", activity!!.packageName)
                if (resource_id == 0) {
                    view!!.findViewById<TextView>(R.id.itemName).text = itemChild
                } else {
                    view!!.findViewById<TextView>(R.id.itemName).text = getString(resource_id)
                }

                // Green when the owned amount or level reaches the requirement, red otherwise; for
                // example, 3 owned of 5 needed shows red and 5 of 5 shows green.
                view.findViewById<TextView>(R.id.itemName).setTextColor(if (existItems >= requestNumber!!) Color.GREEN else Color.RED)
                view.findViewById<TextView>(R.id.itemNumber).setTextColor(if (existItems >= requestNumber) Color.GREEN else Color.RED)
            }
        })
        // The arrow points up while a section is open and down while it is closed, matching the
        // down arrow set when a row is first rendered.
        layout.setExpandListener(object : ExpandCollapseListener.ExpandListener<CraftableBuilding> {
            override fun onExpanded(i: Int, building: CraftableBuilding, view: View) {
                view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_up)
            }
        })
        layout.setCollapseListener(object : ExpandCollapseListener.CollapseListener<CraftableBuilding> {
            override fun onCollapsed(i: Int, building: CraftableBuilding, view: View) {
                view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_down)
            }
        })

        // The string array fixes the display order; names it lists that are missing from
        // craftBuilds get no section.
        for (b in resources.getStringArray(R.array.buildings_gathering_sorted)) {
            val building = OwnerFortressInfo.craftBuilds[b]
            if (building != null) {
                Log.d(TAG, building.name)
                val section = Section<CraftableBuilding, String>()

                section.parent = building
                // Building requirements are added before item requirements, so they appear first
                // under each parent.
                section.children.addAll(ArrayList(building.buildingsNeeded.keys))
                section.children.addAll(ArrayList(building.itemsNeeded.keys))
                layout.addSection(section)
            }
        }
    }

    /**
     * Returns true only if every required item is held in at least the given amount and every
     * required building is at least the given level. A key missing from the inventory or building
     * map fails the check, and two empty maps give true. For example, needing wood 5 with 3 wood
     * held returns false.
     */
    private fun checkCraftable(items: HashMap<String, Int>, builds: HashMap<String, Int>): Boolean {
        var flag = true

        for ((key, value) in items) {
            if (OwnerFortressInfo.inventory.containsKey(key)) {
                if (OwnerFortressInfo.inventory[key]!! < value) {
                    flag = false
                }
            } else {
                flag = false
            }
        }

        for ((key, value) in builds) {
            if (OwnerFortressInfo.building.containsKey(key)) {
                if (OwnerFortressInfo.building[key]!! < value) {
                    flag = false
                }
            } else {
                flag = false
            }
        }

        return flag
    }

    /**
     * Posts the upgrade of the named building in the background and reports the outcome on the
     * main thread; on success it starts the inventory reload.
     */
    inner class BuildClass(private val type: String) : AsyncTask<Void, Void, Boolean>() {
        /**
         * These flags are set in doInBackground and read in onPostExecute; connected starts true
         * and turns false only for a null connection or an IOException.
         */
        private var maintenanceServer = false
        private var errorServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void): Boolean {
            if (activity != null) {
                // A null connection from the API is treated below as no connectivity.
                val connect = HRAndroidAPI.Fortress.upgradeFortressBuildings(activity!!.applicationContext, type)
                try {
                    if (connect != null) {
                        when (connect.responseCode) {
                            // Only 200 yields true; every other path ends at the final return
                            // false.
                            HttpURLConnection.HTTP_OK -> return true
                            // A 404 is taken to mean the fortress no longer exists: the local
                            // fortress data and id are cleared, and the user is sent to the map
                            // screen.
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                Fortresses.removeFortressDetail()
                                OwnerFortressInfo.reset()
                                UserInfo.fortressID = null
                                startActivity(Intent(context, MapBoxInit::class.java))
                                activity!!.finish()
                            }
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                            HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                            else -> {
                                // Only the first line of the error body is read and parsed as an
                                // ObjectError; with no error stream, error stays null and the log
                                // shows "null : null".
                                val responseString = connect.errorStream?.bufferedReader(Charsets.UTF_8)?.readLine()
                                val error = responseString?.let { Gson().fromJson<ObjectError>(it) }
                                // Only a 401 whose body says "unauthorized" logs the user out: the
                                // token is dropped, the stored token is set to an empty string and
                                // the login screen opens. Any other status is only logged.
                                if (connect.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                    startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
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
                    // Runs on every path, including the early returns inside the try.
                    connect?.disconnect()
                }

            }

            return false
        }

        /**
         * The flags are checked independently. For a 503 or a 500, OK and cancel on the dialog
         * both close the whole task stack through finishAffinity.
         */
        override fun onPostExecute(succeed: Boolean?) {
            if (maintenanceServer) {
                activity!!.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") {
                        activity!!.finishAffinity()
                    }
                    onCancelled {
                        activity!!.finishAffinity()
                    }
                }.show()
            }

            if (errorServer) {
                activity!!.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") {
                        activity!!.finishAffinity()
                    }
                    onCancelled {
                        activity!!.finishAffinity()
                    }
                }.show()
            }

            // A null connection from the API or a failed request is reported as no connectivity.
            if (!connected) {
                activity!!.toast(getString(R.string.noConnection))
            }

            // Only a 200 continues the chain, with the inventory reload.
            if (succeed!!) {
                mAccessInv = FortressGetInvClass()
                mAccessInv!!.execute(null as Void?)
            }

            mBuildTask = null
        }

        override fun onCancelled() {
            mBuildTask = null
        }
    }

    /**
     * Reloads the fortress inventory into OwnerFortressInfo and, on success, starts the buildings
     * reload.
     */
    inner class FortressGetInvClass internal constructor() : AsyncTask<Void, Void, Boolean>() {
        private var maintenanceServer = false
        private var errorServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void): Boolean {
            if (activity != null) {
                val connect = HRAndroidAPI.Fortress.getMyFortressInventory(activity!!.applicationContext)
                try {
                    if (connect != null) {
                        when (connect.responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                // The whole JSON body is expected on its first line.
                                val responseString = connect.inputStream.bufferedReader(Charsets.UTF_8).readLine()
                                val inv = Gson().fromJson<ObjectInventory>(responseString)

                                // Parsing happens before this clear, so a malformed body leaves
                                // the previous inventory untouched.
                                OwnerFortressInfo.inventory.clear()

                                // size is stored as received, even when null.
                                OwnerFortressInfo.size = inv.size
                                val items_array = resources.getStringArray(R.array.items_array_sorted)
                                // Items are copied unless size is exactly 0; a null size still
                                // lets them through.
                                if (inv.size == null || inv.size != 0) {
                                    // Only item types listed in items_array_sorted are kept. For
                                    // each listed type the full item list is scanned, so a type
                                    // that appears twice keeps its last amount.
                                    for (key in items_array) {
                                        if (inv.items != null) {
                                            for (item in inv.items!!) {
                                                if (item.type == key) {
                                                    OwnerFortressInfo.inventory.put(item.type!!, item.amount!!)
                                                }
                                            }
                                        }
                                    }
                                }

                                return true
                            }
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                Fortresses.removeFortressDetail()
                                OwnerFortressInfo.reset()
                                UserInfo.fortressID = null
                                startActivity(Intent(context, MapBoxInit::class.java))
                                activity!!.finish()
                            }
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                            HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                            else -> {
                                val responseString = connect.errorStream?.bufferedReader(Charsets.UTF_8)?.readLine()
                                val error = responseString?.let { Gson().fromJson<ObjectError>(it) }

                                if (connect.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                    startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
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
                    connect?.disconnect()
                }

            }
            return false
        }

        override fun onPostExecute(succeed: Boolean?) {
            if (maintenanceServer) {
                activity!!.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") {
                        activity!!.finishAffinity()
                    }
                    onCancelled {
                        activity!!.finishAffinity()
                    }
                }.show()
            }

            if (errorServer) {
                activity!!.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") {
                        activity!!.finishAffinity()
                    }
                    onCancelled {
                        activity!!.finishAffinity()
                    }
                }.show()
            }

            if (!connected) {
                activity!!.toast(getString(R.string.noConnection))
            }

            // Loading buildings only after the inventory means checkCraftable sees the fresh item
            // counts.
            if (succeed!!) {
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
     * Reloads building levels and requirements, builds a CraftableBuilding for each, and on
     * success restarts the lab activity so the list is redrawn.
     */
    inner class FortressGetBuildingClass internal constructor() : AsyncTask<Void, Void, Boolean>() {
        private var maintenanceServer = false
        private var errorServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void): Boolean {
            if (activity != null) {
                val connect = HRAndroidAPI.Fortress.getMyFortressBuildings(activity!!.applicationContext)
                try {
                    if (connect != null) {
                        when (connect.responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                val responseString = connect.inputStream.bufferedReader(Charsets.UTF_8).readLine()
                                // The TypeToken carries the generic list type to Gson, because
                                // List<ObjectBuildings> loses its element type at runtime.
                                val buildingList = Gson().fromJson<List<ObjectBuildings>>(responseString, object : TypeToken<List<ObjectBuildings>>() {

                                }.type)

                                // Both maps are cleared only after a successful parse, so a
                                // malformed body keeps the old data.
                                OwnerFortressInfo.building.clear()
                                OwnerFortressInfo.craftBuilds.clear()
                                // This first pass records every level before any craftability
                                // check. checkCraftable in the second pass then sees all building
                                // levels, whatever the order of the list.
                                for (b in buildingList) {
                                    OwnerFortressInfo.building[b.name!!] = b.level!!
                                }

                                for (b in buildingList) {
                                    OwnerFortressInfo.building[b.name!!] = b.level!!
                                    // A null recipe or requirements list gives an empty map, which
                                    // adds no failing check; a repeated type keeps its last
                                    // amount.
                                    val craftRequiredItems = HashMap<String, Int>()
                                    if (b.recipe != null) {
                                        for (item in b.recipe!!) {
                                            craftRequiredItems[item.type!!] = item.amount!!
                                        }
                                    }

                                    val craftRequiredBuildings = HashMap<String, Int>()
                                    if (b.requirements != null) {
                                        for (requiredBuilding in b.requirements!!) {
                                            craftRequiredBuildings[requiredBuilding.name!!] = requiredBuilding.level!!
                                        }
                                    }

                                    // craftable is fixed here against the just-reloaded inventory
                                    // and levels. endtime is passed through unchanged, and a null
                                    // value is how renderParent tells a finished building from one
                                    // under construction.
                                    OwnerFortressInfo.craftBuilds[b.name!!] = CraftableBuilding(b.name!!, b.level!!, craftRequiredItems, craftRequiredBuildings, checkCraftable(craftRequiredItems, craftRequiredBuildings), b.endtime)
                                }

                                return true
                            }
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                Fortresses.removeFortressDetail()
                                OwnerFortressInfo.reset()
                                UserInfo.fortressID = null
                                startActivity(Intent(context, MapBoxInit::class.java))
                                activity!!.finish()
                            }
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                            HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                            else -> {
                                val responseString = connect.errorStream?.bufferedReader(Charsets.UTF_8)?.readLine()
                                val error = responseString?.let { Gson().fromJson<ObjectError>(it) }

                                if (connect.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", activity!!.applicationContext)
                                    startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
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
                    connect?.disconnect()
                }

            }

            return false
        }

        override fun onPostExecute(succeed: Boolean?) {
            if (maintenanceServer) {
                activity!!.alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") {
                        activity!!.finishAffinity()
                    }
                    onCancelled {
                        activity!!.finishAffinity()
                    }
                }.show()
            }

            if (errorServer) {
                activity!!.alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") {
                        activity!!.finishAffinity()
                    }
                    onCancelled {
                        activity!!.finishAffinity()
                    }
                }.show()
            }

            if (!connected) {
                activity!!.toast(getString(R.string.noConnection))
            }

            // On success the lab activity is restarted on its first tab and this one finished,
            // which rebuilds this list from the refreshed OwnerFortressInfo.
            if (succeed!! && activity != null) {
                val intent = Intent(activity!!.applicationContext, FortressLabActivity::class.java)
                val bundle = Bundle()
                bundle.putInt("tab", 0)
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
         * Log tag for the building names and server errors logged in this file.
         */
        private val TAG = FragmentLabGathering::class.java.simpleName
    }
}
