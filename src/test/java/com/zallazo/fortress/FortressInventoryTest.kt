/*
 * Checks FortressInventoryActivity: an empty fortress shows the noItems notice and no rows; after
 * three items are stocked, rows list capitalized names with amounts in the app's sorted order,
 * while the server still returns them in the order stocked.
 */
package com.zallazo.fortress

import android.view.View
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectInventory
import com.zallazo.fortress.activity.FortressInventoryActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class FortressInventoryTest : FortressTestBase() {
    /** Job 9: the inventory screen tells it is empty, then lists the items in items_array_sorted order. */
    @Test
    fun inventoryShowsItsNoticeThenItemsInSortedOrder() {
        signIn()
        val fortress = found("Alpha")
        openMap()
        tapFortress("Alpha")
        var screen = open(R.string.mapInventory, FortressInventoryActivity::class.java)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.noItems).visibility)
        assertEquals(listOf<List<String>>(), rows(screen, R.id.listItemFortressInv))

        stock(fortress, "wood" to 9, "stone" to 23, "coal" to 14)
        // A fresh screen is opened after stocking so it loads the new items.
        screen = open(R.string.mapInventory, FortressInventoryActivity::class.java)
        waitFor { rows(screen, R.id.listItemFortressInv).size == 3 }
        // Names are capitalized and amounts prefixed, e.g. coal 14 becomes Coal, x14.
        assertEquals(listOf(listOf("Coal", "x14"), listOf("Stone", "x23"), listOf("Wood", "x9")), rows(screen, R.id.listItemFortressInv))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.noItems).visibility)
        val held = json(api("GET", "/fortresses/mine/inventory").body, ObjectInventory::class.java)
        // Server order is wood, stone, coal, so the sorting the screen shows is done in the app.
        assertEquals(listOf("wood" to 9, "stone" to 23, "coal" to 14), held.items!!.map { it.type to it.amount })
    }
}
