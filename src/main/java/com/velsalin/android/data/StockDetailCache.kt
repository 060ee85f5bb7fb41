/*
 * Stores one JSON-encoded StockDetailSnapshot per stock symbol in private shared preferences. load
 * returns null when nothing is stored or decoding fails, and save overwrites that symbol's entry
 * asynchronously. There is no memory layer and no expiry.
 */
package com.velsalin.android.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.encodeToString

object StockDetailCache {
    private const val PREFERENCES_NAME = "stock_detail_cache"
    private const val KEY_PREFIX = "snapshot."

    fun load(context: Context, symbol: String): StockDetailSnapshot? {
        val encoded = context.preferences().getString(key(symbol), null) ?: return null
        return runCatching { appJson.decodeFromString<StockDetailSnapshot>(encoded) }.getOrNull()
    }

    fun save(context: Context, symbol: String, snapshot: StockDetailSnapshot) {
        context.preferences()
            .edit()
            .putString(key(symbol), appJson.encodeToString(snapshot))
            .apply()
    }

    private fun Context.preferences(): SharedPreferences =
        applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Both load and save use this key, so " aapl " and "AAPL" map to the same entry,
     * "snapshot.AAPL".
     */
    private fun key(symbol: String) = KEY_PREFIX + symbol.trim().uppercase()
}
