/*
 * Maps currency codes to the symbols used for display.
 */
package com.velsalin.android.model

object Currencies {
    const val USD = "USD"
    const val HKD = "HKD"
    const val CNY = "CNY"

    /**
     * Matching ignores case; unknown codes come back uppercased, so "eur" yields "EUR".
     */
    fun symbol(currency: String): String = when (currency.uppercase()) {
        USD -> "$"
        HKD -> "HK$"
        CNY -> "¥"
        else -> currency.uppercase()
    }
}
