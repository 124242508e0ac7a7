package com.zallazo.fortress

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zallazo.GameTestBase
import com.zallazo.R
import com.zallazo.api.Token
import com.zallazo.map.MapBoxInit
import iammert.com.expandablelib.ExpandableLayout
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the fortress screens' tests share: fortresses with items on the server, and the map,
 * whose fortress panel opens each screen through its own task, as a player's taps do.
 */
abstract class FortressTestBase : GameTestBase() {
    lateinit var map: MapBoxInit

    fun <T> json(body: String, type: Class<T>): T = Gson().fromJson(body, type)

    fun idOf(body: String): String = Regex("\"id\":\"(\\w+)\"").find(body)!!.groupValues[1]

    /** Founds a fortress for the player of [token], [north] degrees north of home; gives its id. */
    fun found(name: String, token: String? = Token.token, north: Double = 0.0): String {
        api("PUT", "/users/me/position", mapOf("lat" to home[0] + north, "lon" to home[1]), token)
        return idOf(api("POST", "/fortresses", mapOf("name" to name), token).body)
    }

    /** Wins items at the wave tower (seed 7: 9 wood, 23 stone, 14 coal…) and deposits [items] into [fortress]. */
    fun stock(fortress: String, vararg items: Pair<String, Int>) {
        winWaves(6)
        for ((type, n) in items) api("PATCH", "/users/me/inventory/$type?amount=$n&fortress=$fortress&use_teleporter=false")
    }

    /** Opens the map at home, signed in, and waits for its markers. */
    fun openMap() {
        grantLocation(); acceptEula(); locate()
        map = Robolectric.buildActivity(MapBoxInit::class.java).setup().get()
        waitFor("the map's markers") { (map.map as MapboxMap).markers.size > 2 }
    }

    /** Taps the marker of the fortress [name], then its info button: its panel opens. */
    fun tapFortress(name: String) {
        val markers = map.map as MapboxMap
        tap(map.window.decorView, R.string.close)
        markers.selectMarker(markers.markers.first { it.title == name })
        map.findViewById<View>(R.id.infoButton).performClick()
        waitFor("the panel of $name") { texts(map.window.decorView).contains(map.getString(R.string.close)) }
        assertEquals(name, texts(map.findViewById(R.id.fortressPanel))[0])
    }

    /** Taps the panel's button [label] and gives the screen it starts. */
    fun <T : Activity> open(label: Int, screen: Class<T>): T {
        tap(map.findViewById(R.id.fortressPanel), label)
        return next(map, screen)
    }

    /** Waits for [from] to start [screen], then runs it with that intent. */
    fun <T : Activity> next(from: Activity, screen: Class<T>): T {
        var intent: Intent? = null
        waitFor("${screen.simpleName} to start") { intent = shadowOf(from).nextStartedActivity; intent != null }
        assertEquals(screen.name, intent!!.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    fun tap(root: View, label: Int) =
        views(root).filterIsInstance<Button>().first { it.text == root.context.getString(label) }.performClick()

    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

    /** The texts of each row a list shows. */
    fun rows(activity: Activity, list: Int): List<List<String>> {
        val view = activity.findViewById<ListView>(list)
        return (0 until view.childCount).map { texts(view.getChildAt(it)) }
    }

    /** The row of the building [name] in the laboratory. */
    fun building(lab: Activity, name: String): ViewGroup =
        views(lab.window.decorView).filterIsInstance<ViewGroup>().first {
            it.parent is ExpandableLayout && it.findViewById<TextView>(R.id.buildName)?.text == name
        }

    /** Taps a building's row and gives what it needs, as shown: name to "owned / needed colour". */
    fun needs(row: ViewGroup): Map<String, String> {
        row.performClick()
        val list = row.parent as ViewGroup
        return (list.indexOfChild(row) + 1 until list.childCount).map { list.getChildAt(it) }
            .takeWhile { it.findViewById<View>(R.id.buildName) == null }
            .filter { it.visibility == View.VISIBLE }
            .associate { need ->
                val number = need.findViewById<TextView>(R.id.itemNumber)
                need.findViewById<TextView>(R.id.itemName).text.toString() to
                    number.text.toString() + if (number.currentTextColor == Color.GREEN) " green" else " red"
            }
    }
}
