/*
 * Full-screen screen that lists the rewards won after a tower game. The intent extra "type" picks
 * whether the rewards map comes from ScavengingBuilder or RadiowaveBuilder, and that shared map is
 * read directly, so it must be filled before this screen starts. Rewards appear in the order of
 * the sorted item-name array, each paired with a drawable found by the item's name.
 */
package com.zallazo.tower

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import com.zallazo.R
import com.zallazo.tower.radiowave.RadiowaveBuilder
import com.zallazo.tower.scavenging.ScavengingBuilder
import com.zallazo.user.utils.Item
import com.zallazo.utils.ItemListAdapter

class ViewResourcesWonActivity : AppCompatActivity() {

    private lateinit var rewards : HashMap<String,Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_view_resources_won)

        // Intent extras are required, and starting this activity without any throws.
        val bundle : Bundle = intent.extras!!

        val intent_type = bundle.get("type")

        // Only "scavenging" and "waves" set rewards, choosing which builder's rewards are listed.
        if(intent_type == "scavenging")
            rewards = ScavengingBuilder.rewards
        else if(intent_type == "waves")
            rewards = RadiowaveBuilder.rewards


        val listItemLoot: ListView = findViewById(R.id.listItemLoot)

        val listItems: ArrayList<Item> = arrayListOf()

        val itemFullNames = resources.getStringArray(R.array.items_array_sorted)
        // The outer loop over sorted names sets the display order, and a reward key missing from
        // that array is never listed.
        for(itemFullName in itemFullNames)
        {
            for((key, value) in rewards)
            {
                if(key == itemFullName)
                {
                    // getIdentifier returns 0 when no drawable has this name.
                    val iconDrawableId: Int = resources.getIdentifier(key, "drawable", applicationContext.packageName)
                    listItems.add(Item(key, iconDrawableId, value))
                }
            }
        }

        listItemLoot.adapter = ItemListAdapter(this, applicationContext, listItems, false, null, null, null, null, null, 0,null)


    }

    fun closeLoot(view: View)
    {
        finish()
    }

}
