/*
 * Shows a fullscreen list of player names for one fortress. The Boolean "owner" intent extra picks
 * the source: when true the list comes from OwnerFortressInfo.players, otherwise the names are
 * copied from the UsersList of the fortress found by the "id" extra. The resulting list is handed
 * to PlayersListAdapter.
 */
package com.zallazo.fortress.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.ListView
import com.zallazo.R
import com.zallazo.fortress.utils.Fortresses
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.fortress.utils.PlayersListAdapter

class FortressPlayersActivity : AppCompatActivity() {

    private var fortressPlayers = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_fortress_players)

        fortressPlayers.clear()
        intent!!.extras.apply {
            // The "owner" extra must be present, and "id" must be present when "owner" is false; a
            // missing one makes the cast throw.
            if (get("owner") as Boolean) {
                fortressPlayers = OwnerFortressInfo.players
            } else {
                val fortress = Fortresses.getFortress(get("id") as String)
                // The fortress must be found because of the !!, while a null UsersList just leaves
                // the list empty.
                fortress!!.UsersList?.let {
                    for (value in it) {
                        fortressPlayers.add(value)
                    }
                }
            }
        }

        findViewById<ListView>(R.id.listPlayer).apply {
            adapter = PlayersListAdapter(this@FortressPlayersActivity, applicationContext, fortressPlayers)
        }
    }
}
