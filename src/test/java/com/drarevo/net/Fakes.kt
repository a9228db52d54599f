package com.drarevo.net

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, as the app's background threads report back. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The app's server on 127.0.0.1: each path answers (status, body) from the request's JSON body. */
class FakeServer : Closeable {
    val calls = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val routes = mutableMapOf<String, (JSONObject) -> Pair<Int, String>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val path = ex.requestURI.path
            calls += path to body.put("auth", ex.requestHeaders.getFirst("Authorization") ?: "")
            val (status, reply) = routes[path]?.invoke(body) ?: (404 to """{"err":"none","msg":"no route"}""")
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun bodies(path: String) = calls.filter { it.first == path }.map { it.second }

    override fun close() = http.stop(0)
}

/** A router on 127.0.0.1:8728 that answers each sentence with [answer] (words of the reply). */
class FakeRouter(private val answer: (List<String>) -> List<String>) : Closeable {
    val heard = CopyOnWriteArrayList<List<String>>()
    private val server = ServerSocket(Ros.PORT, 5, java.net.InetAddress.getLoopbackAddress())

    init {
        Thread {
            runCatching {
                server.accept().use { s ->
                    val input = DataInputStream(s.getInputStream())
                    while (true) {
                        val sentence = generateSequence { readWord(input).ifEmpty { null } }.toList()
                        heard += sentence
                        answer(sentence).forEach { writeWord(s.getOutputStream(), it) }
                    }
                }
            }
        }.start()
    }

    override fun close() = server.close()

    companion object {
        /** Words of up to 0x3FFF bytes: one length byte, or two with 0x80 set. */
        fun readWord(i: DataInputStream): String {
            var n = i.readUnsignedByte()
            if (n >= 0x80) n = ((n and 0x3F) shl 8) or i.readUnsignedByte()
            return ByteArray(n).also(i::readFully).toString(Charsets.UTF_8)
        }

        fun writeWord(o: OutputStream, w: String) {
            val b = w.toByteArray(Charsets.UTF_8)
            if (b.size < 0x80) o.write(b.size) else o.write(byteArrayOf((0x80 or (b.size shr 8)).toByte(), b.size.toByte()))
            o.write(b)
        }
    }
}
