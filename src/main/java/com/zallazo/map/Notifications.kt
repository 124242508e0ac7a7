/*
 * A full-screen activity that shows the notifications held in UserInfo.notifs in a list through
 * NotifListAdapter.
 */
package com.zallazo.map

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.ListView
import com.zallazo.R
import com.zallazo.map.utils.NotifListAdapter
import com.zallazo.user.UserInfo

class Notifications : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val notifList:ListView = findViewById(R.id.listNotif) as ListView
        // The adapter keeps a reference to this same list and takes its strings from the activity
        // and its layouts from the application context.
        notifList.adapter = NotifListAdapter(this,this.getApplicationContext(), UserInfo.notifs)
    }

    companion object {
        private val TAG = Notifications::class.java.simpleName
    }
}
