/*
 * Keeps a map of SEC ticker entries both in memory and as JSON in private shared preferences,
 * alongside the time it was saved. save replaces the in-memory copy first, then writes the JSON
 * and the timestamp asynchronously. load returns the in-memory copy when one exists; otherwise it
 * reads preferences, rejects missing, day-old or undecodable data, and keeps a successful decode
 * in memory.
 */
package com.velsalin.android.data

import android.content.Context
import com.velsalin.android.model.SecTickerEntry
import kotlinx.serialization.encodeToString

object SecTickerCache {
    private const val PREFERENCES_NAME = "sec_ticker_cache"
    private const val DATA_KEY = "data"
    private const val UPDATED_AT_KEY = "updated_at"
    /**
     * 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private const val MAX_AGE_MILLIS = 1000L * 60L * 60L * 24L

    @Volatile
    private var memoryCache: Map<String, SecTickerEntry>? = null

    fun load(context: Context?): Map<String, SecTickerEntry>? {
        // The in-memory copy is returned without any age check.
        memoryCache?.let { return it }
        val applicationContext = context?.applicationContext ?: return null
        val preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // The default of 0 makes never-saved data look decades old, so it fails the age check.
        val updatedAt = preferences.getLong(UPDATED_AT_KEY, 0L)
        // Stored data older than a day is treated as missing.
        if (System.currentTimeMillis() - updatedAt > MAX_AGE_MILLIS) return null
        val encoded = preferences.getString(DATA_KEY, null) ?: return null
        // A decode failure yields null and leaves memoryCache unset, so the next load reads
        // preferences again.
        return runCatching { appJson.decodeFromString<Map<String, SecTickerEntry>>(encoded) }
            .getOrNull()
            ?.also { decoded -> memoryCache = decoded }
    }

    fun save(context: Context?, entries: Map<String, SecTickerEntry>) {
        // Set before the context check, so a null context still caches the map for this process.
        memoryCache = entries
        val applicationContext = context?.applicationContext ?: return
        applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(DATA_KEY, appJson.encodeToString(entries))
            .putLong(UPDATED_AT_KEY, System.currentTimeMillis())
            .apply()
    }
}
