/*
 * Converts amounts between CNY and other currencies using rates keyed "CODE/CNY", each giving CNY
 * per one unit; CNY itself always converts at 1.0.
 */
package com.velsalin.android.model

data class CurrencyRates(
    val rates: Map<String, Double> = emptyMap(),
    val fetchedAt: Long = 0L,
) {
    fun rateToCny(currency: String): Double? {
        val code = currency.uppercase()
        if (code == "CNY") return 1.0
        return rates["$code/CNY"]
    }

    fun convertToCny(value: Double, currency: String): Double? {
        val rate = rateToCny(currency)?.takeIf { it > 0.0 } ?: return null
        return value * rate
    }

    fun convertFromCny(value: Double, currency: String): Double? {
        if (currency.uppercase() == "CNY") return value
        // A zero, negative or missing rate gives null; for example, 70 CNY at a rate of 7.0 gives
        // 10.0.
        val rate = rateToCny(currency)?.takeIf { it > 0.0 } ?: return null
        return value / rate
    }
}
