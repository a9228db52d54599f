package com.drarevo.net

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A RouterOS API client over plain TCP. A sentence is a list of words, each
 * sent after its length, and ends with an empty word.
 */
class Ros private constructor(private val socket: Socket) : Closeable {

    /** The router refused the admin login. */
    class LoginFailed(msg: String) : IOException(msg)

    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = BufferedOutputStream(socket.getOutputStream())

    /**
     * Send [words] as one sentence and return every word of the replies, up
     * to and including the sentence that begins with !done or !fatal.
     */
    fun run(words: List<String>): List<String> {
        for (w in words) write(w.toByteArray(Charsets.UTF_8))
        write(ByteArray(0))
        output.flush()
        val reply = mutableListOf<String>()
        while (true) {
            val sentence = generateSequence { read().ifEmpty { null } }.toList()
            reply += sentence
            if (sentence.firstOrNull() in setOf("!done", "!fatal")) return reply
        }
    }

    override fun close() = socket.close()

    /**
     * A length takes 1 to 5 bytes: the count of extra bytes shows as that
     * many leading 1 bits in the first byte (0x80, 0xC0, 0xE0, 0xF0).
     */
    private fun write(b: ByteArray) {
        val n = b.size.toLong()
        val more = listOf(0x80L, 0x4000L, 0x200000L, 0x10000000L).count { n >= it }
        output.write(((n shr (8 * more)) or (0xFF00L shr more)).toInt() and 0xFF)
        for (i in more - 1 downTo 0) output.write((n shr (8 * i)).toInt() and 0xFF)
        output.write(b)
    }

    private fun read(): String {
        val first = input.readUnsignedByte()
        val more = listOf(0x80, 0xC0, 0xE0, 0xF0).count { first >= it }
        var n = (first and (0xFF shr (more + 1))).toLong()
        repeat(more) { n = (n shl 8) or input.readUnsignedByte().toLong() }
        return ByteArray(n.toInt()).also { input.readFully(it) }.toString(Charsets.UTF_8)
    }

    companion object {
        const val PORT = 8728

        /** Connect to the router at [host] and log in as [user]; a !trap gives [LoginFailed]. */
        fun open(host: String, user: String, password: String): Ros {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(host, PORT), 10_000)
                s.soTimeout = 30_000
                val ros = Ros(s)
                val reply = ros.run(listOf("/login", "=name=$user", "=password=$password"))
                if ("!trap" in reply) throw LoginFailed(
                    reply.firstOrNull { it.startsWith("=message=") }?.removePrefix("=message=") ?: "!trap")
                return ros
            } catch (e: IOException) {
                s.close()
                throw e
            }
        }
    }
}
