/*
 * Stores two settings in private SharedPreferences. The first is the display currency, limited to
 * CNY, USD or HKD, with CNY as the default. The second is the last portfolio refresh time, where
 * zero or less means unset. Each call opens the preferences through the application context.
 */
package com.velsalin.android.data

import android.content.Context

object PortfolioPreferences {
    private const val PREFERENCES_NAME = "portfolio_settings"
    private const val DISPLAY_CURRENCY_KEY = "display_currency"
    private const val LAST_PORTFOLIO_REFRESHED_AT_KEY = "last_portfolio_refreshed_at"
    private val SUPPORTED_CURRENCIES = setOf("CNY", "USD", "HKD")

    fun displayCurrency(context: Context): String {
        // The stored value is uppercased before the check, so "usd" reads as USD, and any
        // unsupported value falls back to CNY.
        val stored = preferences(context).getString(DISPLAY_CURRENCY_KEY, "CNY")
            ?.uppercase()
        return stored.takeIf { it in SUPPORTED_CURRENCIES } ?: "CNY"
    }

    fun saveDisplayCurrency(context: Context, currency: String) {
        // Input is trimmed and uppercased first, so " hkd " is saved as HKD. An unsupported code
        // such as EUR is ignored and the old value is kept.
        val normalized = currency.trim().uppercase()
        if (normalized !in SUPPORTED_CURRENCIES) return
        preferences(context).edit()
            .putString(DISPLAY_CURRENCY_KEY, normalized)
            .apply()
    }

    fun lastPortfolioRefreshedAt(context: Context): Long? =
        preferences(context).getLong(LAST_PORTFOLIO_REFRESHED_AT_KEY, 0L)
            .takeIf { it > 0L }

    fun saveLastPortfolioRefreshedAt(context: Context, timestamp: Long) {
        if (timestamp <= 0L) return
        preferences(context).edit()
            .putLong(LAST_PORTFOLIO_REFRESHED_AT_KEY, timestamp)
            .apply()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}
