/*
 * Backs a list of inventory items by binding each Item to a recycled row and, when the inventory
 * is usable, offering a popup menu to throw, deposit or teleport part of a stack. The chosen entry
 * opens a dialog with a number picker, and its button starts one of three AsyncTasks that call the
 * server off the main thread. On success, each task's onPostExecute subtracts the amount from both
 * the adapter's list and the shared UserInfo inventory and size, recolours the size bar, drops
 * emptied rows and refreshes the list. A shared loading flag, switched through showProgress, keeps
 * a second request from starting while one is running.
 */
package com.zallazo.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.LoginActivity
import com.zallazo.user.UserInfo
import com.zallazo.user.utils.Item

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.text.NumberFormat
import java.util.Locale

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * Holds the list it shows plus widgets owned by the host screen. mProgressView is forced non-null
 * in showProgress, and depositAll, noItems, sizeBar and size are forced non-null after a
 * successful request, so a screen passing null for them must never reach those paths. menuType
 * decides which of the deposit (1) or teleport (2) menu entries is visible.
 */
class ItemListAdapter(private var activity: Activity,
                      var context: Context,
                      private var items: ArrayList<Item>,
                      private var usableInventory: Boolean,
                      private var mProgressView: View?,
                      var depositAll: Button?,
                      var noItems: TextView?,
                      var sizeBar: ProgressBar?,
                      var size: TextView?,
                      var menuType: Int,
                      var nearest: String?) : BaseAdapter() {
    companion object {
        /**
         * Tag used when a server error body is logged by the tasks below.
         */
        private val TAG = ItemListAdapter::class.java.simpleName
    }

    /**
     * True from showProgress(true) until showProgress(false); the menu listener and every action
     * button check it, so only one request runs at a time.
     */
    private var loading = false

    /**
     * The running task of each kind; its onPostExecute or onCancelled sets it back to null.
     */
    private var mDepositItem: DepositItemClass? = null
    private var mThrowItem: ThrowItemClass? = null
    private var mTeleportItem: TeleportItemClass? = null

    /**
     * Shows or hides the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun showProgress(show: Boolean) {
        // Fade the progress spinner in or out with the ViewPropertyAnimator APIs.
        loading = show
        // Platform short animation duration, used as the length of the fade.
        val shortAnimTime = context.resources.getInteger(android.R.integer.config_shortAnimTime)
        // Visibility is set before the fade so a shown view is visible while its alpha rises, and
        // set again in the end listener so the final state holds once the animation finishes.
        mProgressView!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
        mProgressView!!.animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        mProgressView!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
                    }
                })
    }

    /**
     * Reuses convertView when the list supplies one, taking its ViewHolder from the tag, so the
     * row views are looked up only once per inflated row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        var myView = convertView

        if (myView == null) {
            val inflater = LayoutInflater.from(context)
            myView = inflater.inflate(R.layout.scrolling_view_item, parent, false)

            holder = ViewHolder(myView)
            myView.tag = holder
        } else {
            holder = myView.tag as ViewHolder
        }

        // Get item
        val item = getItem(position) as Item
        // Count formatted with US grouping, so 1234 shows as "x1,234".
        holder.number.text = String.format("x%s", NumberFormat.getNumberInstance(Locale.US).format(item.number))
        // An img of 0 marks an item with no resource: its raw name is shown with a placeholder
        // icon. Otherwise the name is used as a string resource key. For a name N, the code reads
        // string N for the label, then string N_rarity, whose value is itself the name of a color
        // resource for the text.
        if (item.img == 0) {
            holder.name.text = item.name
            holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.missing_item))
        } else {
            // getIdentifier returns 0 when no resource matches, and getString(0) throws, so each
            // item with an image needs both string resources.
            holder.name.text = context.getString(context.resources.getIdentifier(item.name, "string", context.packageName))

            val rarity = context.getString(context.resources.getIdentifier(item.name + "_rarity", "string", context.packageName))
            holder.name.setTextColor(ResourcesCompat.getColor(context.resources, context.resources.getIdentifier(rarity, "color", context.packageName), null))

            holder.image.setImageResource(item.img!!)
        }

        // Save position
        holder.position = position

        // Read-only inventories hide the more button entirely, so no action can be started from
        // them.
        if (!usableInventory) {
            holder.more.visibility = View.GONE
        } else {
            holder.more.visibility = View.VISIBLE
            // The listener is set again on every bind, so a recycled row acts on the item it
            // currently shows.
            holder.more.setOnClickListener {
                openMenu(item, holder)
            }
        }

        return myView!!
    }

    /**
     * Menu entries are matched by index, so the order in item_action_menu must stay throw,
     * deposit, teleport. The click listener is attached before inflation, but it only fires after
     * show.
     */
    private fun openMenu(item: Item, view: ViewHolder) {
        val popup = PopupMenu(context, view.more)
        val inflater = popup.menuInflater
        popup.setOnMenuItemClickListener { menuItem ->
            // Open the action dialog of the selected entry, where the amount is chosen
            if (!loading) {
                // Each clicked MenuItem is compared by identity with the inflated entry at each
                // index; a click while loading is swallowed.
                when (menuItem) {
                    popup.menu.getItem(0) -> {
                        openAction(item, view, "throw")
                    }
                    popup.menu.getItem(1) -> {
                        openAction(item, view, "deposit")
                    }
                    popup.menu.getItem(2) -> {
                        openAction(item, view, "teleport")
                    }
                }
            }
            // Returning true marks the click as handled.
            true
        }
        inflater.inflate(R.menu.item_action_menu, popup.menu)

        // Display only correct action
        popup.menu.getItem(2).isVisible = (2 == menuType)
        // With menuType 1 only deposit is added to throw, with 2 only teleport is added, and any
        // other value leaves throw alone; throw is never hidden.
        popup.menu.getItem(1).isVisible = (1 == menuType)

        // Color the first entry red
        val spannable = SpannableString(popup.menu.getItem(0).title.toString())
        // The span runs from 0 to the title's length, so the whole label is red.
        spannable.setSpan(ForegroundColorSpan(Color.RED), 0, spannable.length, 0)
        popup.menu.getItem(0).title = spannable

        // Show popup menu
        popup.show()
    }

    // Opens the action dialog of an item: how many to throw, deposit or teleport
    private fun openAction(item: Item, view: ViewHolder, action: String) {
        val factory = LayoutInflater.from(activity)
        // Inflated without a parent because the AlertDialog built below hosts it through setView.
        val menuView = factory.inflate(R.layout.action_item, null)
        val description = menuView.findViewById(R.id.textDescription) as TextView
        // The dialog reuses the row's displayed text, so it shows the resolved name rather than
        // the resource key.
        description.text = view.name.text

        //Spinner for the number of item
        val numberItem = menuView.findViewById(R.id.numberPicker) as NumberPicker
        // The picker ranges from 1 to the count held; with 5 items it offers 1 to 5. Its value is
        // read when a button is pressed, not when the dialog opens.
        numberItem.maxValue = item.number
        numberItem.minValue = 1

        // One layout holds all three action buttons; each branch below makes only its own button
        // visible.
        val dialogCreate = AlertDialog.Builder(activity).setView(menuView).create()

        //Menu for deposit or throw the item
        if ("throw" == action) {
            val throwButton = menuView.findViewById(R.id.throwButton) as Button
            val cancelButton = menuView.findViewById(R.id.cancelButton) as Button
            throwButton.visibility = View.VISIBLE

            // loading is checked again here because a request could start after this dialog
            // opened; if one is running, the click does nothing and the dialog stays open.
            throwButton.setOnClickListener {
                if (!loading) {
                    showProgress(true)
                    // The row passed in is updated in place when the request succeeds.
                    mThrowItem = ThrowItemClass(item.name, numberItem.value, view)
                    // AsyncTask.execute takes varargs, so a single null Void is passed.
                    mThrowItem!!.execute(null as Void?)
                    dialogCreate.dismiss()
                }
            }
            cancelButton.setOnClickListener {
                dialogCreate.dismiss()
            }
        } else if ("deposit" == action) {
            val deposit = menuView.findViewById(R.id.deposit) as Button
            val cancelButton = menuView.findViewById(R.id.cancelButton) as Button
            deposit.visibility = View.VISIBLE

            deposit.setOnClickListener {
                if (!loading) {
                    showProgress(true)
                    // The deposit task is built with the picker value at the time of the click and
                    // the row that opened the menu.
                    mDepositItem = DepositItemClass(item.name, numberItem.value, view)
                    mDepositItem!!.execute(null as Void?)
                    dialogCreate.dismiss()
                }
            }
            cancelButton.setOnClickListener {
                dialogCreate.dismiss()
            }
        } else if ("teleport" == action) {
            val teleport = menuView.findViewById(R.id.teleport) as Button
            val cancelButton = menuView.findViewById(R.id.cancelButton) as Button
            teleport.visibility = View.VISIBLE

            // Ask for confirmation before teleporting the item
            teleport.setOnClickListener {
                // Teleport asks for confirmation in a second alert, and the picker value is read
                // only when the positive button is pressed.
                activity.alert {
                    positiveButton(context.getString(R.string.validate)) {
                        // loading is tested inside the confirmation because time may pass between
                        // opening the alert and validating it.
                        if (!loading) {
                            showProgress(true)
                            mTeleportItem = TeleportItemClass(item.name, numberItem.value, view)
                            mTeleportItem!!.execute(null as Void?)
                        }
                    }
                    negativeButton(context.getString(R.string.cancel)) {
                    }
                }.show()
            }
            cancelButton.setOnClickListener {
                dialogCreate.dismiss()
            }
        }

        // Back closes the dialog, but a touch outside it does not.
        dialogCreate.setCancelable(true)
        dialogCreate.setCanceledOnTouchOutside(false)
        dialogCreate.show()
    }

    /**
     * Returns Any as BaseAdapter requires; callers cast back to Item.
     */
    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The id is the position, so ids shift when a row above is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Looks up the four row views once; each must exist in scrolling_view_item, or construction
     * fails at the non-null assertion. position stays -1 until getView binds the holder.
     */
    class ViewHolder(row: View?) {
        var name: TextView = (row?.findViewById(R.id.ItemName) as TextView?)!!

        var number: TextView = (row?.findViewById(R.id.ItemNumber) as TextView?)!!

        var image: ImageView = (row?.findViewById(R.id.ItemIcon) as ImageView?)!!

        var more: ImageView = (row?.findViewById(R.id.ItemMore) as ImageView?)!!

        var position = -1
    }

    /**
     * Represents an asynchronous item deposit task used to deposit items
     * into the fortress.
     * These inner tasks keep a reference to the adapter and its activity until they finish.
     */
    @SuppressLint("StaticFieldLeak")
    inner class DepositItemClass(
            private val itemName: String,
            private val nbDeposit: Int,
            private val view: ViewHolder) : AsyncTask<Void, Void, Boolean>() {
        /**
         * These flags are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs after the background work ends. connected starts true and becomes false only when
         * the API gives no connection.
         */
        private var errorServer = false
        private var maintenanceServer = false
        private var tooFar = false
        private var connected = true

        override fun doInBackground(vararg params: Void): Boolean? {
            // UserInfo.fortressID must be set before a deposit starts. This call passes false as
            // the last argument, where the teleport task passes true to the same method.
            val connection = HRAndroidAPI.User.depositItem(context, itemName, nbDeposit, UserInfo.fortressID!!, false)
            try {
                if (connection != null) {
                    // Reading responseCode sends the request and waits for the reply.
                    val statusCode = connection.responseCode
                    // 200 OK
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        return true
                        // 500 ERROR
                    } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        errorServer = true
                        // Server maintenance
                    } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        maintenanceServer = true
                        // Something is wrong
                    } else {
                        // Only the first line of the error stream is read, and it is parsed as a
                        // JSON ObjectError.
                        val bufferedReader = BufferedReader(InputStreamReader(connection.errorStream, "UTF-8"))
                        val errorBody: String = bufferedReader.readLine()

                        val gson = Gson()
                        val objectError = gson.fromJson<ObjectError>(errorBody)

                        Log.i(TAG, objectError.error + " : " + objectError.desc)

                        // Only 400 and 401 are acted on; any other status is just logged and ends
                        // as false with no message.
                        when (connection.responseCode) {
                        // 400 BAD REQUEST
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                // A 400 whose error is "too_far" sets the flag for a toast; other
                                // 400 errors are only logged.
                                if (objectError.error == "too_far") {
                                    tooFar = true
                                }
                            }
                        // 401 Unauthorized
                            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                // On an unauthorized 401, the token is cleared in memory and in
                                // preferences, the login screen is started and this activity is
                                // finished. Returning false means onPostExecute changes no
                                // inventory data.
                                if (objectError.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(context.getString(R.string.preference_token), "", context)

                                    val loginActivity = Intent(activity, LoginActivity::class.java)
                                    activity.startActivity(loginActivity)
                                    activity.finish()

                                    return false
                                }
                            }
                        }
                    }
                } else {
                    connected = false
                }
            } catch (e: IOException) {
                // An IOException leaves every flag unset, so the result is false and no message
                // appears.
                e.printStackTrace()
            } finally {
                // finally disconnects on every path, including the early returns above.
                connection?.disconnect()
            }

            return false
        }

        /**
         * Shows a message for each flag that was set, then applies the change locally only when
         * the server returned 200.
         */
        override fun onPostExecute(success: Boolean?) {
            mDepositItem = null

            // Server maintenance
            if (maintenanceServer) {
                activity.alert(context.getString(R.string.maintenanceMSG), context.getString(R.string.maintenance)) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            // Server Error
            if (errorServer) {
                activity.alert(context.getString(R.string.error500MSG), context.getString(R.string.error500)) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            // Connection
            if (!connected) {
                activity.toast(activity.getString(R.string.noConnection))
            }

            // Too far
            if (tooFar) {
                activity.toast(context.getString(R.string.too_far_deposit))
            }

            // doInBackground always returns a non-null Boolean, so the assertion holds.
            if (success!!) {
                // Update inventory
                UserInfo.inventory.put(items[view.position].name, UserInfo.inventory[items[view.position].name]!! - nbDeposit)
                items[view.position].number -= nbDeposit
                UserInfo.size = UserInfo.size!! - nbDeposit

                // Update inventory size
                size!!.text = context.getString(R.string.sizeInventory, UserInfo.size, UserInfo.maxsize)
                // secondaryProgress is set to the maximum, so the bar shows the used part over the
                // full capacity.
                sizeBar!!.progress = UserInfo.size!!
                sizeBar!!.secondaryProgress = UserInfo.maxsize!!

                // Tint thresholds: at or above the maximum is red, and at or above 80 percent is
                // orange. With maxsize 50, a size of 50 is red, 40 to 49 is orange, and 39 or less
                // is green.
                if (UserInfo.size!! >= UserInfo.maxsize!!) {
                    // RED
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(194, 27, 4))
                } else if (UserInfo.size!!.toDouble() >= UserInfo.maxsize!! * 0.8) {
                    // ORANGE
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(253, 106, 2))
                } else {
                    // GREEN
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(57, 255, 20))
                }

                // An emptied entry is removed from both the map and the list before the refresh,
                // so no row with a zero count is drawn.
                if (items[view.position].number <= 0) {
                    UserInfo.inventory.remove(items[view.position].name)
                    items.removeAt(view.position)
                }

                // Redraws the rows, which rebinds each holder's position after a removal.
                notifyDataSetChanged()

                // When the last item is gone, the deposit-all button is hidden and the empty-list
                // text is shown.
                if (items.size == 0) {
                    depositAll!!.visibility = View.GONE
                    noItems!!.visibility = View.VISIBLE
                }
            }

            // Runs on every outcome, so loading is cleared and new actions are accepted again.
            showProgress(false)
        }

        override fun onCancelled() {
            // A cancelled task never reaches onPostExecute, so the slot and the progress state are
            // reset here instead.
            mDepositItem = null
            showProgress(false)
        }
    }

    // Throw an item
    @SuppressLint("StaticFieldLeak")
    inner class ThrowItemClass(
            private val itemName: String,
            private val nbThrow: Int,
            private val view: ViewHolder) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Same flags as the deposit task except for a too-far flag, since throwing handles no 400
         * case.
         */
        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void): Boolean? {
            // Throwing uses a separate delete endpoint that takes only the item name and amount,
            // with no fortress.
            val connection = HRAndroidAPI.User.deleteItemInventory(context, itemName, nbThrow)
            try {
                if (connection != null) {
                    val statusCode = connection.responseCode
                    // 200 OK
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        return true
                        // 500 ERROR
                    } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        errorServer = true
                        // Server maintenance
                    } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        maintenanceServer = true
                        // Something is wrong
                    } else {

                        val bufferedReader = BufferedReader(InputStreamReader(connection.errorStream, "UTF-8"))
                        val errorBody: String = bufferedReader.readLine()

                        val gson = Gson()
                        val objectError = gson.fromJson<ObjectError>(errorBody)

                        Log.i(TAG, objectError.error + " : " + objectError.desc)

                        // Only an unauthorized 401 is acted on; it clears the token, opens the
                        // login screen and finishes the activity.
                        when (connection.responseCode) {
                        // 401 Unauthorized
                            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                if (objectError.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(context.getString(R.string.preference_token), "", context)

                                    val loginActivity = Intent(activity, LoginActivity::class.java)
                                    activity.startActivity(loginActivity)
                                    activity.finish()

                                    return false
                                }
                            }
                        }
                    }
                } else {
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Reached after any non-200 status or an IOException.
            return false
        }

        /**
         * Same handling as a deposit but with no too-far toast. On success the thrown amount
         * leaves the map, the list entry and UserInfo.size alike.
         */
        override fun onPostExecute(success: Boolean?) {
            mThrowItem = null

            // Server maintenance
            if (maintenanceServer) {
                activity.alert(context.getString(R.string.maintenanceMSG), context.getString(R.string.maintenance)) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            // Server Error
            if (errorServer) {
                activity.alert(context.getString(R.string.error500MSG), context.getString(R.string.error500)) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            // Connection
            if (!connected) {
                activity.toast(activity.getString(R.string.noConnection))
            }

            if (success!!) {
                // Update inventory
                UserInfo.inventory.put(items[view.position].name, UserInfo.inventory[items[view.position].name]!! - nbThrow)
                items[view.position].number -= nbThrow
                UserInfo.size = UserInfo.size!! - nbThrow

                // Update inventory size
                size!!.text = context.getString(R.string.sizeInventory, UserInfo.size, UserInfo.maxsize)
                sizeBar!!.progress = UserInfo.size!!
                sizeBar!!.secondaryProgress = UserInfo.maxsize!!

                // Same thresholds as the deposit task: full capacity is red, 80 percent or more is
                // orange, and below that is green.
                if (UserInfo.size!! >= UserInfo.maxsize!!) {
                    // RED
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(194, 27, 4))
                } else if (UserInfo.size!!.toDouble() >= UserInfo.maxsize!! * 0.8) {
                    // ORANGE
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(253, 106, 2))
                } else {
                    // GREEN
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(57, 255, 20))
                }

                // Emptied stacks leave both the shared map and the adapter list.
                if (items[view.position].number <= 0) {
                    UserInfo.inventory.remove(items[view.position].name)
                    items.removeAt(view.position)
                }

                notifyDataSetChanged()

                if (items.size == 0) {
                    depositAll!!.visibility = View.GONE
                    noItems!!.visibility = View.VISIBLE
                }
            }

            // Clears loading whatever the result.
            showProgress(false)
        }

        override fun onCancelled() {
            // Resets the slot and the progress state on cancellation.
            mThrowItem = null
            showProgress(false)
        }
    }

    // Teleport item
    @SuppressLint("StaticFieldLeak")
    inner class TeleportItemClass(
            private val itemName: String,
            private val nbDeposit: Int,
            private val view: ViewHolder) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Same state as the deposit task, including the too-far flag for a 400 reply.
         */
        private var errorServer = false
        private var maintenanceServer = false
        private var tooFar = false
        private var connected = true

        override fun doInBackground(vararg params: Void): Boolean? {
            // Same endpoint as a deposit, with true as the last argument; UserInfo.fortressID must
            // be set here too.
            val connection = HRAndroidAPI.User.depositItem(context, itemName, nbDeposit, UserInfo.fortressID!!, true)
            try {
                if (connection != null) {
                    val statusCode = connection.responseCode
                    // 200 OK
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        return true
                        // 500 ERROR
                    } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        errorServer = true
                        // Server maintenance
                    } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        maintenanceServer = true
                        // Something is wrong
                    } else {
                        val bufferedReader = BufferedReader(InputStreamReader(connection.errorStream, "UTF-8"))
                        val errorBody: String = bufferedReader.readLine()

                        val gson = Gson()
                        val objectError = gson.fromJson<ObjectError>(errorBody)

                        Log.i(TAG, objectError.error + " : " + objectError.desc)

                        when (connection.responseCode) {
                        // 400 BAD REQUEST
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                // A "too_far" error shows the same too_far_deposit message that
                                // the deposit task uses.
                                if (objectError.error == "too_far") {
                                    tooFar = true
                                }
                            }
                        // 401 Unauthorized
                            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                // An unauthorized 401 sends the user back to login and returns
                                // false, so no inventory is changed.
                                if (objectError.error == "unauthorized") {
                                    Token.token = null
                                    MySharedPreferences.setPreferencesString(context.getString(R.string.preference_token), "", context)

                                    val loginActivity = Intent(activity, LoginActivity::class.java)
                                    activity.startActivity(loginActivity)
                                    activity.finish()

                                    return false
                                }
                            }
                        }
                    }
                } else {
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // The connection is closed on every path, including the early returns.
                connection?.disconnect()
            }

            return false
        }

        /**
         * Reports the flags, then on success applies the teleported amount to the map, the list
         * entry and UserInfo.size.
         */
        override fun onPostExecute(success: Boolean?) {
            mTeleportItem = null

            // Server maintenance
            if (maintenanceServer) {
                activity.alert(context.getString(R.string.maintenanceMSG), context.getString(R.string.maintenance)) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            // Server Error
            if (errorServer) {
                activity.alert(context.getString(R.string.error500MSG), context.getString(R.string.error500)) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }

            // Connection
            if (!connected) {
                activity.toast(activity.getString(R.string.noConnection))
            }

            // Too far
            if (tooFar) {
                activity.toast(context.getString(R.string.too_far_deposit))
            }

            if (success!!) {
                // Update inventory
                UserInfo.inventory.put(items[view.position].name, UserInfo.inventory[items[view.position].name]!! - nbDeposit)
                items[view.position].number -= nbDeposit
                UserInfo.size = UserInfo.size!! - nbDeposit

                // Update inventory size
                size!!.text = context.getString(R.string.sizeInventory, UserInfo.size, UserInfo.maxsize)
                sizeBar!!.progress = UserInfo.size!!
                sizeBar!!.secondaryProgress = UserInfo.maxsize!!

                // Same red, orange and green thresholds as the other tasks, with orange starting
                // at 80 percent of maxsize.
                if (UserInfo.size!! >= UserInfo.maxsize!!) {
                    // RED
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(194, 27, 4))
                } else if (UserInfo.size!!.toDouble() >= UserInfo.maxsize!! * 0.8) {
                    // ORANGE
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(253, 106, 2))
                } else {
                    // GREEN
                    sizeBar!!.progressTintList = ColorStateList.valueOf(Color.rgb(57, 255, 20))
                }

                // The entry is removed before the refresh, so the list does not show a zero count.
                if (items[view.position].number <= 0) {
                    UserInfo.inventory.remove(items[view.position].name)
                    items.removeAt(view.position)
                }

                notifyDataSetChanged()

                // An empty list hides the deposit-all button and shows the no-items text.
                if (items.size == 0) {
                    depositAll!!.visibility = View.GONE
                    noItems!!.visibility = View.VISIBLE
                }
            }

            // Hides the progress and clears loading on every outcome.
            showProgress(false)
        }

        override fun onCancelled() {
            // Clears the slot and progress state when the task is cancelled before finishing.
            mTeleportItem = null
            showProgress(false)
        }
    }
}
