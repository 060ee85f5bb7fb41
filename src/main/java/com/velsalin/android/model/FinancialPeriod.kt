/*
 * Serializable snapshot of one period: a label, an optional year, and metrics keyed by string,
 * empty by default.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class FinancialPeriod(
    val period: String,
    val year: Int? = null,
    val metrics: Map<String, FinancialMetric> = emptyMap(),
)
