/*
 * Backs a delegated property: reading picks the getter by the default's runtime type, and
 * assigning picks the putter by the new value's type.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A value kept in the SDK's shared preferences under [key]: a Long, Int, Boolean or String. */
class PreferenceProperty<T>(context: Context, private val key: String, private val default: T) :
    ReadWriteProperty<Any?, T> {

    /**
     * All instances share this one private file, so each key must be distinct.
     */
    private val preferences = context.getSharedPreferences("fin_applet_preferences", Context.MODE_PRIVATE)

    /**
     * A null default falls to the string branch, so it reads getString(key, null).
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Long -> preferences.getLong(key, default)
        is Int -> preferences.getInt(key, default)
        is Boolean -> preferences.getBoolean(key, default)
        else -> preferences.getString(key, default as String?)
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // apply() commits the edit asynchronously, without blocking the caller.
        preferences.edit().apply {
            when (value) {
                is Long -> putLong(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value as String?)
            }
        }.apply()
    }
}
