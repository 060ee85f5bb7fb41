/*
 * Checks the portfolio logic without the UI. It covers how a typed asset code is normalized for
 * each asset type and how a summary converts holdings to CNY and rates concentration, staleness
 * and completeness. It also covers how an exchange-rate response becomes a CurrencyRates table.
 * Every summary call uses the fixed rates and NOW, so the expected results depend only on the
 * listed holdings.
 */
package com.velsalin.android.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortfolioCalculationsTest {
    /**
     * Only CNY and USD are known, so 10 USD counts as 70 CNY, and a EUR holding has no rate and
     * cannot be valued.
     */
    private val rates = CurrencyRates(mapOf("CNY/CNY" to 1.0, "USD/CNY" to 7.0))

    /**
     * Count is fixed at 1 and unitPrice equals value, so value is the holding's whole amount; the
     * default date NOW keeps a holding fresh.
     */
    private fun holding(name: String, value: Double, currency: String = "CNY", date: Long = NOW) =
        AssetAllocation(name = name, value = value, assetCode = "", count = 1, date = date, unitPrice = value, currency = currency, exchange = "", assetType = AssetTypes.US_STOCK)

    @Test
    fun normalizeAssetCodePerAssetType() {
        // Each entry maps a raw code and type to the expected code, or to null when the code is
        // refused. Six-digit mainland codes get an exchange suffix, and sh/sz prefixes become
        // suffixes. US tickers are upper-cased with .US added, and Hong Kong leading zeros are
        // dropped. Blanks, inner spaces, a five-digit mainland code, a bare zero and the type
        // "Bond" give null. The input pair is the assertion message, so a failure names its case.
        mapOf(
            ("600519" to AssetTypes.MAINLAND_STOCK) to "600519.SH",
            ("sz000001" to AssetTypes.MAINLAND_STOCK) to "000001.SZ",
            ("sh000001" to AssetTypes.MAINLAND_STOCK) to "000001.SH",
            ("000001.sz" to AssetTypes.MAINLAND_STOCK) to "000001.SZ",
            ("12345" to AssetTypes.MAINLAND_STOCK) to null,
            (" 510300 " to AssetTypes.FUND) to "510300.SH",
            ("159915" to AssetTypes.FUND) to "159915.SZ",
            ("brk.b" to AssetTypes.US_STOCK) to "BRK.B.US",
            ("AAPL.US" to AssetTypes.US_STOCK) to "AAPL.US",
            ("A B" to AssetTypes.US_STOCK) to null,
            ("00700.HK" to AssetTypes.HK_STOCK) to "700.HK",
            ("hk9988" to AssetTypes.HK_STOCK) to "9988.HK",
            ("0" to AssetTypes.HK_STOCK) to null,
            ("  " to AssetTypes.US_STOCK) to null,
            ("600519" to "Bond") to null,
        ).forEach { (input, expected) ->
            assertEquals("$input", expected, AssetAllocation.normalizeAssetCode(input.first, input.second))
        }
    }

    @Test
    fun summaryConcentrationLevelsAtTheirThresholds() {
        fun summary(vararg values: Double) = PortfolioCalculations.summary(values.mapIndexed { i, v -> holding("h$i", v) }, rates, NOW)
        // The cases sit on boundaries: two holdings at 50%, then three at 30%, then three at 29%;
        // an empty list has no weights to rate.
        assertEquals(ConcentrationLevel.HIGH, summary(50.0, 50.0).concentrationLevel)
        assertEquals(ConcentrationLevel.ELEVATED, summary(30.0, 30.0, 30.0, 10.0).concentrationLevel)
        assertEquals(ConcentrationLevel.BALANCED, summary(29.0, 29.0, 29.0, 13.0).concentrationLevel)
        assertEquals(ConcentrationLevel.UNAVAILABLE, summary().concentrationLevel)
    }

    @Test
    fun summaryValuesInCnyAndCountsStaleAndIncompleteHoldings() {
        val day = 24 * 60 * 60 * 1000L
        // Traced: 10 USD is 70 CNY, plus 30 and 0 CNY gives 100, and the EUR holding adds nothing,
        // so the USD holding weighs 70%.
        val summary = PortfolioCalculations.summary(
            listOf(
                holding("美股", 10.0, currency = "USD"),
                holding("人民币", 30.0, date = NOW - day - 1),
                holding("欧元", 1_000.0, currency = "EUR", date = NOW - 2 * day),
                holding("零值", 0.0, date = NOW - day),
            ),
            rates,
            NOW,
        )
        // The stale count of 2 covers the holdings dated one day plus a millisecond ago and two
        // days ago, but not the one exactly one day old. The incomplete count of 2 covers the
        // unvalued EUR holding and the zero-value one.
        assertEquals(
            PortfolioRiskSummary(
                totalValue = 100.0,
                largestAssetName = "美股",
                largestWeightPercent = 70.0,
                concentrationLevel = ConcentrationLevel.HIGH,
                staleAssetCount = 2,
                incompleteAssetCount = 2,
            ),
            summary,
        )
        // With nothing valued there is no largest holding, the weight is 0.0 and concentration is
        // unavailable, yet the EUR holding still counts as incomplete.
        val unvalued = PortfolioCalculations.summary(listOf(holding("欧元", 5.0, currency = "EUR")), rates, NOW)
        assertEquals(listOf(null, 0.0, ConcentrationLevel.UNAVAILABLE, 1), listOf(unvalued.largestAssetName, unvalued.largestWeightPercent, unvalued.concentrationLevel, unvalued.incompleteAssetCount))
    }

    @Test
    fun exchangeResponseInvertsPositiveRatesAndSkipsOthers() {
        // Each kept value is inverted into a CNY price: USD at 0.125 becomes 1 / 0.125 = 8.0. HKD
        // at zero is dropped, and EUR does not appear in the expected table either.
        val rates = ExchangeRateResponse(rates = mapOf("USD" to 0.125, "HKD" to 0.0, "EUR" to 0.1)).toCurrencyRates(now = 7L)
        assertEquals(CurrencyRates(mapOf("CNY/CNY" to 1.0, "USD/CNY" to 8.0), fetchedAt = 7L), rates)
    }

    private companion object {
        /**
         * Large enough that NOW minus two days stays positive.
         */
        const val NOW = 10_000_000_000L
    }
}
