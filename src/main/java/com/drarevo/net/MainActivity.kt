/*
 * Runs one screen that switches between a login panel, a router list and a link panel, and moves
 * on to the chat screen once a token is stored. Button handlers check input on the UI thread, then
 * hand server or router work to background threads, through work() or the thread in startLink, and
 * results come back through runOnUiThread. The busy flag blocks a second login or link while one
 * is running, and the back actions set cancelled, which the link thread checks between commands
 * and polls. A 401 from the server clears the stored token and returns to the login panel.
 */
package com.drarevo.net

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * One screen, three panels: login, routers and link. Server calls and
 * RouterOS commands run on background threads.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything reads it; holds the token, code, name and lab server
     * across launches.
     */
    private lateinit var store: Store
    /**
     * Picks activation or plain login in login(), and also sets the button label restored when a
     * request ends.
     */
    private var activating = false
    /**
     * Only read and written on the UI thread. It guards login and startLink, and tells
     * onBackPressed whether a link is in progress.
     */
    private var busy = false
    /**
     * Set by openLink; startLink does nothing while it is null.
     */
    private var linkRouter: Api.Router? = null
    /**
     * Volatile because the UI thread writes it and the link thread reads it; startLink resets it
     * to false at the start of each run.
     */
    @Volatile private var cancelled = false

    /**
     * A link failure whose message is shown to the user as is.
     */
    private class LinkFailure(msg: String) : IOException(msg)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = Store(this)

        if ("".isEmpty()) {
            find<View>(R.id.labBox).visibility = View.VISIBLE
            find<EditText>(R.id.labIn).setText(store.labServer)
        }
        find<EditText>(R.id.codeIn).setText(store.code)

        find<Button>(R.id.loginBtn).setOnClickListener { login() }
        find<Button>(R.id.actToggle).setOnClickListener { setActivating(!activating) }
        find<Button>(R.id.refreshBtn).setOnClickListener { loadRouters() }
        find<Button>(R.id.logoutBtn).setOnClickListener { logout() }
        find<Button>(R.id.linkBtn).setOnClickListener { startLink() }
        find<Button>(R.id.backBtn).setOnClickListener {
            // A running link stops at its next command or poll check, but the panel switches right
            // away.
            cancelled = true
            show(R.id.homeBox)
            loadRouters()
        }

        when {
            store.token.isEmpty() -> show(R.id.loginBox)
            // Unless the routers were asked for, a logged-in user goes
            // straight to the chat.
            !intent.getBooleanExtra(ROUTERS, false) && useServer() -> openChat()
            else -> {
                // Called only for its side effect of setting Api.base, so that loadRouters reaches
                // the stored server.
                useServer()
                show(R.id.homeBox)
                loadRouters()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While idle on the link panel, back returns to the router list. In every other case
        // cancelled is set first, so a running link thread stops before the activity closes.
        if (find<View>(R.id.linkBox).visibility == View.VISIBLE && !busy) {
            show(R.id.homeBox)
            loadRouters()
            return
        }
        cancelled = true
        super.onBackPressed()
    }

    // — activation / login —

    private fun setActivating(on: Boolean) {
        activating = on
        val v = if (on) View.VISIBLE else View.GONE
        find<View>(R.id.actBox).visibility = v
        find<View>(R.id.pw2Box).visibility = v
        find<Button>(R.id.loginBtn).setText(if (on) R.string.activate else R.string.login)
        find<Button>(R.id.actToggle).setText(if (on) R.string.have_password else R.string.first_time)
    }

    private fun useServer(): Boolean {
        // Api.base takes the stored lab server; an empty result makes callers stop before any
        // request.
        Api.base = "".ifEmpty { store.labServer.trimEnd(*charArrayOf()) }
        return Api.base.isNotEmpty()
    }

    private fun login() {
        if (busy) return
        // Saves the typed server before useServer reads it, so it persists even if later checks
        // fail.
        if ("".isEmpty()) store.labServer = text(R.id.labIn).trimEnd(*charArrayOf())
        if (!useServer()) return toast(R.string.err_lab)
        val code = Store.latin(text(R.id.codeIn))
        val pw = find<EditText>(R.id.pwIn).text.toString()
        if (!code.matches(Regex(""))) return toast(R.string.err_code)
        if (pw.isEmpty()) return toast(R.string.err_password)
        val act = Store.latin(text(R.id.actIn))
        // The activation code and the second password are checked only in activation mode; each
        // failed check shows a toast and returns before busy is set.
        if (activating) {
            if (!act.matches(Regex(""))) return toast(R.string.err_activation)
            if (pw != find<EditText>(R.id.pw2In).text.toString()) return toast(R.string.err_mismatch)
        }
        val btn = find<Button>(R.id.loginBtn)
        busy = true
        btn.isEnabled = false
        btn.setText(R.string.working)
        // The job reads activating on the worker thread, and done unpacks the returned pair as
        // token and name. The always block runs on success and on failure, so the button is always
        // enabled again.
        work(
            job = {
                if (activating) Api.activate(code, act, pw, model())
                else Api.login(code, pw, model())
            },
            done = { (token, name) ->
                store.token = token
                store.code = code
                store.name = name
                find<EditText>(R.id.pwIn).text?.clear()
                find<EditText>(R.id.pw2In).text?.clear()
                find<EditText>(R.id.actIn).text?.clear()
                setActivating(false)
                openChat()
            },
            always = {
                busy = false
                btn.isEnabled = true
                btn.setText(if (activating) R.string.activate else R.string.login)
            },
        )
    }

    /**
     * Open the chat, reusing an existing chat screen in the task, and
     * close this screen.
     */
    private fun openChat() {
        // With CLEAR_TOP plus SINGLE_TOP, an existing chat screen in the task gets the intent
        // instead of a new one being created, and screens above it are removed; finish means back
        // does not return here.
        startActivity(
            Intent(this, ChatActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        )
        finish()
    }

    private fun logout() {
        // The token is captured before it is cleared, so the background logout still sends it; the
        // login panel appears without waiting, and a failed logout is never reported.
        val t = store.token
        store.token = ""
        Thread { Api.logout(t) }.start()
        show(R.id.loginBox)
    }

    // — routers —

    private fun loadRouters() {
        val t = store.token
        if (t.isEmpty()) return show(R.id.loginBox)
        // Cached name and code are shown at once, then replaced by the server's values. hello and
        // routers run one after the other in one job, so if either throws, done is skipped and
        // work shows the error.
        find<TextView>(R.id.whoText).text = store.name
        find<TextView>(R.id.codeText).text = store.code
        work(
            job = { Api.hello(t) to Api.routers(t) },
            done = { (who, routers) ->
                store.name = who.name
                find<TextView>(R.id.whoText).text = who.name
                find<TextView>(R.id.codeText).text = who.code
                // Read-only takes precedence over a missing link right.
                val note = find<TextView>(R.id.noteText)
                val reason = when {
                    // Zero means no note.
                    who.readOnly -> R.string.read_only
                    !who.canLink -> R.string.no_link_right
                    else -> 0
                }
                note.visibility = if (reason == 0) View.GONE else View.VISIBLE
                if (reason != 0) note.setText(reason)
                drawRouters(routers, who.canLink && !who.readOnly)
            },
        )
    }

    private fun drawRouters(routers: List<Api.Router>, canLink: Boolean) {
        val box = find<LinearLayout>(R.id.routerList)
        // The list is rebuilt from scratch on every load; an empty list shows a single message
        // instead of rows.
        box.removeAllViews()
        if (routers.isEmpty()) {
            box.addView(TextView(this).apply {
                setText(R.string.no_routers)
                setPadding(0, dp(8), 0, 0)
            })
            return
        }
        for (r in routers) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(10), 0, dp(10))
            }
            val role = getString(if (r.role == "main") R.string.role_main else R.string.role_branch)
            row.addView(TextView(this).apply {
                text = if (r.os.isBlank()) r.name + "" + role else r.name + "" + role + "" + r.os
                textSize = 16f
            })
            val (state, color) = when (r.state) {
                // A link not heard from in over five minutes is shown as lost.
                "linked" -> if ((r.ago ?: 0) > 300)
                    // A null ago counts as 0, so a link of unknown age shows as linked. For
                    // example, ago 420 gives the lost state with 07:00, and ago 120 gives linked
                    // plus the address.
                    getString(R.string.state_lost, ago(r.ago!!)) to 0xFFC62828.toInt()
                    else getString(R.string.state_linked) +
                        (if (r.address.isBlank()) "" else "" + r.address) to 0xFF2E7D32.toInt()
                "waiting" -> getString(R.string.state_waiting) to 0xFFE65100.toInt()
                else -> getString(R.string.state_none) to 0xFF757575.toInt()
            }
            row.addView(TextView(this).apply {
                text = state
                setTextColor(color)
                textSize = 14f
            })
            // The caller passes true only when the user can link and is not read-only. The button
            // says link for state none and relink otherwise.
            if (canLink) {
                row.addView(Button(this).apply {
                    setText(if (r.state == "none") R.string.link else R.string.relink)
                    setOnClickListener { openLink(r) }
                })
            }
            box.addView(row)
        }
    }

    // — link: run what the server tells us —

    private fun openLink(r: Api.Router) {
        linkRouter = r
        find<TextView>(R.id.linkTitle).text = getString(R.string.link_title, r.name)
        find<TextView>(R.id.linkStatus).text = ""
        find<EditText>(R.id.adminPwIn).text?.clear()
        // The router's gateway is filled in only when the field is empty, so an address typed
        // earlier survives reopening.
        if (text(R.id.ipIn).isEmpty()) gateway()?.let { find<EditText>(R.id.ipIn).setText(it) }
        show(R.id.linkBox)
    }

    /**
     * Takes the first default route whose gateway is IPv4. It gives null when there is no active
     * network or route, and any exception also gives null, leaving the field empty.
     */
    private fun gateway(): String? = try {
        // The IPv4 gateway of the active network's default route.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val link: LinkProperties? = cm.getLinkProperties(cm.activeNetwork)
        link?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress
    } catch (e: Throwable) {
        null
    }

    /**
     * Start a link task on the server, run each command it hands out on
     * the router, then poll the server until the router shows as linked.
     * Network faults and transient server errors get one more attempt.
     */
    private fun startLink() {
        val r = linkRouter ?: return
        if (busy) return
        val ip = Store.latin(text(R.id.ipIn))
        // A blank user name falls back to admin.
        val admin = text(R.id.adminIn).ifEmpty { "admin" }
        val adminPw = find<EditText>(R.id.adminPwIn).text.toString()
        if (!ip.matches(Regex(""))) return toast(R.string.err_ip)
        val token = store.token
        val status = find<TextView>(R.id.linkStatus)
        val bar = find<View>(R.id.linkProgress)
        val btn = find<Button>(R.id.linkBtn)
        busy = true
        // Reset so that a back press from an earlier run does not stop this one.
        cancelled = false
        btn.isEnabled = false
        bar.visibility = View.VISIBLE
        status.setText(R.string.link_router)

        Thread {
            var msg = ""
            var ok = false
            var retry = false
            // At most two attempts; retry is cleared each time, so only that attempt's failure
            // decides.
            for (attempt in 1..2) {
                retry = false
                try {
                    // Each attempt starts a fresh server task. The step is passed to Api.fail so
                    // the server records why the router login failed.
                    var step = Api.begin(token, r.id)
                    val ros = try {
                        Ros.open(ip, admin, adminPw)
                    } catch (e: Ros.LoginFailed) {
                        // The admin password was rejected by the router.
                        Api.fail(token, step, "bad_admin")
                        throw LinkFailure(getString(R.string.link_bad_admin))
                    } catch (e: IOException) {
                        Api.fail(token, step, "no_router")
                        throw LinkFailure(getString(R.string.link_no_router, ip))
                    }
                    // use closes the router connection even when a command or Api.next throws.
                    ros.use {
                        var n = 0
                        // Each command's router output goes to Api.next, which returns the next
                        // step; a null cmd ends the loop. On cancel, the server is told and an
                        // empty message ends the run.
                        while (step.cmd != null) {
                            if (cancelled) {
                                Api.fail(token, step, "cancel")
                                throw LinkFailure("")
                            }
                            n++
                            val k = n
                            runOnUiThread {
                                status.text = getString(R.string.link_step, k)
                            }
                            step = Api.next(token, step, ros.run(step.cmd!!))
                        }
                    }
                    val addr = step.address
                    runOnUiThread {
                        status.text = getString(R.string.link_wait, addr)
                    }
                    // Preset so that 40 polls without linked, or a cancel during polling, end with
                    // the slow message.
                    msg = getString(R.string.link_slow)
                    // Up to 40 polls 3 s apart, about 120 s. Poll errors are swallowed by
                    // runCatching and count as not linked.
                    for (i in 0 until 40) {
                        if (cancelled) break
                        Thread.sleep(3000)
                        val st = runCatching { Api.state(token, r.id) }.getOrNull()
                        if (st?.state == "linked") {
                            ok = true
                            msg = getString(
                                R.string.link_ok,
                                st.address.ifBlank { addr },
                            )
                            break
                        }
                    }
                } catch (e: LinkFailure) {
                    // LinkFailure extends IOException, so this catch must come before the
                    // IOException one; otherwise unreachable routers and bad passwords would be
                    // retried.
                    msg = e.message ?: ""
                } catch (e: Api.Fail) {
                    msg = e.message ?: ""
                    // An expired token sends the user back to login.
                    if (e.status == 401) {
                        store.token = ""
                        runOnUiThread { show(R.id.loginBox) }
                    // Only transient faults are worth another attempt.
                    } else retry = e.key in TRANSIENT
                } catch (e: IOException) {
                    // Other network errors get one more attempt.
                    msg = netMsg(e)
                    retry = true
                } catch (e: Exception) {
                    // Anything else ends the link without a retry.
                    msg = e.message ?: e.javaClass.simpleName
                }
                // A retry waits 3 s and then calls Api.begin again from the start.
                if (!retry || attempt == 2 || cancelled) break
                runOnUiThread { status.text = getString(R.string.link_retry) }
                Thread.sleep(3000)
            }
            // Green text on success, red otherwise; the admin password is cleared after every run.
            runOnUiThread {
                busy = false
                btn.isEnabled = true
                bar.visibility = View.GONE
                status.text = msg
                status.setTextColor(if (ok) 0xFF2E7D32.toInt() else 0xFFC62828.toInt())
                find<EditText>(R.id.adminPwIn).text?.clear()
            }
        }.start()
    }

    // — plumbing —

    private fun <T> work(job: () -> T, done: (T) -> Unit, always: () -> Unit = {}) {
        // On the UI thread, always runs before done or the error handling. A 401 clears the token
        // and shows login only if a token is still stored, then the message is shown as a toast.
        Thread {
            val r = runCatching(job)
            runOnUiThread {
                always()
                r.onSuccess { done(it) }.onFailure { e ->
                    if (e is Api.Fail && e.status == 401 && store.token.isNotEmpty()) {
                        store.token = ""
                        show(R.id.loginBox)
                    }
                    toast(if (e is Api.Fail) e.message ?: "" else netMsg(e))
                }
            }
        }.start()
    }

    /**
     * These three network errors map to one generic message; any other error shows its own text,
     * or the generic one if it has none.
     */
    private fun netMsg(e: Throwable): String = when (e) {
        is UnknownHostException, is SocketTimeoutException, is ConnectException ->
            getString(R.string.err_net)
        else -> e.message ?: getString(R.string.err_net)
    }

    private fun show(id: Int) {
        // Exactly one of the three panels is visible afterwards.
        for (box in listOf(R.id.loginBox, R.id.homeBox, R.id.linkBox)) {
            findViewById<View>(box).visibility = if (box == id) View.VISIBLE else View.GONE
        }
    }

    /**
     * MM:SS under an hour, H:MM:SS beyond it; 420 gives 07:00.
     */
    private fun ago(seconds: Int): String =
        DateUtils.formatElapsedTime(seconds.toLong())

    /**
     * Capped at 100 characters.
     */
    private fun model(): String =
        ("${Build.MANUFACTURER} ${Build.MODEL}").take(100)

    /**
     * At density 2.0, dp(8) is 16 px; fractions are truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(id: Int) = find<EditText>(id).text.toString().trim()

    private fun toast(res: Int) = toast(getString(res))

    private fun toast(msg: String) {
        // Blank messages are dropped, so an Api.Fail without a message shows no toast.
        if (msg.isNotBlank()) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun <T : View> find(id: Int): T = findViewById(id)

    companion object {
        // Intent extra asking this screen to show the routers instead of the chat.
        const val ROUTERS = "routers"

        // Api.Fail keys that startLink treats as worth one more attempt.
        val TRANSIENT =
            setOf("net.link.timeout", "net.link.bad_reply",
                "net.link.out_of_step", "net.link.gone", "net.error")
    }
}
