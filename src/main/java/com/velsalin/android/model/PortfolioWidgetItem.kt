/*
 * Serializable widget row for one holding; changePercent and valueInCny default to null, so
 * encoded data may omit them.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class PortfolioWidgetItem(
    val id: String,
    val name: String,
    val symbol: String,
    val price: Double,
    val changePercent: Double? = null,
    val count: Int,
    val value: Double,
    val currency: String,
    val valueInCny: Double? = null
)
