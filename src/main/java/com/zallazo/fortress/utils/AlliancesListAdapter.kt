/*
 * Binds a list of fortress ids to rows and fills each row's name from the server in the
 * background. Every getView call records the id on the row's ViewHolder and starts a
 * GetFortressNameClass task for it. The task's doInBackground only sets flags and stores the
 * parsed fortress, and onPostExecute reads them on the main thread. A 503 or 500 response shows a
 * dialog that closes the app's activities, a lost connection shows a toast, and a 404 removes the
 * id from allies so the list shrinks.
 */
package com.zallazo.fortress.utils

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.api.jsonobject.ObjectFortress
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection

/**
 * allies is the live backing list: getCount and getItem read it directly, and a task that gets a
 * 404 removes entries from it.
 */
class AlliancesListAdapter(private var activity: Activity, var context: Context, private var allies: ArrayList<String>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        var holder: ViewHolder?
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.scrolling_view_alliances, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            // use a holder pattern to improve performance if view is recycled
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val id = getItem(position) as String

        // The row remembers which fortress it shows, so a late task for an earlier one leaves it alone.
        holder!!.id = id
        // Each bind starts its own request, so scrolling back to a row fetches its fortress again;
        // the text stays as it was until that task finishes.
        GetFortressNameClass(id, holder).execute()

        return view
    }

    override fun getItem(position: Int): Any {
        return allies[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return allies.size
    }

    /**
     * Looks up the name view once per inflated row, so recycled rows skip findViewById; the !!
     * throws if the layout has no allianceName view.
     */
    class ViewHolder(row: View?) {
        var allianceName: TextView
        var id: String? = null

        init {
            allianceName = row?.findViewById<TextView>(R.id.allianceName)!!
        }
    }

    /**
     * Being inner, the task can reach activity, allies and notifyDataSetChanged; it keeps the id
     * and holder it was created with, even if the row is later rebound.
     */
    inner class GetFortressNameClass(private val id: String, private val holder: ViewHolder) : AsyncTask<Void, Void, Boolean>() {
        private var maintenanceServer: Boolean = false
        private lateinit var fortressInfo: ObjectFortress
        /**
         * Set to false when getFortressWithID returns null or an IOException occurs, so the connection
         * toast is shown.
         */
        private var connected = true
        private var errorServer: Boolean = false
        private var notFound = false

        override fun doInBackground(vararg params: Void): Boolean {
            val connection = HRAndroidAPI.Fortress.getFortressWithID(activity.applicationContext, id)
            try {
                if (connection != null) {
                    Log.d(TAG, connection.responseCode.toString())

                    when (connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // Only the first line of the body is read and parsed as the whole JSON
                            // object.
                            val decodedString = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8")).readLine()
                            val gson = Gson()
                            // If parsing fails, the JsonParseException handler below runs and the
                            // method returns false with no flag set, so the row is left unchanged
                            // and no message is shown.
                            fortressInfo = gson.fromJson<ObjectFortress>(decodedString)
                            return true

                        }

                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            maintenanceServer = true

                        }

                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            errorServer = true

                        }

                        // The entry is flagged and result stays false, so onPostExecute removes it on
                        // the main thread and calls notifyDataSetChanged to redraw the shorter list.
                        HttpURLConnection.HTTP_NOT_FOUND -> notFound = true

                        else -> {

                            // Any other status code sets no flag: the error body, if there is one,
                            // is only parsed and logged, and nothing is shown to the user.
                            val decodedError = connection.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                            Log.i(TAG, "received data: " + decodedError)
                            val gson = Gson()
                            val errorObject = decodedError?.let { gson.fromJson<ObjectError>(it) }
                            Log.i(TAG, "ERROR: " + errorObject?.desc + " : " + errorObject?.error)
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
                // Runs on every path, including after the early return true on HTTP 200.
                connection?.disconnect()
            }

            return false
        }

        /**
         * Each flag is checked separately, so a single result can show a dialog or a toast and
         * also update or remove the row.
         */
        override fun onPostExecute(result: Boolean?) {
            if (maintenanceServer) {
                activity.alert(activity.getString(R.string.maintenanceMSG), activity.getString(R.string.maintenance)) {
                    positiveButton("OK") {
                        // Closes this activity and all activities below it in the same task, both
                        // on OK and when the dialog is cancelled.
                        ActivityCompat.finishAffinity(activity)
                    }
                    onCancelled {
                        ActivityCompat.finishAffinity(activity)
                    }
                }.show()
            }
            if (errorServer) {
                activity.alert(activity.getString(R.string.error500MSG), activity.getString(R.string.error500)) {
                    positiveButton("OK") {
                        ActivityCompat.finishAffinity(activity)
                    }
                    onCancelled {
                        ActivityCompat.finishAffinity(activity)
                    }
                }.show()
            }
            if (!connected) {
                activity.toast(activity.getString(R.string.noConnection))
            }
            // True only on HTTP 200 with parsed JSON, so fortressInfo is always initialized when
            // it is read here.
            if (result!!) {
                if (holder.id == id)
                    holder.allianceName.text = fortressInfo.name

            } else if (notFound) {
                // Removes the first entry equal to id, which can sit at a different position than
                // when the task started.
                allies.remove(id)
                notifyDataSetChanged()
            }
        }

        override fun onCancelled() {}
    }

    companion object {

        private val TAG = AlliancesListAdapter::class.java.simpleName
    }
}
