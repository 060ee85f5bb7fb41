/*
 * Holds an optional value, an optional yoy figure and a percent flag, all with defaults.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class FinancialMetric(
    val value: Double? = null,
    val yoy: Double? = null,
    val percent: Boolean = false,
)
