/*
 * Keeps the latest USD and HKD rates to CNY, with their fetch time, in private SharedPreferences,
 * and rebuilds a CurrencyRates object from them on load.
 */
package com.velsalin.android.data

import android.content.Context
import com.velsalin.android.model.CurrencyRates

class CurrencyRatesCache(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun save(rates: CurrencyRates) {
        // Rates are stored as strings. Writing a null rate removes that key, so a later load
        // leaves that pair out.
        preferences.edit()
            .putLong(UPDATED_AT_KEY, rates.fetchedAt)
            .putString(USD_RATE_KEY, rates.rateToCny("USD")?.toString())
            .putString(HKD_RATE_KEY, rates.rateToCny("HKD")?.toString())
            .apply()
    }

    fun load(): CurrencyRates {
        // CNY/CNY is always present at 1.0. A stored rate that fails to parse, or is zero or
        // negative, is skipped.
        val rates = mutableMapOf("CNY/CNY" to 1.0)
        readRate(USD_RATE_KEY)?.takeIf { it > 0 }?.let { rates["USD/CNY"] = it }
        readRate(HKD_RATE_KEY)?.takeIf { it > 0 }?.let { rates["HKD/CNY"] = it }
        return CurrencyRates(
            rates = rates,
            fetchedAt = preferences.getLong(UPDATED_AT_KEY, 0)
        )
    }

    private fun readRate(key: String): Double? =
        preferences.getString(key, null)?.toDoubleOrNull()

    private companion object {
        const val PREFERENCES_NAME = "portfolio_rates"
        const val UPDATED_AT_KEY = "updated_at"
        const val USD_RATE_KEY = "usd_cny"
        const val HKD_RATE_KEY = "hkd_cny"
    }
}
