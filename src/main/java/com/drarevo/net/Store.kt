package com.drarevo.net

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's saved settings, kept in the context's SharedPreferences so they
 * outlive the process. A value never set reads as "".
 */
class Store(context: Context) {

    private val prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE)

    var token by Saved()
    var code by Saved()
    var name by Saved()
    var labServer by Saved()

    /** A string setting saved under its property's name. */
    private inner class Saved : ReadWriteProperty<Store, String> {
        override fun getValue(thisRef: Store, property: KProperty<*>) =
            prefs.getString(property.name, "") ?: ""

        override fun setValue(thisRef: Store, property: KProperty<*>, value: String) =
            prefs.edit().putString(property.name, value).apply()
    }

    companion object {
        /** [s] with every decimal digit of any script (e.g. ۱ or ١) turned into its ASCII digit. */
        fun latin(s: String): String = buildString {
            s.codePoints().forEach { c ->
                if (Character.isDigit(c)) append('0' + Character.digit(c, 10)) else appendCodePoint(c)
            }
        }
    }
}
