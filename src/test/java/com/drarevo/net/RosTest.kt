/*
 * Checks the Ros client against a FakeRouter whose lambda answers each received sentence, chosen
 * by its first word. run should return reply words through !done without the empty strings, and a
 * !trap reply to login should surface as LoginFailed.
 */
package com.drarevo.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RosTest {

    @Test
    fun runReturnsEveryReplyWordUpToDone() {
        FakeRouter { s ->
            when (s[0]) {
                "/login" -> listOf("!done", "")
                // Echo a long word back: its length takes two bytes each way.
                "/echo" -> listOf("!re", "=echo=" + s[1], "", "!done", "")
                else -> listOf("!re", "=name=a", "", "!re", "=name=b", "", "!done", "")
            }
        }.use { router ->
            Ros.open("", "admin", "pw").use { ros ->
                assertEquals(listOf("!re", "=name=a", "!re", "=name=b", "!done"), ros.run(listOf("/interface/print")))
                val long = "x".repeat(300)
                assertEquals(listOf("!re", "=echo=$long", "!done"), ros.run(listOf("/echo", long)))
            }
            // heard[0] is the first sentence received, so login goes out before any command.
            assertEquals(listOf("/login", "=name=admin", "=password=pw"), router.heard[0])
        }
    }

    @Test
    fun aRefusedLoginIsLoginFailed() {
        FakeRouter { listOf("!trap", "=message=bad password", "", "!done", "") }.use {
            val e = assertThrows(Ros.LoginFailed::class.java) { Ros.open("", "admin", "x") }
            // The trap's =message= value becomes the exception message.
            assertEquals("bad password", e.message)
        }
    }
}
