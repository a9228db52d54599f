/*
 * Store.latin should map Persian, Arabic-Indic and Devanagari digits to ASCII, keeping other
 * characters.
 */
package com.drarevo.net

import org.junit.Assert.assertEquals
import org.junit.Test

class StoreTest {

    @Test
    fun latinTurnsEveryScriptsDigitsIntoAscii() {
        assertEquals("192.168.a-09", Store.latin("۱۹۲.١٦٨.a-०९"))
    }
}
