package com.velsalin.android.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velsalin.android.freshApp
import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.AssetTypes
import com.velsalin.android.model.CurrencyRates
import com.velsalin.android.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortfolioRepositoryTest {
    init {
        freshApp()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = PortfolioRepository(dao = AssetDatabase.get(context).assetDao(), context = context)

    private fun asset(code: String, count: Int = 10, price: Double = 5.0, type: String = AssetTypes.US_STOCK, currency: String = "USD", name: String = "持仓") =
        AssetAllocation.create(name, code, count, price, currency, "", type)

    @Test
    fun saveAssetRefusesInvalidInputAndMergesSameCodeTypeAndCurrency() = runBlocking {
        listOf(
            asset("AAPL", name = " ") to "资产名称不能为空",
            asset("AAPL", count = 0) to "持仓数量必须大于零",
            asset("AAPL", price = Double.NaN) to "单位价格必须大于零",
            asset("AAPL", price = 0.0) to "单位价格必须大于零",
            asset("腾讯", type = AssetTypes.HK_STOCK) to "资产代码格式无效",
            asset("AAPL", count = Int.MAX_VALUE, price = Double.MAX_VALUE) to "持仓市值超出有效范围",
        ).forEach { (invalid, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.saveAsset(invalid) } }.message)
        }
        assertEquals(emptyList<AssetAllocation>(), repository.getAllAssets())

        repository.saveAsset(asset("aapl", name = "苹果"))
        repository.saveAsset(asset("AAPL.US", count = 5, price = 8.0, name = "Apple"))
        repository.saveAsset(asset("AAPL", count = 1, price = 50.0, currency = "HKD"))
        val (merged, other) = repository.getAllAssets()
        assertEquals(listOf("苹果", "AAPL.US", 15, 8.0, 120.0), listOf(merged.name, merged.assetCode, merged.count, merged.unitPrice, merged.value))
        assertEquals("HKD", other.currency)
        val overflow = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.saveAsset(asset("AAPL", count = Int.MAX_VALUE, price = 1e-9)) }
        }
        assertEquals("合并后的持仓数量超出范围", overflow.message)
        assertEquals(15, repository.getAllAssets().first().count)
    }

    @Test
    fun refreshPricesUpdatesPriceAndNameAndSkipsNonPositiveQuote() = runBlocking {
        repository.saveAsset(asset("AAPL", count = 2, price = 100.0, name = "苹果"))
        repository.saveAsset(asset("000001", count = 100, price = 12.0, type = AssetTypes.MAINLAND_STOCK, currency = "CNY", name = "平安"))

        val quotes = repository.refreshPrices(repository.getAllAssets())

        assertEquals(setOf("AAPL.US"), quotes.keys)
        val byCode = repository.getAllAssets().associateBy { it.assetCode }
        val apple = byCode.getValue("AAPL.US")
        assertEquals(listOf("Apple Inc.", 201.45, 402.9), listOf(apple.name, apple.unitPrice, apple.value))
        val bank = byCode.getValue("000001.SZ")
        assertEquals(listOf("平安", 12.0, 1200.0), listOf(bank.name, bank.unitPrice, bank.value))
    }

    @Test
    fun weeklyChangesCountsAttemptsAndSuccessesAndSkipsFunds() = runBlocking {
        val apple = asset("AAPL")
        val moutai = asset("600519", type = AssetTypes.MAINLAND_STOCK)
        val noLevels = asset("000001", type = AssetTypes.MAINLAND_STOCK)
        val fund = asset("510300", type = AssetTypes.FUND)
        val noSymbol = asset("ABC", type = AssetTypes.HK_STOCK)

        val result = repository.weeklyChanges(listOf(apple, moutai, noLevels, fund, noSymbol))

        assertEquals(3, result.eligibleCount)
        assertEquals(2, result.successfulCount)
        assertEquals(setOf(apple.id, moutai.id), result.changes.keys)
        assertEquals((201.45 / 196.58 - 1) * 100, result.changes.getValue(apple.id), 1e-9)
        assertEquals((1436.0 / 1460.0 - 1) * 100, result.changes.getValue(moutai.id), 1e-9)
    }

    @Test
    fun ratesCacheRoundTripsFetchedRatesAndDropsNonPositiveOnes() = runBlocking {
        val fetched = repository.exchangeRates().toCurrencyRates(now = 1234L)
        assertEquals(1 / 0.13923, fetched.rateToCny("USD")!!, 1e-9)
        assertEquals(1 / 1.09294, fetched.rateToCny("HKD")!!, 1e-9)

        val cache = CurrencyRatesCache(context)
        cache.save(fetched)
        assertEquals(fetched, cache.load())
        cache.save(CurrencyRates(mapOf("USD/CNY" to 0.0, "HKD/CNY" to -1.0), fetchedAt = 99L))
        assertEquals(CurrencyRates(mapOf("CNY/CNY" to 1.0), fetchedAt = 99L), cache.load())
    }

    @Test
    fun secTickerCacheServesSavedMapForADayThenReadsAsMissing() = runBlocking {
        val tickers = repository.secTickers()
        assertEquals("AAPL", tickers.getValue("0").ticker)
        val forgetMemory = { SecTickerCache::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }.set(SecTickerCache, null) }

        forgetMemory()
        StubServer.failing = true
        assertEquals(tickers, repository.secTickers())

        val preferences = context.getSharedPreferences("sec_ticker_cache", Context.MODE_PRIVATE)
        preferences.edit().putLong("updated_at", System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 60_000L).commit()
        forgetMemory()
        assertNull(SecTickerCache.load(context))
        assertEquals("请求失败（HTTP 503）", assertThrows(IllegalStateException::class.java) { runBlocking { repository.secTickers() } }.message)
        StubServer.failing = false
        assertNotNull(repository.secTickers())
        forgetMemory()
        assertEquals(tickers, SecTickerCache.load(context))
    }
}
