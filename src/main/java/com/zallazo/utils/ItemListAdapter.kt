package com.zallazo.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.support.v4.app.ActivityCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.zallazo.R
import com.zallazo.api.Request
import com.zallazo.api.RequestException
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.api.jsonobject.ObjectItem
import org.jetbrains.anko.alert

class ItemListAdapter internal constructor(context: Context,
                                          private val popstorageList: String?,
                                          private val activity: Activity,
                                          private val sharedPreferences: SharedPreferences) : ArrayAdapter<ObjectItem?>(context, -1, BindingUtil.getStorageList(popstorageList)!!), Refreshable {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val loading: Boolean = false
    private var mDepositItem: DepositItemClass? = null
    private var mThrowItem: ThrowItemClass? = null
    private var mTeleportItem: TeleportItemClass? = null

    /**
     * Refreshable hook that redraws the rows from the current adapter data.
     */
    override fun refresh() {
        this.notifyDataSetChanged()
    }

    /**
     * Toggles the activity's shared progress view. GONE also frees its layout space.
     */
    private fun showProgress(iS: Boolean) {
        val progress = activity.findViewById<View>(R.id.progress)
        if (iS) {
            progress.visibility = View.VISIBLE
        } else {
            progress.visibility = View.GONE
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = inflater.inflate(R.layout.custom_listview, parent, false)

        // Set up the view holder pattern
        val viewHolder = ViewHolder(rowView.findViewById(R.id.listText) as TextView)

        rowView.tag = viewHolder

        viewHolder.myTextView!!.text = getItem(position)!!.name

        // The listener gets a copy of the row's name, uuid and quantity taken at bind time. Later
        // changes to the list only reach it after a refresh rebinds the row.
        val aLItem = ObjectItem(getItem(position)!!.name, getItem(position)!!.uuid, getItem(position)!!.quantity)

        rowView.setOnClickListener(openMenu(aLItem, viewHolder.myTextView!!))

        // Return the view to be displayed
        return rowView
    }

    // Internal class for holding our views - this is the actual "view holder pattern"
    private class ViewHolder(label: TextView) {
        var myTextView: TextView? = null

        init {
            myTextView = label
        }
    }

    // Builds the listener that opens the action menu of an item
    private fun openMenu(item: ObjectItem, view: View): View.OnClickListener {
        return View.OnClickListener {
            if (loading) {
                return@OnClickListener
            }

            val factory = LayoutInflater.from(context)
            val menuView = factory.inflate(R.layout.action_item, null)
            val description = menuView.findViewById(R.id.textDescription) as TextView
            description.text = item.name

            //Spinner for the number of item
            val numberItem = menuView.findViewById(R.id.numberPicker) as NumberPicker
            // The picker runs from 1 up to the item's quantity. Its value is read only when an
            // action button is tapped.
            numberItem.maxValue = item.quantity
            numberItem.minValue = 1

            val dialogCreate = AlertDialog.Builder(context).setView(menuView).create()

            //Menu for deposit or throw the item
            if ("deposit" == BindingUtil.getStateStorage(popstorageList)) {
                val throwButton = menuView.findViewById(R.id.throwButton) as Button
                val cancelButton = menuView.findViewById(R.id.cancelButton) as Button

                throwButton.setOnClickListener {
                    if (!loading) {
                        showProgress(true)
                        // The label passed in is later updated in place if the request fails.
                        mThrowItem = ThrowItemClass(item.name, numberItem.value, view)
                        // The AsyncTask runs the request off the main thread, and onPostExecute
                        // then reports back on the UI thread.
                        mThrowItem!!.execute(null as Void?)
                        dialogCreate.dismiss()
                    }
                }
                cancelButton.setOnClickListener {
                    dialogCreate.dismiss()
                }
            } else if ("throw" == BindingUtil.getStateStorage(popstorageList)) {
                val deposit = menuView.findViewById(R.id.deposit) as Button
                val cancelButton = menuView.findViewById(R.id.cancelButton) as Button

                deposit.setOnClickListener {
                    if (!loading) {
                        showProgress(true)
                        mDepositItem = DepositItemClass(item.name, numberItem.value, view)
                        mDepositItem!!.execute(null as Void?)
                        dialogCreate.dismiss()
                    }
                }
                cancelButton.setOnClickListener {
                    dialogCreate.dismiss()
                }
            } else if ("inventory" == BindingUtil.getStateStorage(popstorageList)) {
                val teleport = menuView.findViewById(R.id.teleport) as Button

                // Ask for confirmation before teleporting the item
                teleport.setOnClickListener {
                    // Teleporting asks for a second confirmation. The item menu stays open behind
                    // it, unlike the throw and deposit paths, which dismiss it.
                    context.alert {
                        positiveButton(context.getString(R.string.validate)) {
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
            }

            // The back button can close the menu, but a tap outside it does not.
            dialogCreate.setCancelable(true)
            dialogCreate.setCanceledOnTouchOutside(false)
            dialogCreate.show()
        }
    }

    /**
     * These inner tasks keep a reference to the adapter and its activity until they finish.
     */
    @SuppressLint("StaticFieldLeak")
    inner class ThrowItemClass constructor(private val name: String, val quantity: Int, view: View) :
            AsyncTask<Void, Void, ObjectError?>() {

        private var error: ObjectError? = null
        private val viewObjet: View

        init {
            this.viewObjet = view
        }

        override fun doInBackground(vararg p0: Void?): ObjectError? {
            try {
                // Only RequestException is caught. Its message is read as a JSON ObjectError body.
                Request(sharedPreferences).throwItem(name, quantity)
            } catch (e: RequestException) {
                error = Gson().fromJson<ObjectError>(e.message.orEmpty())
            }
            // This is null when the request succeeded, which tells onPostExecute to show the
            // success alert.
            return error
        }

        override fun onPostExecute(error: ObjectError?) {
            // The field is cleared first, so the next tap can hold a new task.
            mThrowItem = null
            showProgress(false)

            val description = error?.description
            if (description != null) {
                // The view passed in is the row's listText TextView. findViewById also matches the
                // view itself, so this returns that same label, and the row's text is replaced
                // with the error.
                val objet = viewObjet.findViewById(R.id.listText) as TextView
                objet.text = description
                this.error = null
                activity.alert(description) {
                    // Confirming, like cancelling, calls finishAffinity. That closes this activity
                    // and the activities below it in the task that share its affinity.
                    positiveButton("OK") { ActivityCompat.finishAffinity(activity) }
                    onCancelled { ActivityCompat.finishAffinity(activity) }
                }.show()
                return
            }

            // On success the alert shows the quantity and then the name, so 3 of "apple" reads "3
            // apple".
            activity.alert("$quantity $name") {
                positiveButton("OK") { ActivityCompat.finishAffinity(activity) }
                onCancelled { ActivityCompat.finishAffinity(activity) }
            }.show()
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class DepositItemClass constructor(private val name: String, val quantity: Int, view: View) :
            AsyncTask<Void, Void, ObjectError?>() {

        private var error: ObjectError? = null
        private val viewObjet: View

        init {
            this.viewObjet = view
        }

        override fun doInBackground(vararg params: Void?): ObjectError? {
            try {
                Request(sharedPreferences).depositItem(name, quantity)
            } catch (e: RequestException) {
                error = Gson().fromJson<ObjectError>(e.message.orEmpty())
            }
            return error
        }

        override fun onPostExecute(error: ObjectError?) {
            mDepositItem = null
            showProgress(false)

            val description = error?.description
            if (description != null) {
                val objet = viewObjet.findViewById(R.id.listText) as TextView
                objet.text = description
                this.error = null
                activity.alert(description) {
                    positiveButton("OK") { ActivityCompat.finishAffinity(activity) }
                    onCancelled { ActivityCompat.finishAffinity(activity) }
                }.show()
                return
            }

            activity.alert("$quantity $name") {
                positiveButton("OK") { ActivityCompat.finishAffinity(activity) }
                onCancelled { ActivityCompat.finishAffinity(activity) }
            }.show()
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class TeleportItemClass(private val name: String, private val quantity: Int, view: View) :
            AsyncTask<Void, Void, ObjectError?>() {

        private var error: ObjectError? = null
        private val viewObjet: View

        init {
            this.viewObjet = view
        }

        override fun doInBackground(vararg params: Void?): ObjectError? {
            try {
                Request(sharedPreferences).pickTeleportChest(name, quantity)
            } catch (e: RequestException) {
                error = Gson().fromJson<ObjectError>(e.message.orEmpty())
            }
            return error
        }

        override fun onPostExecute(error: ObjectError?) {
            mTeleportItem = null
            showProgress(false)

            val description = error?.description
            if (description != null) {
                val objet = viewObjet.findViewById(R.id.listText) as TextView
                objet.text = description
                this.error = null
                activity.alert(description) {
                    positiveButton("OK") { ActivityCompat.finishAffinity(activity) }
                    onCancelled { ActivityCompat.finishAffinity(activity) }
                }.show()
                return
            }

            activity.alert("$quantity $name") {
                positiveButton("OK") { ActivityCompat.finishAffinity(activity) }
                onCancelled { ActivityCompat.finishAffinity(activity) }
            }.show()
        }
    }
}
