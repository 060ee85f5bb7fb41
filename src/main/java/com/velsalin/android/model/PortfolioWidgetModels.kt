/*
 * Computes a quote's percent change from previousClose to lastPrice, returning null when either
 * price is missing, non-finite or not positive.
 */
package com.velsalin.android.model

fun QuoteResponse.changePercent(): Double? {
    val previousClose = previousClose?.takeIf { it.isFinite() && it > 0.0 } ?: return null
    val lastPrice = lastPrice.takeIf { it.isFinite() && it > 0.0 } ?: return null
    // For example, previousClose 50 and lastPrice 55 give (55 - 50) / 50 * 100 = 10.0.
    return ((lastPrice - previousClose) / previousClose * 100).takeIf { it.isFinite() }
}
