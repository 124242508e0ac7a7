/*
 * Binds a list of player ID strings to rows that each show that player's username, fetched from
 * the server separately for each row. getView inflates or reuses a row, keeps its ViewHolder in
 * the view's tag, writes the row's player ID into the holder and starts a GetUserNameClass task.
 * The task makes the request and parses the reply in doInBackground, setting flags for a server
 * error, maintenance or lost connection. onPostExecute then runs on the UI thread, turns those
 * flags into dialogs or a toast, and sets the name text. The holder's id field is the state that
 * getView and the task share.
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
import com.zallazo.api.jsonobject.ObjectUser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class PlayersListAdapter(
        private var activity: Activity,
        var context: Context,
        private val players: ArrayList<String>): BaseAdapter() {

    companion object {
        private val TAG = PlayersListAdapter::class.java.simpleName
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View?
        val holder: ViewHolder
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            // Passing false stops the inflater from attaching the row itself, while the parent's
            // layout params still apply; the list adds the row when getView returns it.
            view = inflater.inflate(R.layout.scrolling_view_player, parent,
                    false)

            holder = ViewHolder(view)
            // Storing the holder in the tag lets a recycled row reuse its looked-up TextView
            // instead of calling findViewById again.
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        // A new lookup task starts on every bind, recycled rows included; the holder remembers
        // which player it now shows, so a late task for an earlier one leaves it alone.
        val playerid = getItem(position) as String
        holder.id = playerid
        // Loads the player's name asynchronously into the holder
        GetUserNameClass(playerid, holder).execute(null)
        // Both branches assign view, so this non-null assertion cannot throw.
        return view!!
    }

    override fun getItem(position: Int): Any {
        return players[position]
    }

    override fun getCount(): Int {
        return players.size
    }

    override fun getItemId(position: Int): Long {
        // Row IDs are the positions themselves, so an ID points at a different player if the list
        // is reordered.
        return position.toLong()
    }

    class ViewHolder(row: View?) {
        var playerName: TextView = row!!.findViewById(R.id.playerName) as TextView
        var id: String? = null
    }

    inner class GetUserNameClass(private val id: String, private val holder: ViewHolder) : AsyncTask<Void, Void, Boolean>() {

        /**
         * Set only on the HTTP 200 path; reading it on any other path would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var playerInfo: ObjectUser

        /**
         * These flags are written on the background thread and read in onPostExecute; AsyncTask
         * makes the writes visible to the UI thread.
         */
        private var errorServer: Boolean = false

        private var maintenanceServer: Boolean = false

        private var connected = true

        override fun doInBackground(vararg voids: Void): Boolean {
            val con = HRAndroidAPI.User.getPlayerWithID(activity.applicationContext, id)
            try {
                if (con != null) {
                    Log.d(TAG, con.responseCode.toString())
                    val responseCode = con.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(con.inputStream, "UTF-8"))
                        // Only the first line is read, so the body must be the whole JSON object
                        // on a single line.
                        val receivedData = reader.readLine()
                        val gson = Gson()
                        playerInfo = gson.fromJson<ObjectUser>(receivedData)
                        return true
                    } else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        errorServer = true
                    } else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        maintenanceServer = true
                    } else {
                        // For any other status, errorStream can be null; the error body is parsed
                        // only for logging, and the task returns false without setting a flag.
                        val receivedData = con.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }
                        Log.i(TAG, "received data: $receivedData")
                        val gson = Gson()
                        val error = receivedData?.let { gson.fromJson<ObjectError>(it) }
                        Log.i(TAG, "ERROR: " + error?.desc + " : " + error?.error)
                    }
                } else {
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                // A malformed body sets no flag, so no message is shown and the row keeps its
                // previous text.
                e.printStackTrace()
            } finally {
                // The finally block also runs after the return true above, so the connection is
                // closed on every path.
                con?.disconnect()
            }

            return false
        }

        override fun onPostExecute(result: Boolean?) {
            // Every failing row's task shows its own dialog, and either button closes this
            // activity and the activities below it in the task.
            if (maintenanceServer) {
                activity.alert(activity.getString(R.string.maintenanceMSG), activity.getString(R.string.maintenance)) {
                    positiveButton("OK") { ActivityCompat.finishAffinity(activity) }
                    onCancelled { ActivityCompat.finishAffinity(activity) }
                }.show()
            }
            if (errorServer) {
                activity.alert(activity.getString(R.string.error500MSG), activity.getString(R.string.error500)) {
                    positiveButton("OK") { ActivityCompat.finishAffinity(activity) }
                    onCancelled { ActivityCompat.finishAffinity(activity) }
                }.show()
            }
            if (!connected) {
                activity.toast(activity.getString(R.string.noConnection))
            }

            // playerInfo is read only when result is true, the one case where it was set; a row
            // recycled for another player meanwhile is left alone.
            if (result!! && holder.id == id) {
                holder.playerName.text = playerInfo.username
            }
        }

        override fun onCancelled() {

        }
    }
}
