/*
 * Serializable portfolio summary: converted total, per-asset items, asset count, timestamp and a
 * flag for incomplete totals.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class PortfolioWidgetSnapshot(
    val totalValue: Double?,
    val totalCurrency: String,
    val items: List<PortfolioWidgetItem>,
    val assetCount: Int,
    val updatedAt: Long,
    val totalIsPartial: Boolean = false
)
