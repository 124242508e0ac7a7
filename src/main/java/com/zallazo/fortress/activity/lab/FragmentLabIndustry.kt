/*
 * Shows the fortress's industry buildings as an expandable list and drives the upgrade flow for
 * them. Each row is a CraftableBuilding taken from the shared OwnerFortressInfo maps. Its children
 * name the items and buildings it needs, colored by whether the stored inventory and building
 * levels meet them. Pressing a row's button runs BuildClass; its success starts
 * FortressGetInvClass, whose success starts FortressGetBuildingClass, which refills
 * OwnerFortressInfo.building and craftBuilds and then reopens FortressLabActivity so the list is
 * drawn from the new data. A row's construction countdown reaching zero enters the same chain at
 * the inventory step.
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

class FragmentLabIndustry : Fragment() {

    companion object {
        private val TAG = FragmentLabIndustry::class.java.simpleName
    }

    /**
     * Inventory fetch in flight, started by a successful BuildClass or by a finished countdown;
     * set back to null when the task ends or is cancelled.
     */
    var mAccessInv: FortressGetInvClass? = null
    /**
     * Upgrade request started by a row's button; each click replaces it with a new task.
     */
    var mBuildTask: BuildClass? = null
    /**
     * Building fetch in flight, started only by a successful inventory fetch and cleared when it
     * ends or is cancelled.
     */
    private var mGetBuilding: FortressGetBuildingClass? = null

    /** The countdown that each row under construction runs, by row. */
    private val mTimers = HashMap<View, CountDownTimer>()

    /**
     * Fills the list from OwnerFortressInfo as it stands now and fetches nothing, so an empty
     * craftBuilds gives an empty list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tab_industry, container, false)
        setListBuildings(view)
        return view
    }

    /**
     * The timers hold row views and change them on every tick, so they are stopped together with
     * the views they update.
     */
    override fun onDestroyView() {
        mTimers.values.forEach { it.cancel() }
        mTimers.clear()
        super.onDestroyView()
    }

    /**
     * Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no chained
     * follow-up task starts after the fragment is gone.
     */
    override fun onDestroy() {
        mAccessInv?.cancel(true)
        mBuildTask?.cancel(true)
        mGetBuilding?.cancel(true)
        super.onDestroy()
    }

    /**
     * Sets the renderer and the arrow listeners first, then adds one section per building.
     */
    private fun setListBuildings(root: View) {
        val layout = root.findViewById<ExpandableLayout>(R.id.expandable_list_industry)
        layout.setRenderer(object : ExpandableLayout.Renderer<CraftableBuilding, String> {
            override fun renderParent(view: View?, itemParent: CraftableBuilding?, isExpanded: Boolean, parentPosition: Int) {
                // getIdentifier returns 0 when no string resource has the building's name; the raw
                // name is then shown and the description is left unset.
                val resourceIdBuilding = resources.getIdentifier(itemParent!!.name, "string", activity!!.packageName)
                if (resourceIdBuilding == 0) {
                    view!!.findViewById<TextView>(R.id.buildName).text = itemParent.name
                } else {
                    view!!.findViewById<TextView>(R.id.buildName).text = getString(resourceIdBuilding)
                    view.findViewById<TextView>(R.id.buildDes).text = getString(resources.getIdentifier(itemParent.name + "_des", "string", activity!!.packageName))
                }
                view.findViewById<TextView>(R.id.buildInfo).text = getString(R.string.lvInfo, itemParent.numberLevel)
                // A null endtime means no construction is running, so the row shows the build
                // controls; otherwise it shows a countdown.
                if (itemParent.endtime == null) {
                    // At level 9 the row has neither a build button nor an arrow.
                    if (itemParent.numberLevel == 9) {
                        view.findViewById<Button>(R.id.craftBuildButton).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.arrow).visibility = View.GONE
                    } else {
                        // Level 0 labels the button as a build, any other level as an upgrade.
                        if (itemParent.numberLevel == 0) {
                            view.findViewById<Button>(R.id.craftBuildButton).text = getString(R.string.buildButton)
                        } else {
                            view.findViewById<Button>(R.id.craftBuildButton).text = getString(R.string.upgradeButton)
                        }
                        view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_down)
                        // Uses the craftable flag that checkCraftable computed when the buildings
                        // were last fetched.
                        view.findViewById<Button>(R.id.craftBuildButton).isEnabled = itemParent.craftable
                        view.findViewById<Button>(R.id.craftBuildButton).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // A new task per click overwrites mBuildTask, so onDestroy cancels
                                // only the latest one.
                                mBuildTask = BuildClass(itemParent.name)
                                mBuildTask!!.execute(null)
                            }

                        })
                    }
                } else {
                    // endtime is in seconds; count down until the building is finished
                    // endtime is multiplied by 1000 before subtracting the clock. For example,
                    // endtime 1,000,100 with a clock of 1,000,000,000 ms leaves 100,000 ms, which
                    // is 100 one-second ticks. A past endtime gives zero or a negative duration.
                    val millis = itemParent.endtime!! * 1000 - System.currentTimeMillis()
                    // Each parent render with a non-null endtime starts its own CountDownTimer,
                    // which hides the build button and shows the remaining time. It cancels the
                    // timer that the row's last render started.
                    mTimers.put(view, object : CountDownTimer(millis, 1000) {
                        // Runs about once per second, hiding the button and showing the time left
                        // as hours, minutes and seconds.
                        override fun onTick(millisUntilFinished: Long) {
                            val totalSeconds = millisUntilFinished / 1000
                            view.findViewById<TextView>(R.id.timeBuild).visibility = View.VISIBLE
                            view.findViewById<Button>(R.id.craftBuildButton).visibility = View.GONE
                            // For 3725 seconds left: hours 1, minutes (3725 - 3600) / 60 = 2,
                            // seconds (3725 - 120) % 60 = 5, shown as 01:02:05.
                            val hours = (totalSeconds / 3600)
                            val minutes = (totalSeconds - hours * 3600) / 60
                            val seconds = (totalSeconds - (minutes * 60)) % 60
                            // Hours are not wrapped at a day, so 90000 seconds shows as 25:00:00.
                            view.findViewById<TextView>(R.id.timeBuild).text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                        }

                        // Reached when the time runs out, at once for an endtime already past; it
                        // starts the inventory and building fetch chain, which ends by reopening
                        // the screen from fresh data.
                        override fun onFinish() {
                            mAccessInv = FortressGetInvClass()
                            mAccessInv!!.execute(null)
                        }

                    }.start())?.cancel()
                }
            }

            // Each child is a key of the parent's itemsNeeded or buildingsNeeded. itemsNeeded is
            // checked first, so a key present in both is shown as an item.
            override fun renderChild(view: View?, itemChild: String?, parentPosition: Int, childPosition: Int) {
                var numberNeed: Int? = null
                // Stays 0 when the key is absent from the owner's inventory or building map, which
                // counts as having none.
                var numberHave = 0
                // a child is either a needed item or a needed building
                if ((layout.sections.get(parentPosition).parent as CraftableBuilding).itemsNeeded.containsKey(itemChild)) {
                    numberNeed = (layout.sections.get(parentPosition).parent as CraftableBuilding).itemsNeeded.get(itemChild)!!
                    if (OwnerFortressInfo.inventory.containsKey(itemChild))
                        numberHave = OwnerFortressInfo.inventory.get(itemChild)!!
                    // For example, 3 of an item held and 5 needed fills craftNumberItemNeeded with
                    // 3 and 5, and the row turns red.
                    view!!.findViewById<TextView>(R.id.itemNumber).text = getString(R.string.craftNumberItemNeeded, numberHave, numberNeed)
                } else if ((layout.sections.get(parentPosition).parent as CraftableBuilding).buildingsNeeded.containsKey(itemChild)) {
                    numberNeed = (layout.sections.get(parentPosition).parent as CraftableBuilding).buildingsNeeded.get(itemChild)!!
                    if (OwnerFortressInfo.building.containsKey(itemChild))
                        numberHave = OwnerFortressInfo.building.get(itemChild)!!
                    view!!.findViewById<TextView>(R.id.itemNumber).text = getString(R.string.craftLevelBuildingNeeded, numberHave, numberNeed)
                }
                // Same lookup as for the parent: with no matching string resource the raw key is
                // the label.
                val resourceIdItem = resources.getIdentifier(itemChild, "string", activity!!.packageName)
                if (resourceIdItem == 0) {
                    view!!.findViewById<TextView>(R.id.itemName).text = itemChild
                } else {
                    view!!.findViewById<TextView>(R.id.itemName).text = getString(resourceIdItem)
                }
                // Green when the held amount or level reaches the need, red otherwise.
                view.findViewById<TextView>(R.id.itemName).setTextColor(if (numberHave >= numberNeed!!) Color.GREEN else Color.RED)
                view.findViewById<TextView>(R.id.itemNumber).setTextColor(if (numberHave >= numberNeed!!) Color.GREEN else Color.RED)
            }

        })

        // After the first render points the arrow down, only these two listeners flip it.
        layout.setExpandListener(object : ExpandCollapseListener.ExpandListener<CraftableBuilding> {
            override fun onExpanded(position: Int, itemParent: CraftableBuilding, view: View) {
                view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_up)
            }
        })

        layout.setCollapseListener(object : ExpandCollapseListener.CollapseListener<CraftableBuilding> {
            override fun onCollapsed(position: Int, itemParent: CraftableBuilding, view: View) {
                view.findViewById<ImageView>(R.id.arrow).setBackgroundResource(R.drawable.ic_arrow_down)
            }
        })

        // Only keys listed in buildings_industry_sorted and present in craftBuilds become
        // sections, in the array's order; fetched buildings missing from the array are not shown.
        val itemsSorted = resources.getStringArray(R.array.buildings_industry_sorted)
        for (key in itemsSorted) {
            val item = OwnerFortressInfo.craftBuilds.get(key)
            if (item == null) continue
            Log.d(TAG, item.name)
            val section = Section<CraftableBuilding, String>()
            section.parent = item
            // Needed buildings are added before needed items, so they are listed first under each
            // row.
            section.children.addAll(ArrayList(item.buildingsNeeded.keys))
            section.children.addAll(ArrayList(item.itemsNeeded.keys))
            layout.addSection(section)
        }
    }

    /**
     * Returns true only when every recipe item is held in at least the needed amount and every
     * required building is at least the needed level. A key missing from the owner's maps fails
     * the check, and two empty maps give true. For example, an item needed 5 times with 3 held
     * gives false.
     */
    private fun checkCraftable(mapRecipes: HashMap<String, Int>,
                               mapBuild: HashMap<String, Int>): Boolean {
        // The loops go on after a failure; the result is the same as stopping early.
        var craftable = true
        for ((key, value) in mapRecipes) {
            if (OwnerFortressInfo.inventory.containsKey(key)) {
                if (OwnerFortressInfo.inventory.get(key)!! >= value) continue
            }
            craftable = false
        }
        for ((key, value) in mapBuild) {
            if (OwnerFortressInfo.building.containsKey(key)) {
                if (OwnerFortressInfo.building.get(key)!! >= value) continue
            }
            craftable = false
        }
        return craftable
    }

    /**
     * Asks the server to upgrade the building named type and, on success, starts the inventory
     * refresh.
     */
    inner class BuildClass(private val type: String) : AsyncTask<Void, Void, Boolean>() {

        /**
         * These flags are set on the worker thread and read in onPostExecute to choose the
         * message. connected starts true and is cleared only for a null connection or an
         * IOException.
         */
        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void?): Boolean {
            // A detached fragment has no activity, so the request is skipped and the result is
            // false.
            if (activity == null) return false
            val connection = HRAndroidAPI.Fortress.upgradeFortressBuildings(activity!!.applicationContext, type)
            try {
                // A null connection from HRAndroidAPI is treated as having no network.
                connection?.let {
                    when (it.responseCode) {
                        // Only 200 returns true; every other path falls through to the final
                        // false.
                        HttpURLConnection.HTTP_OK -> return true
                        // 404 drops the saved fortress, clears the shared fortress data and the
                        // fortress id, and sends the user to the map screen.
                        HttpURLConnection.HTTP_NOT_FOUND -> {
                            Fortresses.removeFortressDetail()
                            OwnerFortressInfo.reset()
                            UserInfo.fortressID = null
                            startActivity(Intent(context, MapBoxInit::class.java))
                            activity!!.finish()
                        }
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true
                        }
                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true
                        }
                        else -> {
                            // Reads only the first line of the error body and expects it to be one
                            // JSON ObjectError; with no error stream, error stays null and only
                            // the log line runs.
                            val reader = it.errorStream?.let { stream ->
                                BufferedReader(InputStreamReader(stream, "UTF-8"))
                            }
                            val data = reader?.readLine()
                            val error = data?.let { json -> Gson().fromJson<ObjectError>(json) }
                            // A 401 with the error unauthorized clears the token in memory and in
                            // preferences, then returns to login.
                            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                Token.token = null
                                MySharedPreferences.setPreferencesString(
                                    getString(R.string.preference_token),
                                    "",
                                    activity!!.applicationContext
                                )
                                startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
                                activity!!.finish()
                                return false
                            }
                            Log.e(TAG, error?.error + " : " + error?.desc)
                        }
                    }
                } ?: run { connected = false }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                // A malformed body is only logged: connected stays true, so no message is shown
                // and the result is false.
                e.printStackTrace()
            } finally {
                // Runs on every path, including the early returns inside the when.
                connection?.disconnect()
            }
            return false
        }

        /**
         * Runs on the main thread, and each flag shows its own message. The maintenance and
         * server-error dialogs close the whole task stack through finishAffinity on OK or on
         * cancel.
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
            // success is true only after a 200, which moves the chain on to the inventory fetch.
            if (success!!) {
                mAccessInv = FortressGetInvClass()
                mAccessInv!!.execute(null)
            }
            mBuildTask = null
        }

        /**
         * Cancellation skips onPostExecute, so the field is cleared here too.
         */
        override fun onCancelled() {
            mBuildTask = null
        }
    }


    /**
     * Downloads the fortress inventory into OwnerFortressInfo.inventory and, on success, starts
     * the building fetch; it handles status codes the same way as BuildClass.
     */
    inner class FortressGetInvClass : AsyncTask<Void, Void, Boolean>() {

        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void?): Boolean {
            if (activity == null) return false
            val connection = HRAndroidAPI.Fortress.getMyFortressInventory(activity!!.applicationContext)
            try {
                connection?.let {
                    when (it.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            val reader = BufferedReader(
                                InputStreamReader(it.inputStream, "UTF-8")
                            )
                            // The whole JSON body is expected on a single line.
                            val data = reader.readLine()
                            val inventory = Gson().fromJson<ObjectInventory>(data)
                            // Cleared before it is filled, so items missing from the response no
                            // longer count as held.
                            OwnerFortressInfo.inventory.clear()
                            OwnerFortressInfo.size = inventory.size
                            val itemsSorted = resources.getStringArray(R.array.items_array_sorted)
                            // A size of 0 leaves the inventory empty; a null size still reads the
                            // items.
                            if (inventory.size == null || inventory.size != 0) {
                                // Keeps only item types listed in items_array_sorted and scans all
                                // items once per listed key, so 10 keys and 20 items make 200
                                // comparisons. A type listed twice in the response keeps its later
                                // amount.
                                for (key in itemsSorted) {
                                    inventory.items?.forEach {
                                        if (it.type == key) {
                                            OwnerFortressInfo.inventory.put(it.type!!, it.amount!!)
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
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true
                        }
                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true
                        }
                        else -> {
                            val reader = it.errorStream?.let { stream ->
                                BufferedReader(InputStreamReader(stream, "UTF-8"))
                            }
                            val data = reader?.readLine()
                            val error = data?.let { json -> Gson().fromJson<ObjectError>(json) }
                            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                Token.token = null
                                MySharedPreferences.setPreferencesString(
                                    getString(R.string.preference_token),
                                    "",
                                    activity!!.applicationContext
                                )
                                startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
                                activity!!.finish()
                                return false
                            }
                            Log.e(TAG, error?.error + " : " + error?.desc)
                        }
                    }
                } ?: run { connected = false }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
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
            // Moves the chain on to the building fetch.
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
     * Downloads the fortress buildings and rebuilds OwnerFortressInfo.building and craftBuilds
     * from them. On success it reopens FortressLabActivity so the list is drawn again.
     */
    inner class FortressGetBuildingClass : AsyncTask<Void, Void, Boolean>() {

        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void?): Boolean {
            if (activity == null) return false
            val connection = HRAndroidAPI.Fortress.getMyFortressBuildings(activity!!.applicationContext)
            try {
                connection?.let {
                    when (it.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            val reader = BufferedReader(
                                InputStreamReader(it.inputStream, "UTF-8")
                            )
                            val data = reader.readLine()
                            val buildings = Gson().fromJson<List<ObjectBuildings>>(data,
                                object : TypeToken<List<ObjectBuildings>>() {}.type)
                            // Both maps are cleared first, so buildings missing from the response
                            // drop out of the list.
                            OwnerFortressInfo.building.clear()
                            OwnerFortressInfo.craftBuilds.clear()
                            // Every level is stored before any recipe is checked, so
                            // checkCraftable compares requirements against all fetched buildings,
                            // not just those earlier in the list.
                            for (build in buildings) {
                                OwnerFortressInfo.building.put(build.name!!, build.level!!)
                            }
                            for (build in buildings) {
                                OwnerFortressInfo.building.put(build.name!!, build.level!!)
                                // recipes maps item type to amount and requirements maps building
                                // name to level; checkCraftable and renderChild read these two
                                // maps.
                                val recipes = HashMap<String, Int>()
                                build.recipe?.forEach {
                                    recipes.put(it.type!!, it.amount!!)
                                }
                                val requirements = HashMap<String, Int>()
                                build.requirements?.forEach {
                                    requirements.put(it.name!!, it.level!!)
                                }
                                // craftable is fixed here against the inventory that the step
                                // before this one fetched.
                                OwnerFortressInfo.craftBuilds.put(build.name!!,
                                    CraftableBuilding(build.name!!, build.level!!,
                                        recipes, requirements, checkCraftable(recipes, requirements), build.endtime))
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
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true
                        }
                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true
                        }
                        else -> {
                            val reader = it.errorStream?.let { stream ->
                                BufferedReader(InputStreamReader(stream, "UTF-8"))
                            }
                            val data = reader?.readLine()
                            val error = data?.let { json -> Gson().fromJson<ObjectError>(json) }
                            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && error?.error == "unauthorized") {
                                Token.token = null
                                MySharedPreferences.setPreferencesString(
                                    getString(R.string.preference_token),
                                    "",
                                    activity!!.applicationContext
                                )
                                startActivity(Intent(activity!!.applicationContext, LoginActivity::class.java))
                                activity!!.finish()
                                return false
                            }
                            Log.e(TAG, error?.error + " : " + error?.desc)
                        }
                    }
                } ?: run { connected = false }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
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
            if (success!!) {
                // Starts a new FortressLabActivity with the extra tab set to 2 and finishes the
                // current one, which rebuilds this fragment from the refreshed maps.
                val i = Intent(activity!!.applicationContext, FortressLabActivity::class.java)
                val bundle = Bundle()
                bundle.putInt("tab", 2)
                i.putExtras(bundle)
                startActivity(i)
                activity!!.finish()
            }
            mGetBuilding = null
        }

        override fun onCancelled() {
            mGetBuilding = null
        }

    }
}
