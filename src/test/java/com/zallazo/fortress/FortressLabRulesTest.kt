package com.zallazo.fortress

import android.support.design.widget.TabLayout
import android.widget.Button
import com.zallazo.R
import com.zallazo.fortress.activity.FortressLabActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class FortressLabRulesTest : FortressTestBase() {
    /**
     * A building is craftable when every item and every building it needs is there: as the map
     * loads the lab, and as a tab reloads it after a build.
     */
    @Test
    fun craftableWhenItemsAndBuildingsNeededAreThere() {
        signIn()
        stock(found("Alpha"), "stone" to 16, "coal" to 14)
        openMap()
        tapFortress("Alpha")
        var lab = open(R.string.mapLaboratory, FortressLabActivity::class.java)
        lab.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        // wall: 10 stone; turret: 5 stone, 5 coal and wall level 1
        assertEquals(mapOf("Wall" to true, "Turret" to false), craftable(lab, "Wall", "Turret"))

        button(lab, "Wall").performClick()
        lab = next(lab, FortressLabActivity::class.java)
        assertEquals(1, lab.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        // wall level 2: 20 stone, 6 left
        assertEquals(mapOf("Wall" to false, "Turret" to true), craftable(lab, "Wall", "Turret"))
    }

    private fun button(lab: FortressLabActivity, name: String) = building(lab, name).findViewById<Button>(R.id.craftBuildButton)

    private fun craftable(lab: FortressLabActivity, vararg names: String) = names.associate { it to button(lab, it).isEnabled }
}
