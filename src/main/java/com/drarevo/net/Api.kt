/*
 * Wraps the server's HTTP+JSON API as blocking calls that build a JSONObject body, send it through
 * one transport path and parse the reply into small data classes. Every public method goes through
 * call or callArray, and both go through raw, which opens a fresh connection per request, adds the
 * bearer token when one is given and turns any non-2xx status into Fail. Parsing is lenient:
 * missing or null strings become "", and absent arrays become empty lists. The only shared state
 * is base. Linking runs begin, then next with each returned Step until done, or fail to abort.
 */
package com.drarevo.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The client for the server's HTTP+JSON API. Requests are authorized with
 * the opaque session token returned by [login] / [activate].
 */
object Api {

    /**
     * Prefix of every request URL: raw reads it on each call, so it must hold scheme and host
     * before the first request, and a change affects only later requests.
     */
    var base: String = ""

    /** An API failure carrying the HTTP [status] and the server's error
     *  [key]; the human-readable text is the exception message. */
    class Fail(val status: Int, val key: String, msg: String) : IOException(msg)

    // --- Conversation contract ---------------------------------------------
    //
    // The assistant replies as structured messages: text, cards, button rows
    // and one input prompt.

    class Btn(val text: String, val action: String?, val url: String?, val copy: String? = null)
    data class Input(val kind: String, val action: String, val hint: String)
    data class Card(
        val kind: String, val title: String, val fields: List<Pair<String, String>>, val gauge: Double?,
    )
    /**
     * replace is null when the server sends it empty or omits it; at is "" when missing.
     */
    data class Msg(
        val id: String, val replace: String?, val text: String, val card: Card?,
        val rows: List<List<Btn>>, val input: Input?, val at: String = "",
    )
    class Notice(val id: Long, val title: String, val body: String, val msg: Msg)
    class Notices(val list: List<Notice>, val unseen: Int, val next: Int)

    /** POST /api/chat/send → the messages produced by one user action or
     *  text. */
    fun chat(token: String, action: String?, text: String?, from: String?): List<Msg> {
        /**
         * Only non-null arguments become keys, so the server sees absent keys rather than JSON
         * nulls; the action travels under the short key "a".
         */
        val b = JSONObject()
        if (action != null) b.put("a", action)
        if (text != null) b.put("text", text)
        if (from != null) b.put("from", from)
        /**
         * A reply without a "messages" array yields an empty list, because objects maps null to
         * nothing.
         */
        return objects(call("POST", "/api/chat/send", token, b).optJSONArray("messages")).map { msg(it) }
    }

    /** POST /api/chat/notices — sends the ids in [got] and the [live] flag;
     *  notices without a message are skipped, and [Notices.next] defaults
     *  to 900. */
    fun notices(token: String, got: List<Long>, live: Boolean): Notices {
        val r = call("POST", "/api/chat/notices", token,
            JSONObject().put("got", JSONArray(got)).put("live", live))
        // The returned list can be shorter than the server's array, since entries without a
        // "message" object are dropped.
        val list = objects(r.optJSONArray("notices")).mapNotNull {
            val m = it.optJSONObject("message") ?: return@mapNotNull null
            Notice(it.optLong("id"), str(it, "title"), str(it, "body"), msg(m))
        }
        // unseen reads as 0 when the field is missing.
        return Notices(list, r.optInt("unseen"), r.optInt("next", 900))
    }

    private fun msg(m: JSONObject): Msg {
        val k = m.optJSONObject("card")
        val i = m.optJSONObject("input")
        // gauge is null when the key is absent, JSON null, or not a number (optDouble gives NaN,
        // e.g. "x" → NaN → null); 0.75 stays 0.75. Within rows, non-object entries are skipped and
        // rows left empty are removed, so row indexes can differ from the server's.
        return Msg(
            str(m, "id"), str(m, "replace").ifEmpty { null }, str(m, "text"),
            k?.let { c ->
                Card(
                    str(c, "kind"), str(c, "title"),
                    objects(c.optJSONArray("fields")).map { str(it, "label") to str(it, "value") },
                    if (c.isNull("gauge")) null else c.optDouble("gauge").takeIf { !it.isNaN() },
                )
            },
            m.optJSONArray("rows").let { rs ->
                (0 until (rs?.length() ?: 0)).map { r ->
                    objects(rs!!.optJSONArray(r)).map {
                        // Button keys are t, a, u and c; an empty or missing value becomes null,
                        // so a button with no "a" has action null.
                        Btn(str(it, "t"), str(it, "a").ifEmpty { null },
                            str(it, "u").ifEmpty { null }, str(it, "c").ifEmpty { null })
                    }
                }.filter { it.isNotEmpty() }
            },
            i?.let { Input(str(it, "kind"), str(it, "a"), str(it, "hint")) },
            str(m, "at"),
        )
    }

    /**
     * Elements that are not JSON objects are skipped rather than failing the whole parse.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    data class Who(val name: String, val code: String, val canLink: Boolean, val readOnly: Boolean)
    /**
     * The isNull check keeps a JSON null from being read as text, so both missing and null keys
     * give "".
     */
    private fun str(obj: JSONObject, k: String): String =
        if (obj.has(k) && !obj.isNull(k)) obj.optString(k, "") else ""

    /** A router as listed by the server for linking. */
    data class Router(
        val id: Int,
        val name: String,
        val role: String,
        val os: String,
        val state: String,
        val address: String,
        val ago: Int?,
    )

    /** One command cycle of a link session. */
    data class Step(
        val session: String,
        val seq: Int,
        val cmd: List<String>?,
        val done: Boolean,
        val address: String,
    )

    /** The server's link state for one router. */
    data class State(val state: String, val address: String, val ago: Int?)

    // --- Cabinet auth ------------------------------------------------------

    /** POST /api/net/login → (token, owner name). */
    fun login(code: String, password: String, model: String): Pair<String, String> {
        val r = call(
            "POST", "/api/net/login", null,
            JSONObject().put("code", code).put("password", password).put("model", model),
        )
        /**
         * getString throws if the reply lacks "token", while a missing name only reads as "".
         */
        return r.getString("token") to str(r, "name")
    }

    /** POST /api/net/activate → claim a code with its activation secret and
     *  sign in → (token, owner name). */
    fun activate(code: String, activation: String, password: String, model: String): Pair<String, String> {
        val r = call(
            "POST", "/api/net/activate", null,
            JSONObject().put("code", code).put("activation", activation)
                .put("password", password).put("model", model),
        )
        // As with login, a reply without "token" throws and a missing name becomes "".
        return r.getString("token") to str(r, "name")
    }

    /** GET /api/net/hello → who the token belongs to. Throws [Fail] on an
     *  HTTP error. */
    fun hello(token: String): Who {
        val r = call("GET", "/api/net/hello", token, null)
        // canLink and readOnly read as false when the reply omits them.
        return Who(str(r, "name"), str(r, "code"), r.optBoolean("canLink"), r.optBoolean("readOnly"))
    }

    /** Close the session server-side. Best-effort: errors are ignored. */
    fun logout(token: String) {
        // runCatching swallows both Fail and network errors, so logout never throws.
        runCatching { call("POST", "/api/net/logout", token, JSONObject()) }
    }

    // --- Linking -----------------------------------------------------------

    /** GET /api/net/routers — the routers available for linking. */
    fun routers(token: String): List<Router> =
        callArray("/api/net/routers", token).let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // getInt throws when a router has no id; an empty state becomes "none", and ago is
                // null when handshakeAgoSec is absent or null.
                Router(
                    id = o.getInt("id"),
                    name = str(o, "name"),
                    role = str(o, "role"),
                    os = str(o, "os"),
                    state = str(o, "state").ifEmpty { "none" },
                    address = str(o, "address"),
                    ago = intOrNull(o, "handshakeAgoSec"),
                )
            }
        }

    /** POST /api/net/link/begin → the first command cycle. */
    fun begin(token: String, routerId: Int): Step =
        step(call("POST", "/api/net/link/begin", token, JSONObject().put("routerId", routerId)))

    /** POST /api/net/link/next — report the previous command's lines and get
     *  the next cycle. */
    fun next(token: String, s: Step, reply: List<String>): Step =
        step(
            call(
                "POST", "/api/net/link/next", token,
                JSONObject().put("session", s.session).put("seq", s.seq)
                    .put("reply", JSONArray(reply)),
            ),
        )

    /** POST /api/net/link/next {fail} → reports the link as failed. Returns
     *  the server's [Fail] if it rejects the report, otherwise a [Fail]
     *  built from [why]. */
    fun fail(token: String, s: Step, why: String): Fail =
        try {
            // When the server accepts the report, the result is a Fail with status 0 and why as
            // both key and message, e.g. why "timeout" → Fail(0, "timeout", "timeout").
            call("POST", "/api/net/link/next", token, JSONObject().put("session", s.session).put("fail", why))
            Fail(0, why, why)
        } catch (e: Fail) {
            // A server rejection is returned, not thrown; other IOExceptions from raw still
            // propagate.
            e
        }

    /** GET /api/net/link/state — the link state for one router; an empty
     *  state reads as "none". */
    fun state(token: String, routerId: Int): State {
        val r = call("GET", "/api/net/link/state?routerId=$routerId", token, null)
        return State(str(r, "state").ifEmpty { "none" }, str(r, "address"), intOrNull(r, "handshakeAgoSec"))
    }

    /**
     * cmd is null when the reply has no "cmd" array, which is distinct from an empty list; seq
     * reads as 0 when missing.
     */
    private fun step(r: JSONObject): Step {
        val c = r.optJSONArray("cmd")
        return Step(
            session = str(r, "session"),
            seq = r.optInt("seq"),
            cmd = c?.let { a -> (0 until a.length()).map { a.getString(it) } },
            done = r.optBoolean("done"),
            address = str(r, "address"),
        )
    }

    /**
     * Returns null only for an absent or JSON-null key; a present non-numeric value reads as 0
     * through optInt.
     */
    private fun intOrNull(obj: JSONObject, k: String): Int? =
        if (obj.has(k) && !obj.isNull(k)) obj.optInt(k) else null

    // --- Transport ---------------------------------------------------------

    /** A GET that must return a JSON array. A blank body reads as an empty
     *  array; HTTP errors throw [Fail] like [call] does. */
    private fun callArray(path: String, token: String): JSONArray {
        // A non-blank body that is not a JSON array throws JSONException.
        val body = raw("GET", path, token, null).ifBlank { "[]" }
        return JSONArray(body)
    }

    private fun call(method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val text = raw(method, path, token, body?.toString())
        // A blank 2xx reply becomes an empty object, so callers' opt reads fall back to their
        // defaults.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun raw(method: String, path: String, token: String?, body: String?): String {
        // Each request uses its own connection, released in the finally block even when Fail is
        // thrown.
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            // 15 s to connect, then up to 90 s for each read.
            c.connectTimeout = 15_000
            c.readTimeout = 90_000
            c.instanceFollowRedirects = false // never follow redirects

            c.setRequestProperty("Accept", "application/json")
            // Tell the server which language this phone speaks.
            c.setRequestProperty("Accept-Language", Locale.getDefault().language)
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written as UTF-8 to match the Content-Type header, and it must be
                // written before responseCode sends the request.
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            // Because redirects are not followed, a 3xx status lands outside 200..299 and is
            // thrown as Fail.
            val st = c.responseCode
            // errorStream can be null for some failures, in which case the body reads as "".
            val text = (if (st in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (st !in 200..299) {
                val j = runCatching { JSONObject(text) }.getOrNull()
                // A body that is not JSON gives key "" and message "HTTP <status>"; e.g. 401 with
                // {"err":"auth","msg":""} → Fail(401, "auth", "HTTP 401").
                throw Fail(st, j?.optString("err", "") ?: "", j?.optString("msg", "")?.takeIf { it.isNotBlank() } ?: "HTTP $st")
            }
            return text
        } finally {
            c.disconnect()
        }
    }
}
