/*
 * Supplies rows for a ListView of notifications, turning each Notifs entry into a title and a
 * detail line. getCount and getItem read the list given at construction, and getView reuses
 * recycled row views through a ViewHolder kept in the view's tag. It then picks string resources
 * by the notification's type key and formats the detail with its parameter.
 */
package com.zallazo.map.utils

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zallazo.R

class NotifListAdapter(private var activity: Activity, var context: Context, private var notif: ArrayList<Notifs>) : BaseAdapter() {

    /**
     * Looks up the two text views once per inflated row; the !! means a row layout lacking either
     * id throws here.
     */
    class ViewHolder(row: View?) {
        var title: TextView = (row?.findViewById(R.id.notifTitle) as TextView?)!!
        var detail: TextView = (row?.findViewById(R.id.notifDetail) as TextView?)!!
        var position: Int = -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var holder: NotifListAdapter.ViewHolder

        // A null convertView means no recycled row is available, so a row is inflated and its
        // holder stored in the tag; otherwise the holder saved earlier is read back, which is why
        // every row view must come from this branch.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.scrolling_view_notif, parent, false)
            holder = NotifListAdapter.ViewHolder(convertView)
            convertView.tag = holder
        } else {
            holder = convertView.tag as NotifListAdapter.ViewHolder
        }

        holder.position = position

        // A type outside these keys sets no text, so a recycled row keeps the title and detail it
        // last showed.
        when (notif[position].type) {
            "fortress_destroyed" -> {
                holder.detail.text = activity.getString(R.string.notifFortressDestroyed,notif[position].parameter)
                holder.title.text = activity.getString(R.string.notifFortressDestroyedTitle)
            }
            "new_alliance_poll" -> {
                holder.detail.text = activity.getString(R.string.notifNewAlliancePoll,notif[position].parameter)
                holder.title.text = activity.getString(R.string.notifNewAlliancePollTitle)
            }
            "pillage" -> {
                holder.detail.text = activity.getString(R.string.notifPillage,notif[position].parameter)
                holder.title.text = activity.getString(R.string.notifPillageTitle)
            }
            "pillaged" -> {
                // This message takes no parameter, so notif[position].parameter is not used here.
                holder.detail.text = activity.getString(R.string.notifPillaged)
                holder.title.text = activity.getString(R.string.notifPillagedTitle)
            }
            "new_alliance" -> {
                holder.detail.text = activity.getString(R.string.notifNewAlliance,notif[position].parameter)
                holder.title.text = activity.getString(R.string.notifNewAllianceTitle)
            }
            "pillaged_by_ally" -> {
                holder.detail.text = activity.getString(R.string.notifPillagedAllie,notif[position].parameter)
                holder.title.text = activity.getString(R.string.notifPillagedAllieTitle)
            }
            "pillage_allied" -> {
                holder.detail.text = activity.getString(R.string.notifPillageAllie,notif[position].parameter)
                holder.title.text = activity.getString(R.string.notifPillageAllieTitle)
            }
            "night_attack" -> {
                holder.detail.text = activity.getString(R.string.notifNightAttack,notif[position].parameter)
                holder.title.text = activity.getString(R.string.notifNightAttackTitle)
            }
        }
        return convertView!!
    }

    override fun getItem(position: Int): Notifs {
        return notif[position]
    }

    override fun getCount(): Int {
        return notif.size
    }

    /**
     * The row id is its position, so ids shift when entries are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    companion object {
        private val TAG = NotifListAdapter::class.java.simpleName
    }
}
