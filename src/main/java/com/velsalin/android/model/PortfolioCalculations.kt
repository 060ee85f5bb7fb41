/*
 * Converts each asset's value to CNY through CurrencyRates, keeps only results that are finite and
 * positive, and uses those values for totals, conversions and a concentration summary. Every other
 * function depends on the valueInCny filter. An asset it rejects adds zero to totals and is
 * counted as incomplete in the summary.
 */
package com.velsalin.android.model

import kotlin.math.abs

object PortfolioCalculations {
    fun valueInCny(asset: AssetAllocation, rates: CurrencyRates): Double? =
        rates.convertToCny(asset.value, asset.currency)?.takeIf { it.isFinite() && it > 0.0 }

    fun totalValueInCny(assets: List<AssetAllocation>, rates: CurrencyRates): Double =
        assets.sumOf { valueInCny(it, rates) ?: 0.0 }

    /**
     * CNY is the pivot currency, so this returns null whenever the asset itself cannot be valued.
     */
    fun currentValue(asset: AssetAllocation, rates: CurrencyRates, currency: String): Double? =
        valueInCny(asset, rates)?.let { rates.convertFromCny(it, currency) }

    fun weeklyChangePercent(currentPrice: Double, previousWeeklyClose: Double): Double? {
        if (!currentPrice.isFinite() || !previousWeeklyClose.isFinite() || currentPrice <= 0.0 || previousWeeklyClose <= 0.0) {
            return null
        }
        // Example: a price of 110 against a weekly close of 100 gives (1.1 - 1) * 100 = 10.0.
        return (((currentPrice / previousWeeklyClose) - 1.0) * 100.0)
            .takeIf { it.isFinite() }
    }

    fun summary(
        assets: List<AssetAllocation>,
        rates: CurrencyRates,
        now: Long = System.currentTimeMillis(),
        staleAfterMs: Long = 24 * 60 * 60 * 1000L,
    ): PortfolioRiskSummary {
        val valued = assets.mapNotNull { asset -> valueInCny(asset, rates)?.let { asset to it } }
        val total = valued.sumOf { it.second }
        val largest = valued.maxByOrNull { it.second }
        // The weight is the largest share of the valued total: 100 out of 200 gives 50.0, which
        // maps to HIGH.
        val largestWeight = if (total > 0.0) ((largest?.second ?: 0.0) / total) * 100.0 else 0.0
        val level = when {
            largestWeight >= 50.0 -> ConcentrationLevel.HIGH
            largestWeight >= 30.0 -> ConcentrationLevel.ELEVATED
            largestWeight > 0.0 -> ConcentrationLevel.BALANCED
            else -> ConcentrationLevel.UNAVAILABLE
        }
        return PortfolioRiskSummary(
            totalValue = total,
            largestAssetName = largest?.first?.name,
            largestWeightPercent = largestWeight,
            concentrationLevel = level,
            staleAssetCount = assets.count { now - it.date > staleAfterMs },
            incompleteAssetCount = assets.size - valued.size,
        )
    }

    /**
     * Snaps any magnitude below one millionth to exactly 0.0.
     */
    fun normalizePercent(value: Double): Double =
        if (abs(value) < 0.000001) 0.0 else value
}
