/*
 * Lists the player's carried items in the order of a resource array, shows how full the inventory
 * is against UserInfo.maxsize, and lets the player deposit or teleport every stack at once.
 * onCreate reads the "type" and "nearest" extras, builds Item rows from UserInfo.inventory,
 * colours the fill bar and hands the views to ItemListAdapter, while a tutorial overlay stays up
 * until its preference flag is stored. Each bulk action starts one AsyncTask per inventory key,
 * and each task calls HRAndroidAPI.User.depositItem with a flag: true for teleport, false for
 * deposit. Results arrive on the main thread, where the shared counter and errorDisplayed decide
 * whether to show one too-far toast or to clear the inventory and reopen this activity with the
 * same extras.
 */
package com.zallazo.user

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.fortress.utils.Fortresses
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.utils.Item
import com.zallazo.utils.Constants
import com.zallazo.utils.ItemListAdapter
import com.zallazo.utils.StringUtils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicInteger

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class PlayerInventoryActivity : AppCompatActivity() {
    /**
     * Maps each item key to its amount, taken from UserInfo.inventory in onCreate and again before
     * each bulk action.
     */
    private lateinit var playerInventory: HashMap<String, Int>
    /**
     * Comes from the "type" extra: 1 reveals the deposit-all button and 2 the teleport-all button,
     * and only when the list is not empty. It is also given to the adapter and to the reopened
     * activity.
     */
    private var menuType = 0
    /**
     * Comes from the "nearest" extra, may be null, and is passed unchanged to the adapter and to
     * the reopened activity.
     */
    private var nearest:String? = null
    private lateinit var depositAllButton: Button
    private lateinit var teleportAllButton: Button
    /**
     * Set by the first too-far reply of a batch, so later replies in that batch neither show the
     * toast again nor reload.
     */
    var errorDisplayed = false
    /**
     * Counts the successful replies still needed before the reload; it is replaced by a new
     * instance for each batch.
     */
    var counter = AtomicInteger(0)
    /**
     * Tutorial pages in display order, where indexTutorial points at the one on screen.
     */
    private var listTutorial = intArrayOf(R.string.tutorial_inventory_1, R.string.tutorial_inventory_2)
    private lateinit var blockerTutorial: LinearLayout
    private lateinit var frameTutorial: LinearLayout
    private lateinit var textTutorial: TextView
    private var indexTutorial: Int = 0

    private lateinit var sizeText : TextView
    private lateinit var sizeBar : ProgressBar

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_player_inventory)
        val bundle = intent.extras
        // The cast requires the starting Intent to carry "type" as an Int; a missing or
        // differently typed extra throws here.
        this.menuType = bundle.get("type") as Int
        this.nearest = bundle.get("nearest") as String?
        depositAllButton = findViewById(R.id.deposit_all)
        teleportAllButton = findViewById(R.id.teleport_all)
        // Both buttons stay hidden until the list below is known to have at least one item.
        depositAllButton.visibility = View.GONE
        teleportAllButton.visibility = View.GONE
        playerInventory = UserInfo.inventory
        blockerTutorial = findViewById(R.id.blocker)
        frameTutorial = findViewById(R.id.tutoFrame)
        textTutorial = findViewById(R.id.tutoText)
        // Only the tutorial views are needed here, and they are bound just above.
        checkTutorial()
        sizeBar = findViewById(R.id.sizeInventoryBar)
        sizeText = findViewById(R.id.sizeInventory)

        val itemsList = findViewById<ListView>(R.id.listItemPlayerInv)
        ////Chargement des items
        val list = java.util.ArrayList<Item>()
        // Display order comes from this array, and inventory keys that are not in it are neither
        // listed nor added to sizeInv. For example, wood=3 and stone=2 with the array [stone,
        // wood] list stone then wood and give a sizeInv of 5.
        val itemsSort = resources.getStringArray(R.array.items_array_sorted)
        var sizeInv = 0

        for (sortedName in itemsSort){
            for (entry in playerInventory){
                val keyName = entry.key
                var value = entry.value
                if (keyName==sortedName){
                    // Looks up a drawable named exactly like the item key; getIdentifier returns 0
                    // when there is none.
                    val id = resources.getIdentifier(keyName,
                            "drawable", applicationContext.packageName)
                    list.add(Item(keyName, id, value))
                    sizeInv+=value
                }
            }
        }

        /////Ajout de la barre de taille d'inventaire CALCUL et déclaration
        sizeText.text= getString(R.string.sizeInventory, sizeInv, UserInfo.maxsize)
        // The !! throws if UserInfo.maxsize is still null.
        sizeBar.max = UserInfo.maxsize!!
        sizeBar.progress=sizeInv
        // A full secondary progress draws the whole capacity as a track behind the filled part.
        sizeBar.secondaryProgress = UserInfo.maxsize!!
        // With a maxsize of 50, 50 or more is red, 40 to 49 is orange (40 >= 50*0.8 = 40.0), and
        // below 40 is green.
        when {
            sizeInv>=UserInfo.maxsize!! -> {
                sizeBar.progressTintList = ColorStateList.valueOf(Color.rgb(194, 27, 4))
            }
            sizeInv>=UserInfo.maxsize!!*0.8 -> {
                sizeBar.progressTintList = ColorStateList.valueOf(Color.rgb(253, 106, 2))
            }
            else -> {
                sizeBar.progressTintList =
                        ColorStateList.valueOf(Color.rgb(57, 255, 20))
            }
        }



        //Indiquer si l'inventaire est vide
        val noItemsText = findViewById<TextView>(R.id.noItems)
        // With an empty list only the noItems text shows and both bulk buttons stay hidden.
        if (list.size == 0) {
            noItemsText.visibility = View.VISIBLE
        } else {
            when (this@PlayerInventoryActivity.menuType) {
                1 -> {
                    depositAllButton.visibility = View.VISIBLE
                }
                2 -> {
                    teleportAllButton.visibility = View.VISIBLE
                }
            }
            noItemsText.visibility = View.GONE
        }
        // Gives the adapter the loader, deposit-all button, noItems text and size views found in
        // this layout, along with menuType and nearest.
        itemsList.adapter = ItemListAdapter(this@PlayerInventoryActivity, applicationContext, list,
                true, findViewById(R.id.Loader),
                findViewById(R.id.deposit_all), findViewById(R.id.noItems),
                findViewById(R.id.sizeInventoryBar), findViewById(R.id.sizeInventory),
                this@PlayerInventoryActivity.menuType, this@PlayerInventoryActivity.nearest)
    }

    /**
     * Picks the rate from Constants.teleporterRates at teleporterLevel - 1, so level 1 reads index
     * 0. Either !! throws if the fortress detail or its level is null.
     */
    fun teleportAllItems(view: View) {
        val teleportWarningMSG: String = getString(R.string.teleportWarningMSG, Constants.teleporterRates[Fortresses.getFortressDetail()!!.teleporterLevel!!-1])
        alert(teleportWarningMSG, getString(R.string.teleportAll)) {
            positiveButton(getString(R.string.validate)) { _ ->
                playerInventory = UserInfo.inventory
                // One task is started per item key, so the counter starts at the number of keys.
                // For example, wood and stone give 2, and the reload runs when the second
                // successful reply brings it to 0.
                counter = AtomicInteger(playerInventory.size)
                // Each batch starts clear of an earlier batch's too-far error.
                errorDisplayed = false
                for ((keyName, amount) in playerInventory) {
                    // errorDisplayed is only set in onPostExecute, which runs on the main thread
                    // like this loop, so it cannot change mid-loop.
                    if (!errorDisplayed) {
                        TeleportItemClass(keyName, amount).execute()
                    }
                }
            }
            // Cancelling closes the dialog without starting any task.
            negativeButton(getString(R.string.cancel)) { }
        }.show()
    }

    /**
     * Follows the same batch flow as teleportAllItems, but sends the deposit flag as false and its
     * message shows no rate.
     */
    fun depositAllItems(view: View) {
        val depositAllMSG: String = getString(R.string.depositAllMSG)
        alert(depositAllMSG, getString(R.string.depositAll)) {
            positiveButton(getString(R.string.validate)) { _ ->
                playerInventory = UserInfo.inventory
                // One task per key, as in teleportAllItems.
                counter = AtomicInteger(playerInventory.size)
                errorDisplayed = false
                for ((keyName, amount) in playerInventory) {
                    if (!errorDisplayed) {
                        // Each key is sent with its full amount.
                        DepositItemClass(keyName, amount).execute()
                    }
                }
            }
            negativeButton(getString(R.string.cancel)) { }
        }.show()
    }

    /**
     * The boolean stored under R.string.tutorial_inventory marks the tutorial as seen. While it is
     * unset, the overlay and blocker show, and each tap on the frame moves to the next page. A tap
     * on the last page hides them and stores true, so the next onCreate skips the tutorial.
     */
    private fun checkTutorial(){
        val tutorialKey : String = getString(R.string.tutorial_inventory)
        if (MySharedPreferences.getPreferenceBoolean(tutorialKey, applicationContext)){
            frameTutorial.visibility = View.GONE
            blockerTutorial.visibility = View.GONE

        }else {
            indexTutorial = 0
            frameTutorial.visibility = View.VISIBLE
            blockerTutorial.visibility = View.VISIBLE
            textTutorial.text = StringUtils.fromHTML(getString(listTutorial[indexTutorial]))
            frameTutorial.setOnClickListener {
                // With two pages, a tap at index 0 passes 1 < 2 and moves to index 1; a tap at
                // index 1 fails 2 < 2 and closes the tutorial.
                if (indexTutorial + 1 < listTutorial.size) {
                    indexTutorial += 1
                    textTutorial.text = StringUtils.fromHTML(getString(listTutorial[indexTutorial]))
                } else {
                    frameTutorial.visibility = View.GONE
                    blockerTutorial.visibility = View.GONE
                    val tutorialKey: String = getString(R.string.tutorial_inventory)

                    MySharedPreferences.setPreferenceBoolean(tutorialKey, true, applicationContext)
                }
            }
        }
    }

    /**
     * Sends one item key with the teleport flag and leaves its outcome in the flags below for
     * onPostExecute. nbDeposit is the amount sent.
     */
    inner class TeleportItemClass
    constructor(private val itemName: String, private val nbDeposit: Int) : AsyncTask<Void, Void, Boolean>() {

        // These flags are written in doInBackground and read afterwards in onPostExecute.
        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true
        private var tooFar = false

        override fun doInBackground(vararg voids: Void): Boolean {
            // The !! throws if UserInfo.fortressID is null. A null connection is treated as having
            // no network.
            val response: HttpURLConnection? = HRAndroidAPI.User.depositItem(applicationContext, itemName, nbDeposit, UserInfo.fortressID!!, true)
            try {
                if (response == null) {
                    connected = false
                    return false
                }

                // Only HTTP_OK returns true. The 503 and 500 branches set a flag and fall through
                // to the final return false.
                when (response.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        return true
                    }
                    HttpURLConnection.HTTP_UNAVAILABLE -> {
                        maintenanceServer = true
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        errorServer = true
                    }
                    else -> {
                        // Only the first line of the error body is parsed, so the JSON must fit on
                        // one line. An absent or empty body gives a null objectError.
                        val errorbody = response.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                        val objectError = errorbody?.let { Gson().fromJson<ObjectError>(it) }
                        Log.i(TAG, objectError?.error + " : " + objectError?.desc)
                        when (response.responseCode) {
                            // A 400 reply counts as too far only when the error code is "too_far";
                            // other codes and errors are only logged.
                            HttpURLConnection.HTTP_BAD_REQUEST ->
                                if (objectError?.error == "too_far")
                                    tooFar = true
                            HttpURLConnection.HTTP_UNAUTHORIZED ->
                                if (objectError?.error == "unauthorized") {
                                    // Clears the token both in memory and in the stored
                                    // preference, then sends the player to login and closes this
                                    // screen.
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", applicationContext)
                                    startActivity(Intent(this@PlayerInventoryActivity, LoginActivity::class.java))
                                    finish()
                                    return false
                                }
                        }
                    }
                }
            } catch (e: IOException) {
                // An IOException counts as lost connection. A JsonParseException sets no flag, so
                // that reply fails without any message.
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                // Runs on every path, including the returns inside the try.
                response?.disconnect()
            }
            return false
        }

        // Shows the maintenance and server-error alerts, then the connection toast, then picks
        // between the too-far handling and the count-down. success is non-null because
        // doInBackground returns only true or false.
        override fun onPostExecute(success: Boolean?) {

            ////////// --- Gestion d'erreur et de déconnexion
            if (maintenanceServer) {
                // Either OK or dismissing the alert closes every activity in the task with
                // finishAffinity.
                alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }
            if (errorServer) {
                alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }
            // A lost connection only shows a toast. It does not set errorDisplayed, and like any
            // failed task it does not count down below, so the reload never runs.
            if (!connected)
                toast(getString(R.string.noConnection))
            // A too-far reply does not count down.
            if (tooFar) {
                if (!errorDisplayed) {
                    toast(getString(R.string.too_far_deposit))
                    errorDisplayed = true
                }
            } else if (success!! && counter.decrementAndGet() == 0) {
                if (!errorDisplayed) {
                    // The new instance reads UserInfo.inventory in onCreate, so it starts from
                    // this cleared map unless the map is filled again first.
                    UserInfo.inventory.clear()
                    val intent = Intent(this@PlayerInventoryActivity, PlayerInventoryActivity::class.java)
                    val extras = Bundle()
                    // Passing the same type and nearest keeps the buttons and adapter behaving as
                    // before.
                    extras.putInt("type", menuType)
                    extras.putString("nearest", nearest)
                    intent.putExtras(extras)
                    startActivity(intent)
                    finish()
                }
            }
        }

        // A cancelled task shows nothing and does not count down.
        override fun onCancelled() {
        }
    }

    /**
     * Same handling as TeleportItemClass, except that depositItem gets false for the teleport
     * flag.
     */
    inner class DepositItemClass
    constructor(private val itemName: String, private val nbDeposit: Int) : AsyncTask<Void, Void, Boolean>() {

        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true
        private var tooFar = false

        override fun doInBackground(vararg voids: Void): Boolean {
            // false selects a deposit instead of a teleport.
            val response: HttpURLConnection? = HRAndroidAPI.User.depositItem(applicationContext, itemName, nbDeposit, UserInfo.fortressID!!, false)
            try {
                if (response == null) {
                    connected = false
                    return false
                }

                when (response.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        return true
                    }
                    HttpURLConnection.HTTP_UNAVAILABLE -> {
                        maintenanceServer = true
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        errorServer = true
                    }
                    else -> {
                        // As in TeleportItemClass, only the first line of the error body is
                        // parsed, and an absent body gives a null objectError.
                        val errorbody = response.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                        val objectError = errorbody?.let { Gson().fromJson<ObjectError>(it) }
                        Log.i(TAG, objectError?.error + " : " + objectError?.desc)
                        when (response.responseCode) {
                            HttpURLConnection.HTTP_BAD_REQUEST ->
                                if (objectError?.error == "too_far")
                                    tooFar = true
                            HttpURLConnection.HTTP_UNAUTHORIZED ->
                                if (objectError?.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", applicationContext)
                                    startActivity(Intent(this@PlayerInventoryActivity, LoginActivity::class.java))
                                    finish()
                                    return false
                                }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                response?.disconnect()
            }
            return false
        }

        // Same outcome handling as TeleportItemClass: alerts, connection toast, one too-far toast
        // per batch, and a reload after the last successful reply.
        override fun onPostExecute(success: Boolean?) {

            ////////// --- Gestion d'erreur et de déconnexion
            if (maintenanceServer) {
                alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }
            if (errorServer) {
                alert(getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }
            if (!connected)
                toast(getString(R.string.noConnection))
            if (tooFar) {
                if (!errorDisplayed) {
                    toast(getString(R.string.too_far_deposit))
                    errorDisplayed = true
                }
            } else if (success!! && counter.decrementAndGet() == 0) {
                if (!errorDisplayed) {
                    UserInfo.inventory.clear()
                    val intent = Intent(this@PlayerInventoryActivity, PlayerInventoryActivity::class.java)
                    val extras = Bundle()
                    extras.putInt("type", menuType)
                    extras.putString("nearest", nearest)
                    intent.putExtras(extras)
                    startActivity(intent)
                    finish()
                }
            }
        }

        // Left empty, so cancellation shows nothing and does not count down.
        override fun onCancelled() {
        }
    }

    companion object {
        /**
         * Used as the log tag for the error codes both tasks log.
         */
        private val TAG = PlayerInventoryActivity::class.java.simpleName
    }

}
