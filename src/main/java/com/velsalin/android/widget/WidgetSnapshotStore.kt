/*
 * Persists the widget snapshot and the last currency rates in the private "portfolio_widget"
 * SharedPreferences. The snapshot is stored as JSON through appJson. The rates are stored as one
 * string per currency plus their fetch time. Writes use apply(), so they are asynchronous.
 */
package com.velsalin.android.widget

import android.content.Context
import com.velsalin.android.data.appJson
import com.velsalin.android.model.CurrencyRates
import com.velsalin.android.model.PortfolioWidgetSnapshot
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class WidgetSnapshotStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "portfolio_widget",
        Context.MODE_PRIVATE,
    )

    fun saveSnapshot(snapshot: PortfolioWidgetSnapshot) {
        preferences.edit()
            .putString(SNAPSHOT_KEY, appJson.encodeToString(snapshot))
            .apply()
    }

    fun loadSnapshot(): PortfolioWidgetSnapshot? {
        val stored = preferences.getString(SNAPSHOT_KEY, null) ?: return null
        // Stored JSON that no longer decodes gives null, the same as having no snapshot, instead
        // of throwing.
        return runCatching { appJson.decodeFromString<PortfolioWidgetSnapshot>(stored) }.getOrNull()
    }

    /**
     * A missing rate is written as null, and putString treats null as removing that key, so a
     * stale rate is not kept.
     */
    fun saveRates(rates: CurrencyRates) {
        preferences.edit()
            .putLong(RATES_UPDATED_KEY, rates.fetchedAt)
            .putString(USD_RATE_KEY, rates.rateToCny("USD")?.toString())
            .putString(HKD_RATE_KEY, rates.rateToCny("HKD")?.toString())
            .apply()
    }

    /**
     * The result always has CNY/CNY at 1.0. USD and HKD are added only when they parse to a value
     * above zero, so for example a stored "0" or "abc" is left out. The time is 0 when no rates
     * were ever saved.
     */
    fun loadRates(): CurrencyRates {
        val rates = buildMap {
            readRate(USD_RATE_KEY)?.takeIf { it > 0.0 }?.let { put("USD/CNY", it) }
            readRate(HKD_RATE_KEY)?.takeIf { it > 0.0 }?.let { put("HKD/CNY", it) }
            put("CNY/CNY", 1.0)
        }
        return CurrencyRates(rates, preferences.getLong(RATES_UPDATED_KEY, 0L))
    }

    // Rates may have been stored as strings or as floating-point values.
    private fun readRate(key: String): Double? = when (val value = preferences.all[key]) {
        is String -> value.toDoubleOrNull()
        is Float -> value.toDouble()
        is Double -> value
        else -> null
    }

    companion object {
        private const val SNAPSHOT_KEY = "snapshot"
        private const val RATES_UPDATED_KEY = "rates_updated"
        private const val USD_RATE_KEY = "usd_cny"
        private const val HKD_RATE_KEY = "hkd_cny"
    }
}
