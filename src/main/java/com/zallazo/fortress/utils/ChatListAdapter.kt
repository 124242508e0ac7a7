/*
 * Shows chat messages as rows: a short date and time in the default locale with the sender's name,
 * colored by sender, above the message text. refresh replaces the backing list, copies it to
 * OwnerFortressInfo.messages and saves the newest message id in preferences before redrawing.
 */
package com.zallazo.fortress.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectMessage
import com.zallazo.preference.MySharedPreferences
import com.zallazo.user.UserInfo
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class ChatListAdapter(private var activity: Activity, var context: Context, private var messages: ArrayList<ObjectMessage>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        var holder: ViewHolder?

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.scrolling_view_message, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            // use a holder pattern to improve performance if view is recycled
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val message = getItem(position) as ObjectMessage

        holder!!.position = position
        // time holds seconds since the epoch, so it is scaled to milliseconds; for example,
        // 1500000000 gives 1500000000000 ms. A null time throws.
        val date = Date(message.time!!.toLong() * 1000)
        val dateString = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date)
        val timeString = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(date)
        holder.userTime.text = context.getString(R.string.chatUserTime, dateString, timeString, message.username)
        holder.userTime.setTextColor(findColorMessage(message))
        holder.message.text = message.content


        return view
    }

    // own messages are white, others get a palette color picked from the last 8 hex digits of the user id
    private fun findColorMessage(message: ObjectMessage): Int {
        val userId = UserInfo.id
        val color = activity.resources.getStringArray(R.array.colors_chat)
        return if (message.user == userId) {
            Color.WHITE
        } else {
            // Eight hex digits are at most 0xFFFFFFFF, which fits in a Long and stays
            // non-negative, so the remainder is always a valid index. For example, an id ending in
            // 0000000a gives 10, which picks index 2 from an 8-color palette. Ids shorter than 8
            // characters or with non-hex endings throw.
            Color.parseColor(color[(java.lang.Long.parseLong(message.user!!.substring(message.user!!.length - 8), 16) % color.size).toInt()]) }
    }

    override fun getItem(position: Int): Any {
        return messages[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return messages.size
    }

    class ViewHolder(row: View?) {
        var userTime: TextView
        var message: TextView
        var position = -1

        init {
            userTime = row?.findViewById<TextView>(R.id.userTime)!!
            message = row?.findViewById<TextView>(R.id.contentMessage)!!
        }
    }

    /**
     * Keeps the given list itself instead of a copy, and OwnerFortressInfo.messages then refers to
     * that same list.
     */
    fun refresh(newMessages: ArrayList<ObjectMessage>) {
        messages = newMessages
        OwnerFortressInfo.messages = messages
        if (!OwnerFortressInfo.messages.isEmpty())
            // Stores the id of the last message under the last_chat key; this is skipped when the
            // list is empty, and the !! throws if that message has no id.
            MySharedPreferences.setPreferencesString(context.getString(R.string.last_chat), OwnerFortressInfo.messages.last().id!!, context)
        notifyDataSetChanged()
    }

    companion object {

        private val TAG = ChatListAdapter::class.java.simpleName
    }

}
