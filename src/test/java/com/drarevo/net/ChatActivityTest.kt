package com.drarevo.net

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val server = FakeServer()
    private val store = Store(RuntimeEnvironment.getApplication())
    private var notices = mutableListOf<String>()

    @Before
    fun start() {
        Api.base = server.base
        store.token = "t1"
        server.routes["/api/chat/notices"] = { 200 to """{"notices":[${notices.joinToString(",")}],"unseen":${notices.size},"next":5}""" }
    }

    @After
    fun stop() = server.close()

    private fun msg(id: String, text: String, more: String = "") = """{"id":"$id","text":"$text"$more}"""

    /** The chat answers each request with [reply] for its body. */
    private fun answer(reply: (JSONObject) -> String) {
        server.routes["/api/chat/send"] = { b -> 200 to """{"messages":[${reply(b)}]}""" }
    }

    private fun open(): ActivityController<ChatActivity> =
        Robolectric.buildActivity(ChatActivity::class.java).setup()

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun ChatActivity.chat() = texts(findViewById(R.id.chatList))

    private fun ChatActivity.tap(label: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(findViewById(R.id.chatList))!!.performClick()
    }

    private fun ChatActivity.say(text: String) {
        findViewById<EditText>(R.id.chatIn).setText(text)
        findViewById<View>(R.id.chatSend).performClick()
    }

    @Test
    fun openingShowsTheServersMessages() {
        answer { msg("1", "Hello", ""","card":{"title":"Disk","gauge":80,"fields":[{"label":"Free","value":"20 GB\nof 100"}]}""") }
        val a = open().get()
        waitFor { "Hello" in a.chat() }
        assertTrue(a.chat().containsAll(listOf("Disk", "80%", "Free", "20 GB", "of 100")))
        assertEquals(JSONObject().put("auth", "Bearer t1").toString(), server.bodies("/api/chat/send").single().toString())
    }

    @Test
    fun typedTextIsSentAndAnInputPromptShapesTheNext() {
        answer { b ->
            when {
                !b.has("text") -> msg("1", "Hello")
                !b.has("a") -> msg("2", "Your number?", ""","input":{"kind":"number","a":"ask","hint":"A number"}""")
                else -> msg("3", "Got " + b.getString("text") + " for " + b.getString("a"))
            }
        }
        val a = open().get()
        waitFor { "Hello" in a.chat() }
        a.say("  ")
        assertEquals(1, server.bodies("/api/chat/send").size)
        a.say("hi")
        waitFor { "Your number?" in a.chat() }
        assertTrue("hi" in a.chat())
        val input = a.findViewById<EditText>(R.id.chatIn)
        assertEquals("A number", input.hint)
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.inputType)
        a.say("42")
        waitFor { "Got 42 for ask" in a.chat() }
        assertEquals(a.getString(R.string.chat_hint), input.hint)
    }

    @Test
    fun buttonsActOpenAndCopy() {
        answer { b ->
            if (!b.has("a")) msg("1", "Pick", ""","rows":[[{"t":"Status","a":"st"},{"t":"Web","u":"https://example.org/"},{"t":"Copy","c":"K-1"}]]""")
            else msg("2", "Status for " + b.getString("from"), ""","replace":"1"""")
        }
        val a = open().get()
        waitFor { "Pick" in a.chat() }
        a.tap("Copy")
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("K-1", clip.primaryClip!!.getItemAt(0).text)
        assertEquals(a.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
        a.tap("Web ↗")
        val web = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://example.org/", web.dataString)
        a.tap("Status")
        waitFor { "Status for 1" in a.chat() }
        assertTrue("Pick" !in a.chat())
        assertEquals("st", server.bodies("/api/chat/send").last().getString("a"))
    }

    @Test
    fun aFailedRequestCanBeRetried() {
        server.routes["/api/chat/send"] = { 500 to """{"err":"net.error","msg":"Busy"}""" }
        val a = open().get()
        waitFor { "Busy" in a.chat() }
        answer { msg("1", "Hello") }
        a.tap(a.getString(R.string.chat_retry))
        waitFor { "Hello" in a.chat() }
        assertTrue("Busy" !in a.chat())
        assertEquals(2, server.bodies("/api/chat/send").size)
    }

    @Test
    fun anExpiredTokenOrNoTokenGoesToLogin() {
        server.routes["/api/chat/send"] = { 401 to """{"err":"auth","msg":"Sign in"}""" }
        val a = open().get()
        waitFor { a.isFinishing }
        assertEquals("", store.token)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        val again = open().get()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun theMenuOpensTheRoutersPanel() {
        answer { msg("1", "Hello") }
        val a = open().get()
        a.findViewById<View>(R.id.chatMenu).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(MainActivity.ROUTERS, false))
    }

    @Test
    fun noticesJoinTheChatAndNotifyInTheBackground() {
        answer { msg("1", "Hello") }
        notices += """{"id":1,"title":"Up","body":"All up","message":${msg("n1", "All routers up")}}"""
        val c = open()
        val a = c.get()
        waitFor { "All routers up" in a.chat() }
        c.pause()
        notices += """{"id":2,"title":"Down","body":"B is down","message":${msg("n2", "Router B is down")}}"""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { "Router B is down" in a.chat() }
        assertEquals(1, a.chat().count { it == "All routers up" })
        assertEquals(listOf(1L), server.bodies("/api/chat/notices").last().getJSONArray("got").let { g -> (0 until g.length()).map { g.getLong(it) } })
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Down", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("B is down", n.extras.getString(Notification.EXTRA_TEXT))
    }
}
