package com.drarevo.net

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = FakeServer()
    private val store = Store(RuntimeEnvironment.getApplication())

    @After
    fun stop() = server.close()

    private fun launch(routers: Boolean = false): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.drarevo.net", MainActivity::class.java.name)
        if (routers) intent.putExtra(MainActivity.ROUTERS, true)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Signed in, on the routers panel, with [routers] as the server's list. */
    private fun routersPanel(routers: String, canLink: Boolean = true, readOnly: Boolean = false): MainActivity {
        store.token = "t1"
        store.labServer = server.base
        server.routes["/api/net/hello"] = { 200 to """{"name":"Sara","code":"","canLink":$canLink,"readOnly":$readOnly}""" }
        server.routes["/api/net/routers"] = { 200 to routers }
        return launch(routers = true).also { a -> waitFor { a.findViewById<ViewGroup>(R.id.routerList).childCount > 0 } }
    }

    private fun rows(a: MainActivity): List<ViewGroup> {
        val list = a.findViewById<ViewGroup>(R.id.routerList)
        return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
    }

    @Test
    fun loginChecksTheFieldsBeforeAskingTheServer() {
        val a = launch()
        assertTrue(a.shown(R.id.loginBox))
        assertTrue(!a.shown(R.id.homeBox) && !a.shown(R.id.linkBox))
        a.click(R.id.loginBtn)
        assertEquals(a.getString(R.string.err_lab), ShadowToast.getTextOfLatestToast())
        a.type(R.id.labIn, server.base)
        a.type(R.id.codeIn, "x")
        a.click(R.id.loginBtn)
        assertEquals(a.getString(R.string.err_code), ShadowToast.getTextOfLatestToast())
        a.type(R.id.codeIn, "")
        a.click(R.id.loginBtn)
        assertEquals(a.getString(R.string.err_password), ShadowToast.getTextOfLatestToast())
        assertTrue(server.calls.isEmpty())
    }

    @Test
    fun loginKeepsTheTokenAndOpensTheChat() {
        server.routes["/api/net/login"] = { b ->
            if (b.getString("password") == "pw") 200 to """{"token":"t1","name":"Sara"}"""
            else 401 to """{"err":"login","msg":"Wrong password"}"""
        }
        val a = launch()
        a.type(R.id.labIn, server.base)
        a.type(R.id.pwIn, "bad")
        a.click(R.id.loginBtn)
        waitFor { ShadowToast.getTextOfLatestToast() == "Wrong password" }
        a.type(R.id.pwIn, "pw")
        a.click(R.id.loginBtn)
        waitFor { a.isFinishing }
        assertEquals(ChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals("t1", store.token)
        assertEquals("Sara", store.name)

        // The next start goes straight to the chat.
        val again = launch()
        assertTrue(again.isFinishing)
        assertEquals(ChatActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun firstTimeActivationSetsThePassword() {
        server.routes["/api/net/activate"] = { 200 to """{"token":"t2","name":"Sara"}""" }
        val a = launch()
        a.click(R.id.actToggle)
        assertTrue(a.shown(R.id.actBox) && a.shown(R.id.pw2Box))
        assertEquals(a.getString(R.string.activate), a.text(R.id.loginBtn))
        a.type(R.id.labIn, server.base)
        a.type(R.id.pwIn, "pw")
        a.type(R.id.pw2In, "other")
        a.click(R.id.loginBtn)
        assertEquals(a.getString(R.string.err_mismatch), ShadowToast.getTextOfLatestToast())
        a.type(R.id.actIn, "x")
        a.click(R.id.loginBtn)
        assertEquals(a.getString(R.string.err_activation), ShadowToast.getTextOfLatestToast())
        a.type(R.id.actIn, "")
        a.type(R.id.pw2In, "pw")
        a.click(R.id.loginBtn)
        waitFor { a.isFinishing }
        assertEquals("pw", server.bodies("/api/net/activate").single().getString("password"))
        assertEquals("t2", store.token)
    }

    @Test
    fun routersPanelShowsEachStateAndLinkButtons() {
        val a = routersPanel("""[
            {"id":1,"name":"A","role":"main","state":"linked","address":"10.0.0.1","handshakeAgoSec":20},
            {"id":2,"name":"B","role":"branch","state":"linked","address":"10.0.0.2","handshakeAgoSec":400},
            {"id":3,"name":"C","role":"branch","state":"waiting"},
            {"id":4,"name":"D","role":"branch","state":""}]""")
        assertTrue(a.shown(R.id.homeBox) && !a.shown(R.id.noteText))
        val rows = rows(a)
        fun state(i: Int) = (rows[i].getChildAt(1) as TextView).text.toString()
        fun button(i: Int) = (rows[i].getChildAt(2) as Button).text.toString()
        assertTrue(state(0).startsWith(a.getString(R.string.state_linked)) && state(0).contains("10.0.0.1"))
        assertEquals(a.getString(R.string.state_lost, "06:40"), state(1))
        assertEquals(a.getString(R.string.state_waiting), state(2))
        assertEquals(a.getString(R.string.state_none), state(3))
        assertEquals(a.getString(R.string.relink), button(0))
        assertEquals(a.getString(R.string.link), button(3))
    }

    @Test
    fun readOnlyAndNoLinkRightHideTheLinkButtons() {
        val router = """[{"id":1,"name":"A","role":"main","state":"none"}]"""
        var a = routersPanel(router, readOnly = true)
        assertEquals(a.getString(R.string.read_only), a.text(R.id.noteText))
        assertEquals(2, rows(a)[0].childCount)
        a = routersPanel(router, canLink = false)
        assertEquals(a.getString(R.string.no_link_right), a.text(R.id.noteText))
        assertEquals(2, rows(a)[0].childCount)
    }

    @Test
    fun logoutReturnsToLogin() {
        val a = routersPanel("[]")
        server.routes["/api/net/logout"] = { 200 to "{}" }
        a.click(R.id.logoutBtn)
        assertTrue(a.shown(R.id.loginBox))
        assertEquals("", store.token)
        waitFor { server.bodies("/api/net/logout").isNotEmpty() }
        assertEquals("Bearer t1", server.bodies("/api/net/logout").single().getString("auth"))
    }

    @Test
    fun anExpiredTokenSendsTheUserToLogin() {
        val a = routersPanel("[]")
        server.routes["/api/net/routers"] = { 401 to """{"err":"auth","msg":"Sign in again"}""" }
        a.click(R.id.refreshBtn)
        waitFor { a.shown(R.id.loginBox) }
        assertEquals("", store.token)
    }

    private fun openLink(): MainActivity {
        server.routes["/api/net/link/begin"] = { 200 to """{"session":"s","seq":1,"cmd":["/system/identity/print"]}""" }
        val a = routersPanel("""[{"id":7,"name":"A","role":"main","state":"none"}]""")
        (rows(a)[0].getChildAt(2) as Button).performClick()
        assertTrue(a.shown(R.id.linkBox))
        assertEquals(a.getString(R.string.link_title, "A"), a.text(R.id.linkTitle))
        a.type(R.id.adminPwIn, "secret")
        return a
    }

    @Test
    fun linkRunsTheServersCommandsOnTheRouter() {
        FakeRouter { s ->
            if (s[0] == "/login") listOf("!done", "") else listOf("!re", "=name=office", "", "!done", "")
        }.use { router ->
            server.routes["/api/net/link/next"] = { 200 to """{"session":"s","seq":2,"done":true,"address":"10.9.0.1"}""" }
            server.routes["/api/net/link/state"] = { 200 to """{"state":"linked","address":"10.9.0.1"}""" }
            val a = openLink()
            a.click(R.id.linkBtn)
            waitFor(20) { a.text(R.id.linkStatus) == a.getString(R.string.link_ok, "10.9.0.1") }
            assertEquals(listOf("/login", "=name=admin", "=password=secret"), router.heard[0])
            assertEquals(listOf("/system/identity/print"), router.heard[1])
            val next = server.bodies("/api/net/link/next").single()
            assertEquals(1, next.getInt("seq"))
            assertEquals("""["!re","=name=office","!done"]""", next.getJSONArray("reply").toString())
        }
    }

    @Test
    fun linkFailuresAreReported() {
        server.routes["/api/net/link/next"] = { 200 to "{}" }
        val a = openLink()
        // Nothing listens on the router's port.
        a.click(R.id.linkBtn)
        waitFor { a.text(R.id.linkStatus) == a.getString(R.string.link_no_router, "") }
        assertEquals("no_router", server.bodies("/api/net/link/next").last().getString("fail"))

        FakeRouter { listOf("!trap", "=message=invalid user name or password", "", "!done", "") }.use {
            a.click(R.id.linkBtn)
            waitFor { a.text(R.id.linkStatus) == a.getString(R.string.link_bad_admin) }
            assertEquals("bad_admin", server.bodies("/api/net/link/next").last().getString("fail"))
        }
    }

    @Test
    fun aTransientServerFaultIsTriedOnceMore() {
        server.routes["/api/net/link/begin"] = { 409 to """{"err":"net.link.out_of_step","msg":"Out of step"}""" }
        val a = routersPanel("""[{"id":7,"name":"A","role":"main","state":"none"}]""")
        (rows(a)[0].getChildAt(2) as Button).performClick()
        a.click(R.id.linkBtn)
        waitFor(20) { a.text(R.id.linkStatus) == "Out of step" }
        assertEquals(2, server.bodies("/api/net/link/begin").size)
    }
}
