package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRateResponse(
    val base: String = "CNY",
    val rates: Map<String, Double> = emptyMap(),
) {
    /**
     * Only USD and HKD are kept; other response currencies are dropped. Zero or negative rates are
     * skipped.
     */
    fun toCurrencyRates(now: Long = System.currentTimeMillis()): CurrencyRates {
        val rates = mutableMapOf("CNY/CNY" to 1.0)
        // Response rates are units per CNY; invert them to get CNY per unit.
        this.rates["USD"]?.takeIf { it > 0.0 }?.let { rates["USD/CNY"] = 1.0 / it }
        // A USD value of 0.14 becomes USD/CNY ≈ 7.14.
        this.rates["HKD"]?.takeIf { it > 0.0 }?.let { rates["HKD/CNY"] = 1.0 / it }
        return CurrencyRates(rates = rates, fetchedAt = now)
    }
}
