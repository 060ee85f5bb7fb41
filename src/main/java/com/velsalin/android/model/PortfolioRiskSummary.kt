/*
 * Carries the output of summary: the valued total, the largest holding and its weight, the
 * concentration level, and the stale and unvalued asset counts.
 */
package com.velsalin.android.model

data class PortfolioRiskSummary(
    val totalValue: Double,
    val largestAssetName: String?,
    val largestWeightPercent: Double,
    val concentrationLevel: ConcentrationLevel,
    val staleAssetCount: Int,
    val incompleteAssetCount: Int,
)
