/*
 * Lists the fortress inventory in a fixed item order and shows the noItems text when no entry
 * matches that order.
 */
package com.zallazo.fortress.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import com.zallazo.R
import com.zallazo.fortress.utils.OwnerFortressInfo
import com.zallazo.user.utils.Item
import com.zallazo.utils.ItemListAdapter

class FortressInventoryActivity : AppCompatActivity() {

    private var fortressInventory = HashMap<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_fortress_inventory)


        fortressInventory.clear()
        fortressInventory = OwnerFortressInfo.inventory

        //Sort the inventory from the player so the items remains in same order.
        val sortedInventory = ArrayList<Item>()
        // The output follows this array's order: for each name in it, every inventory entry with
        // that key is added, so entries whose key is not in the array are left out. For example,
        // inventory {b=2, a=1, x=5} with array [a, b] gives a then b, and x is dropped.
        val arrayItems = resources.getStringArray(R.array.items_array_sorted)
        for (item in arrayItems) {
            for (userItem in fortressInventory) {
                val key = userItem.key
                val value = userItem.value
                if (key == item) {
                    // The item key is also used as a drawable resource name; getIdentifier returns
                    // 0 when no such drawable exists.
                    val resID = resources.getIdentifier(key, "drawable", applicationContext.packageName)
                    sortedInventory.add(Item(key, resID, value))
                }
            }
        }

        // The list is also empty when the inventory has items but none of their keys appear in the
        // sorted array.
        if(sortedInventory.size == 0){
            val noItems: TextView = findViewById(R.id.noItems)
            noItems.visibility = View.VISIBLE
        }

        val fortressInventoryList: ListView = findViewById(R.id.listItemFortressInv)
        fortressInventoryList.adapter = ItemListAdapter(this@FortressInventoryActivity,
                applicationContext, sortedInventory, false, null, null, null, null, null, 0, null)
    }
}
