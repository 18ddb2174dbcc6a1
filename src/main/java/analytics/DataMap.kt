/*
 * Wraps a mutable map and adds typed getters that convert loosely stored values. PreferenceStore
 * saves a map as JSON text in shared preferences, using JsonMapper and DeviceUtils.
 */
package analytics

import android.app.Application
import java.io.StringWriter
import uploader.JsonModel

open class DataMap(var map: MutableMap<String, Any?> = mutableMapOf()) :
    MutableMap<String, Any?> by map {

    /**
     * Compares the backing map with other, so a DataMap equals any map that has the same entries.
     */
    override fun equals(other: Any?) = this === other || this.map == other

    override fun hashCode() = this.map.hashCode()

    override fun toString() = this.map.toString()

    /**
     * Any non-string value becomes its toString() text, so 3.0 gives "3.0". A missing key or a
     * null value gives null.
     */
    fun getString(name: String): String? {
        return when (val data = this[name]) {
            is String -> data
            is Any -> data.toString()
            else -> null
        }
    }

    open class PreferenceStore<T : DataMap>(
        application: Application,
        val key: String,
        tag: String
    ) {
        var value: T? = null
        val mapper = JsonMapper.DEFAULT
        val preferences = DeviceUtils.getPreferences(application, tag)

        /**
         * Keeps the value in memory, then writes it as compact JSON under key. apply() saves to
         * disk in the background, so a read right after may not see it.
         */
        fun save(value: JsonModel) {
            this.value = value as T
            val json =
                StringWriter().use {
                    mapper.toJson(value, it)
                    it.toString()
                }
            preferences.edit().putString(key, json).apply()
        }
    }

    /**
     * Returns the stored value if it already has the requested type. A plain Map is wrapped
     * through T's single-Map constructor, and any other value gives null. If that constructor is
     * missing or fails, an AssertionError is thrown.
     */
    fun <T : DataMap> getObject(name: String, type: Class<T>): T? {
        val data: Any = this[name] ?: return null
        if (type.isAssignableFrom(data.javaClass)) return data as T?
        if (data !is Map<*, *>) return null
        val instance = try {
            val constructor = type.getConstructor(Map::class.java)
            constructor.isAccessible = true
            constructor.newInstance(data)
        } catch (e: Exception) {
            throw AssertionError(
                "Could not create instance of ${type.canonicalName}.\n " +
                        e.toString()
            )
        }
        return instance as T
    }

    /**
     * Only Boolean and String values are read. "true" in any letter case gives true and every
     * other string gives false. A missing key, a null value or any other type gives true.
     */
    fun getBoolean(name: String): Boolean {
        return when (val value = this[name]) {
            is Boolean -> value
            is String -> value.toBoolean()
            else -> true
        }
    }

    fun getMap(name: String): DataMap? {
        val data = this[name]
        if (data is DataMap) return data
        // Wraps the same map object without copying it, so writes through the returned DataMap
        // change the stored map.
        return if (data is MutableMap<*, *>) DataMap(data as MutableMap<String, Any?>) else null
    }
}
