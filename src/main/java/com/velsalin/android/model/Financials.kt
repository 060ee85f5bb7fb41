/*
 * Serializable financials for one symbol and currency, pairing the current period with an optional
 * previous one.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Financials(
    val symbol: String,
    val currency: String,
    val current: FinancialPeriod,
    val previous: FinancialPeriod? = null,
)
