/*
 * Tests FortressChatActivity against the game server: messages listed with a date, time and sender
 * header, sending one, reloading every 10 seconds, and no reload after the activity is destroyed.
 * Expected rows are rebuilt from the server's chat through messages() and header(), so the screen
 * is checked against the server's data, not fixed strings.
 */
package com.zallazo.fortress

import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zallazo.R
import com.zallazo.api.jsonobject.ObjectMessage
import com.zallazo.fortress.activity.FortressChatActivity
import com.zallazo.fortress.utils.OwnerFortressInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.time.Duration
import java.util.Date

class FortressChatTest : FortressTestBase() {
    /** Job 11: messages with sender and time, a message sent, and the chat reloaded every 10 s. */
    @Test
    fun chatShowsSendsAndRefreshes() {
        signIn()
        val fortress = found("Alpha")
        val carol = signUp("carol")
        // Carol joins Alpha so her message is already in its chat when the screen opens.
        api("PUT", "/users/me/fortress-membership", mapOf("id" to fortress), carol)
        api("POST", "/fortresses/mine/chat", mapOf("content" to "hi from carol"), carol)
        openMap()
        tapFortress("Alpha")
        val chat = open(R.string.mapChat, FortressChatActivity::class.java)
        waitFor { rows(chat, R.id.messageView).size == 1 }

        chat.findViewById<EditText>(R.id.chatText).setText("hello all")
        chat.findViewById<Button>(R.id.buttonSend).performClick()
        waitFor("the sent message") { rows(chat, R.id.messageView).size == 2 }
        var held = messages()
        assertEquals(listOf("carol" to "hi from carol", "alice" to "hello all"), held.map { it.username to it.content })
        assertEquals(held.map { listOf(header(it), it.content) }, rows(chat, R.id.messageView))
        val list = chat.findViewById<ListView>(R.id.messageView)
        // Senders differ by color: carol's header is not white, the signed-in alice's is.
        assertNotEquals(Color.WHITE, list.getChildAt(0).findViewById<TextView>(R.id.userTime).currentTextColor)
        assertEquals(Color.WHITE, list.getChildAt(1).findViewById<TextView>(R.id.userTime).currentTextColor)

        api("POST", "/fortresses/mine/chat", mapOf("content" to "later"), carol)
        // After 300 ms the new message must still be missing, since only the timed reload fetches
        // it.
        settle(300)
        assertEquals(2, rows(chat, R.id.messageView).size)
        // Moving the looper clock 10 s ahead fires the scheduled reload without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor("the refresh") { rows(chat, R.id.messageView).size == 3 }
        held = messages()
        assertEquals(held.map { listOf(header(it), it.content) }, rows(chat, R.id.messageView))
    }

    /** Once the chat screen is gone (not by the back key), the 10-second reload stops. */
    @Test
    fun chatStopsReloadingOnceClosed() {
        signIn()
        found("Alpha")
        // Messages start empty, so a reload after destroy would show up here.
        OwnerFortressInfo.messages = ArrayList()
        val chat = Robolectric.buildActivity(FortressChatActivity::class.java).setup()
        settle()
        // Destroying without a back press shows the reload stops on teardown itself.
        chat.pause().stop().destroy()
        api("POST", "/fortresses/mine/chat", mapOf("content" to "later"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        settle()
        // An empty list proves the 10-second reload never ran after destroy.
        assertEquals(listOf<String>(), OwnerFortressInfo.messages.map { it.content })
    }

    private fun messages() = json(api("GET", "/fortresses/mine/chat").body, Array<ObjectMessage>::class.java).toList()

    /**
     * Server time is in seconds, hence the times 1000 (time 60 gives Date(60000)); the header is
     * short date, short time, " - ", then the sender.
     */
    private fun header(m: ObjectMessage): String {
        val date = Date(m.time!!.toLong() * 1000)
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date) + " " +
            DateFormat.getTimeInstance(DateFormat.SHORT).format(date) + " - " + m.username
    }
}
