/*
 * Shows the owner's fortress chat: cached messages from OwnerFortressInfo fill a ListView through
 * ChatListAdapter, and the screen then polls the server every 10 seconds through GetMessageClass.
 * SendMessageClass posts typed text and, on HTTP 200, starts a GetMessageClass run so the new
 * message appears without waiting for the next poll. Both tasks handle HTTP status codes the same
 * way. A 404 clears the stored fortress state and closes the screen, 500 or 503 shows an alert
 * whose dismissal calls finishAffinity, and a missing connection shows a toast. The adapter must
 * be set in displayFirst before any fetch completes, because GetMessageClass.onPostExecute
 * dereferences it with !!.
 */
package com.zallazo.fortress.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.api.jsonobject.ObjectMessage
import com.zallazo.fortress.utils.ChatListAdapter
import com.zallazo.fortress.utils.Fortresses
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.LoginActivity
import com.zallazo.user.UserInfo
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class FortressChatActivity : AppCompatActivity() {
    companion object {
        private val TAG = FortressChatActivity::class.java.simpleName
    }

    /**
     * Each field holds the running task of its kind and is set back to null when that task
     * finishes or is cancelled; starting a new task replaces the reference without cancelling the
     * old one.
     */
    private var mSendMessage: SendMessageClass? = null
    private var mGetMessage: GetMessageClass? = null

    /**
     * Built when the activity is constructed, so it is bound to the main looper and its runnables
     * run on the UI thread.
     */
    private val handler: Handler = Handler()

    /**
     * Set in displayFirst and read by GetMessageClass.onPostExecute to push fetched messages into
     * the list.
     */
    private var adapter: ChatListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_fortress_chat)

        val button = findViewById(R.id.buttonSend) as Button
        val messageBox = findViewById(R.id.chatText) as EditText

        // last() throws on an empty list, hence the guard; the id of the newest cached message is
        // stored under the last_chat preference key.
        if (OwnerFortressInfo.messages.isNotEmpty())
            MySharedPreferences.setPreferencesString(getString(R.string.last_chat), OwnerFortressInfo.messages.last().id!!, applicationContext)

        displayFirst(OwnerFortressInfo.messages)

        button.setOnClickListener {
            // The text is captured before the box is cleared, so the task gets what was typed.
            val message = messageBox.text.toString()
            messageBox.text.clear()

            mSendMessage = SendMessageClass(message)
            // The cast makes execute receive a single null argument.
            mSendMessage!!.execute(null as Void?)
        }
    }

    override fun onBackPressed() {
        // Drops the pending poll runnable before leaving, so no fetch starts after the screen
        // closes.
        handler.removeCallbacksAndMessages(null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // However the screen ends (404/401 finish, rotation, system), the polling loop stops with it.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Loads the chat now, then reloads it every 10 seconds
    private fun refreshChat() {
        mGetMessage = GetMessageClass()
        mGetMessage!!.execute(null as Void?)

        // Interval in milliseconds: the first fetch runs at 0 s, the reposted runnable at 10 s, 20
        // s, 30 s and so on.
        val interval = 10000L
        handler.postDelayed(object : Runnable {
            override fun run() {
                mGetMessage = GetMessageClass()
                mGetMessage!!.execute(null as Void?)

                // The runnable posts itself again, so the loop only ends when the handler's
                // callbacks are removed.
                handler.postDelayed(this, interval)
            }
        }, interval)
    }

    private fun displayFirst(messages: ArrayList<ObjectMessage>) {
        val messageView = findViewById(R.id.messageView) as ListView

        val messageListAdapter = ChatListAdapter(this,applicationContext, messages)

        messageView.adapter = messageListAdapter

        // This is the same object as messageListAdapter; it is assigned before refreshChat so the
        // first fetch result has somewhere to go.
        adapter = messageView.adapter as ChatListAdapter
        refreshChat()
    }

    /**
     * Posts one chat message; doInBackground returns true only for HTTP 200.
     */
    inner class SendMessageClass(private val message: String) : AsyncTask<Void, Void, Boolean>() {
        /**
         * These flags are written on the background thread and read in onPostExecute. connected
         * starts true and is cleared only for a null connection or an IOException.
         */
        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        override fun doInBackground(vararg params: Void?): Boolean {
            val connection: HttpURLConnection? = HRAndroidAPI.Fortress.sendMyFortressChat(applicationContext, message)
            try {
                if (connection != null) {
                    // Reading responseCode can throw an IOException, which the catch below treats
                    // as no connection.
                    when (connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            return true
                        }
                        // A 404 is treated as the fortress being gone: the cached fortress detail,
                        // the owner info and the user's fortressID are all cleared before closing.
                        HttpURLConnection.HTTP_NOT_FOUND -> {
                            Fortresses.removeFortressDetail()
                            OwnerFortressInfo.reset()
                            UserInfo.fortressID = null

                            finish()
                            return false
                        }
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                        HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                        else -> {
                            // Only the first line of the error body is read; a null errorStream
                            // gives a null string, and then nothing is parsed.
                            val jsonString = connection.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }

                            Log.i(TAG, "received data: " + jsonString)

                            val objectError: ObjectError? = jsonString?.let { Gson().fromJson<ObjectError>(it) }

                            // A 401 with error "unauthorized" returns false without logging;
                            // GetMessageClass handles the same case by logging the user out.
                            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && objectError?.error == "unauthorized")
                                return false

                            Log.i(TAG, "ERROR: " + objectError?.desc + " : " + objectError?.error)
                        }
                    }
                } else {
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                // A malformed error body sets no flag, so onPostExecute shows nothing.
                e.printStackTrace()
            } finally {
                // Runs on every exit, including the return true for 200.
                connection?.disconnect()
            }

            // Every path except 200 ends here as false; 500, 503 and no-connection (a null
            // connection or an IOException) are reported through the flags in onPostExecute.
            return false
        }

        override fun onCancelled() {
            mSendMessage = null
        }

        override fun onPostExecute(result: Boolean?) {
            // At most one of the three flags is set in a run, because each comes from a separate
            // branch.
            if (maintenanceServer) {
                alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }

            if (errorServer) {
                alert (getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }

            if (!connected) {
                toast(getString(R.string.noConnection))
            }

            // A successful send triggers an immediate fetch instead of waiting up to 10 seconds
            // for the poll.
            if (result!!) {
                mGetMessage = GetMessageClass()
                mGetMessage!!.execute(null as Void?)
            }

            mSendMessage = null
        }
    }

    inner class GetMessageClass : AsyncTask<Void, Void, Boolean>() {
        private var errorServer = false
        private var maintenanceServer = false
        private var connected = true

        /**
         * Stays empty unless a 200 body parses; it is applied only when result is true.
         */
        private var objectMessages: ArrayList<ObjectMessage> = ArrayList()

        override fun doInBackground(vararg params: Void?): Boolean {
            val connection = HRAndroidAPI.Fortress.getMyFortressChat(applicationContext)

            try {
                if (connection != null) {
                    when (connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // The whole JSON array is expected on the first line of the body.
                            val jsonString = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8")).readLine()

                            val gson = Gson()
                            Log.d(TAG, jsonString)
                            // The TypeToken keeps the generic element type so Gson builds
                            // ObjectMessage instances rather than untyped maps.
                            objectMessages = gson.fromJson(jsonString, object : TypeToken<ArrayList<ObjectMessage>>() {}.type)

                            return true
                        }
                        HttpURLConnection.HTTP_NOT_FOUND -> {
                            Fortresses.removeFortressDetail()
                            OwnerFortressInfo.reset()
                            UserInfo.fortressID = null

                            finish()
                            return false
                        }
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                        HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer = true
                        else -> {
                            val jsonString = connection.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }

                            Log.i(TAG, "received data: " + jsonString)

                            val objectError: ObjectError? = jsonString?.let { Gson().fromJson<ObjectError>(it) }

                            // Session expiry: the in-memory token is dropped, the stored token
                            // preference is overwritten, LoginActivity is opened and this screen
                            // is closed.
                            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && objectError?.error == "unauthorized") {
                                Token.token = null

                                MySharedPreferences.setPreferencesString(getString(R.string.preference_token), "", applicationContext)

                                val intent = Intent(this@FortressChatActivity, LoginActivity::class.java)
                                startActivity(intent)

                                finish()
                                return false
                            }

                            Log.i(TAG, "ERROR: " + objectError?.desc + " : " + objectError?.error)
                        }
                    }
                } else
                    connected = false
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                // A 200 body that fails to parse ends in false, so the displayed list is left
                // unchanged.
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }

            return false
        }

        override fun onCancelled() {
            mGetMessage = null
        }

        override fun onPostExecute(result: Boolean?) {
            if (maintenanceServer) {
                alert(getString(R.string.maintenanceMSG), getString(R.string.maintenance)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }

            if (errorServer) {
                alert (getString(R.string.error500MSG), getString(R.string.error500)) {
                    positiveButton("OK") { finishAffinity() }
                    onCancelled { finishAffinity() }
                }.show()
            }

            if (!connected) {
                toast(getString(R.string.noConnection))
            }

            if (result!!) {
                // The fetched list replaces the shared cache and the adapter contents together, so
                // they stay the same.
                OwnerFortressInfo.messages = objectMessages
                adapter!!.refresh(objectMessages)
            }

            mGetMessage = null
        }
    }
}
