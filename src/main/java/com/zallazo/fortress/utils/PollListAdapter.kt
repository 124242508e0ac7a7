/*
 * Shows a list of polls as rows and lets the user vote yes or no on each poll that is still open.
 * getView fills a new or recycled row through a ViewHolder and hides the vote buttons once a poll
 * has closed or been voted on. A button click starts a VoteOnPollClass task, which sends the vote
 * off the main thread and turns the HTTP response into flags. Its onPostExecute, back on the main
 * thread, reads those flags to show an alert or toast, record the vote through deactivatePoll or
 * drop the poll, and then redraw the list.
 */
package com.zallazo.fortress.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.zallazo.R
import com.zallazo.api.HRAndroidAPI
import com.zallazo.api.Token
import com.zallazo.api.jsonobject.ObjectError
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.LoginActivity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

/**
 * The adapter changes the polls list in place. activity is used for dialogs, toasts and
 * navigation, and context for strings and inflating rows.
 */
class PollListAdapter(private var activity: Activity, var context: Context, private var polls:ArrayList<Poll>): BaseAdapter() {

    companion object {
        private val TAG = PollListAdapter::class.java.simpleName
    }
    override fun getItem(position: Int): Any {
        return polls[position]
    }

    /**
     * The id is only the position, so every id after a poll shifts down when that poll is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return polls.size
    }

    /**
     * A row is inflated only when convertView is null. Its ViewHolder is kept in the row's tag, so
     * a recycled row skips the findViewById lookups.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row : View
        val holder : ViewHolder
        if ((convertView == null)){
            val mInflater = LayoutInflater.from(context)
            row = mInflater.inflate(R.layout.scrolling_view_poll, parent, false)
            holder = ViewHolder(row)
            row.tag = holder
        }else{
            row = convertView
            holder = convertView.tag as ViewHolder
        }
        holder.position = position
        val poll = getItem(position) as Poll
        // Any question type other than ALLY or PILLAGE gets an empty name. targetname fills the
        // placeholder in the chosen string.
        holder.name.text = when (poll.question){
            Poll.Type.ALLY ->
                context.getString(R.string.alliancePoll,poll.targetname)

            Poll.Type.PILLAGE ->
                context.getString(R.string.pillagePoll,poll.targetname)
            else ->
                ""
        }

        // The current time is in seconds, the same unit as closetime, which is multiplied by 1000
        // only to build the Date; for example, a closetime of 100 becomes Date(100000).
        val timestamp = System.currentTimeMillis()/1000

        holder.closeTime.text = if(timestamp < poll.closetime){
            val corresDate = Date(poll.closetime * 1000L)
            val dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
            val hourFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
            context.getString(R.string.pollEndDate,dateFormatter.format(corresDate),hourFormatter.format(corresDate))
        }else{
            context.getString(R.string.poll_closed)
        }
        // Max and secondaryProgress are both the total and progress is the yes count, so with 3
        // yes and 1 no the primary bar fills 3 of 4 and the secondary part shows the no share.
        holder.progress.max = poll.yesvote + poll.novote
        holder.progress.secondaryProgress = poll.yesvote + poll.novote
        holder.progress.progress = poll.yesvote
        holder.nbYes.text = poll.yesvote.toString()
        holder.nbNo.text = poll.novote.toString()
        // VISIBLE must be set explicitly because a recycled row may still have GONE from an
        // earlier bind.
        if(timestamp >= poll.closetime || poll.alreadyVoted)
            holder.buttonBar.visibility = View.GONE
        else
            holder.buttonBar.visibility = View.VISIBLE

        // Listeners are reassigned on every bind so a recycled row votes for its current poll.
        holder.buttonYes.setOnClickListener {
            // Each click builds a new task, because an AsyncTask instance can only be executed
            // once. The new task replaces any task reference already held.
            mVoteOnPoll = VoteOnPollClass(poll.id,"yes")
            mVoteOnPoll!!.execute(null as Void?)
        }
        holder.buttonNo.setOnClickListener {
            mVoteOnPoll = VoteOnPollClass(poll.id,"no")
            mVoteOnPoll!!.execute(null as Void?)

        }
        return row
    }

    /**
     * Holds the most recently started vote task. onPostExecute and onCancelled set it back to
     * null.
     */
    private var mVoteOnPoll: VoteOnPollClass? = null


    /**
     * Marks the poll as voted and adds one to the matching count. A vote string other than "yes"
     * or "no" only marks it as voted. notifyDataSetChanged rebinds the rows, which hides that
     * poll's buttons.
     */
    fun deactivatePoll(position: Int,vote: String) {
        polls[position].alreadyVoted = true
        if(vote == "yes")
            polls[position].yesvote += 1
        else if(vote == "no")
            polls[position].novote += 1
        notifyDataSetChanged()
    }

    /**
     * The flags are written in doInBackground on a worker thread and read in onPostExecute only
     * after doInBackground has returned.
     */
    inner class VoteOnPollClass(private val idPoll:String,private val vote:String): AsyncTask<Void, Void, Boolean>() {

        private var errorServer = false
        private var maintenanceServer  = false
        /**
         * Starts true and becomes false when patchPoll returns null or an IOException is thrown.
         */
        private var connected = true
        private var notFound = false
        override fun doInBackground(vararg params: Void?): Boolean {
            val con = HRAndroidAPI.Poll.patchPoll(context, idPoll,vote)
            try {
                val responseCode = con?.responseCode
                // Check if Success...
                if(con != null) {
                    when (responseCode) {
                        HttpURLConnection.HTTP_OK -> return true
                        // A 404 flags the poll; onPostExecute then drops it from the list and
                        // calls notifyDataSetChanged to redraw without it.
                        HttpURLConnection.HTTP_NOT_FOUND -> notFound = true
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> errorServer = true
                        HttpURLConnection.HTTP_UNAVAILABLE -> maintenanceServer= true
                        else -> {
                            // For any other code, only the first line of the error stream is read,
                            // as UTF-8, and parsed as ObjectError. A missing stream leaves both
                            // content and objectError null. A JsonParseException is caught below
                            // and returns false with no flag set.
                            val content: String? = con.errorStream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).readLine() }

                            val gson = Gson()
                            Log.d(TAG, content.toString())
                            val objectError = content?.let { gson.fromJson<ObjectError>(it) }
                            // Only a 401 whose error is "unauthorized" clears the token, both in
                            // memory and in preferences, and sends the user to LoginActivity. Any
                            // other error is just logged.
                            if (con.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                when (objectError?.error) {
                                    "unauthorized" -> {
                                        Token.token = null
                                        MySharedPreferences.setPreferencesString(context.getString(R.string.preference_token), "", context)
                                        val intent = Intent(activity, LoginActivity::class.java)
                                        activity.startActivity(intent)
                                        activity.finish()
                                        return  false
                                    }
                                }
                            }
                            Log.e(TAG, objectError?.error + " : " + objectError?.desc)
                        }
                    }
                }else{
                    connected = false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connected = false
            } catch (e: JsonParseException) {
                e.printStackTrace()
            } finally {
                // Runs on every path, including the early return true for HTTP_OK.
                con?.disconnect()
            }
            // Every path except HTTP_OK ends here with false.
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            // doInBackground sets at most one of maintenanceServer and errorServer. Both dialogs
            // close every activity in the task through finishAffinity, whether the user taps OK or
            // cancels.
            if (maintenanceServer) {
                activity.alert(context.getString(R.string.maintenanceMSG), context.getString(R.string.maintenance)) {
                    positiveButton("OK") {
                        ActivityCompat.finishAffinity(activity)
                    }
                    onCancelled {
                        ActivityCompat.finishAffinity(activity)
                    }
                }.show()
            }

            if (errorServer) {
                activity.alert(context.getString(R.string.error500MSG), context.getString(R.string.error500)) {
                    positiveButton("OK") {
                        ActivityCompat.finishAffinity(activity)
                    }
                    onCancelled {
                        ActivityCompat.finishAffinity(activity)
                    }
                }.show()
            }
            if(!connected)
                activity.toast(activity.getString(R.string.noConnection))
            // doInBackground never returns null, so the assertion holds. The poll is looked up by its
            // id, since an earlier removal may have shifted the list since the row was drawn.
            if(result!!){
                deactivatePoll(polls.indexOfFirst { it.id == idPoll },vote)
            }else{
                // The poll is removed only on a 404. On any other failure alreadyVoted stays
                // false, so after the redraw the buttons stay visible and the user can vote again.
                if(notFound)
                    polls.removeAll { it.id == idPoll }
                notifyDataSetChanged()
            }


            mVoteOnPoll = null
        }

        /**
         * Clears the reference so a cancelled task is not kept.
         */
        override fun onCancelled() {
            mVoteOnPoll = null
        }

    }

    /**
     * Caches the row's child views. Each lookup asserts non-null, so a layout missing any of these
     * ids throws when the holder is built. getView sets position on every bind.
     */
    class ViewHolder(row:View?){
        var name : TextView = row?.findViewById<TextView>(R.id.namePoll)!!
        var closeTime : TextView = row?.findViewById<TextView>(R.id.pollCloseTime)!!
        var progress : ProgressBar = row?.findViewById<ProgressBar>(R.id.pollProgress)!!
        var nbYes : TextView = row?.findViewById<TextView>(R.id.nbYesVote)!!
        var nbNo : TextView = row?.findViewById<TextView>(R.id.nbNoVote)!!
        var buttonYes : Button = row?.findViewById<Button>(R.id.buttonYesPoll)!!
        var buttonNo : Button = row?.findViewById<Button>(R.id.buttonNoPoll)!!
        var buttonBar : LinearLayout = row?.findViewById<LinearLayout>(R.id.voteBar)!!
        var update : Boolean = true
        var position = -1
    }
}
