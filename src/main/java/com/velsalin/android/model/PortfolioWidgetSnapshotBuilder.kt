/*
 * Builds a widget snapshot from asset allocations: each asset is valued by a valid live quote or
 * else its stored value, converted to CNY, sorted by that value descending, then totalled and
 * converted to the display currency.
 */
package com.velsalin.android.model

object PortfolioWidgetSnapshotBuilder {
    fun build(
        assets: List<AssetAllocation>,
        rates: CurrencyRates,
        quotes: Map<String, QuoteResponse> = emptyMap(),
        displayCurrency: String = "CNY",
        updatedAt: Long = System.currentTimeMillis()
    ): PortfolioWidgetSnapshot {
        val items = assets.map { asset ->
            val quote = asset.tradingSymbol?.let(quotes::get)
            // Zero, negative, NaN or infinite quotes are ignored, so the asset falls back to its
            // stored unit price.
            val quotedUnitPrice = quote?.lastPrice?.takeIf { it.isFinite() && it > 0.0 }
            val effectiveUnitPrice = quotedUnitPrice ?: asset.unitPrice
            // E.g. a quote of 12.5 for a count of 8 gives 100.0; a negative or non-finite product
            // falls back to the stored value.
            val rawValue = quotedUnitPrice
                ?.times(asset.count)
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?: asset.value
            // Null here sorts the item last, counts as zero in the total and marks the total
            // partial.
            val valueInCny = rates.convertToCny(rawValue, asset.currency)?.takeIf { it.isFinite() && it >= 0.0 }
            PortfolioWidgetItem(
                id = asset.id,
                name = asset.name,
                symbol = asset.tradingSymbol ?: asset.assetCode,
                price = effectiveUnitPrice,
                changePercent = quote?.changePercent(),
                count = asset.count,
                value = rawValue,
                currency = asset.currency,
                valueInCny = valueInCny
            )
        }.sortedWith(
            compareByDescending<PortfolioWidgetItem> { it.valueInCny ?: Double.NEGATIVE_INFINITY }
                .thenBy { it.id }
        )
        val totalCny = items.sumOf { it.valueInCny ?: 0.0 }
        // A null conversion also marks the snapshot partial.
        val totalValue = rates.convertFromCny(totalCny, displayCurrency)
        return PortfolioWidgetSnapshot(
            totalValue = totalValue,
            totalCurrency = displayCurrency,
            items = items,
            assetCount = assets.size,
            updatedAt = updatedAt,
            totalIsPartial = items.any { it.valueInCny == null } || totalValue == null
        )
    }
}
