/*
 * Handles the portfolio's data. It validates holdings and merges them into the Room table, updates
 * prices from quotes, computes weekly changes, and wraps each remote endpoint in a suspend method.
 * Every remote call follows one chain: build the URL from a base getter, call ApiService, let
 * requireBody throw on a failed or empty response, then decode the body with appJson. The batch
 * methods run requests with async under a semaphore and swallow failures per symbol, so one bad
 * symbol only loses its own entry.
 */
package com.velsalin.android.data

import android.content.Context
import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.AssetTypes
import com.velsalin.android.model.BusinessProfile
import com.velsalin.android.model.ExchangeRateResponse
import com.velsalin.android.model.Financials
import com.velsalin.android.model.InvestorLetter
import com.velsalin.android.model.NewsItem
import com.velsalin.android.model.PortfolioCalculations
import com.velsalin.android.model.QuoteResponse
import com.velsalin.android.model.Ratings
import com.velsalin.android.model.SecSubmissions
import com.velsalin.android.model.SecTickerEntry
import com.velsalin.android.model.StrategyLevels
import com.velsalin.android.model.ThirteenFResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import okhttp3.ResponseBody
import retrofit2.Response

private val API_BASE: String get() = serverUrl("api/") ?: "https://api.portfolio-service.example/api/"
private val SEC_BASE: String get() = serverUrl("sec/") ?: "https://www.sec.gov/"
private val SEC_DATA_BASE: String get() = serverUrl("sec-data/") ?: "https://data.sec.gov/"
private val FRANKFURTER_URL: String get() = serverUrl("rates/latest?from=CNY&to=USD,HKD") ?: "https://api.frankfurter.app/latest?from=CNY&to=USD,HKD"
/**
 * weeklyChanges and fetchQuotes each create their own semaphore from this value, so the cap
 * applies within one call, not across calls running at the same time.
 */
private const val MAX_QUOTE_REQUESTS = 4

/**
 * The JVM system property portfolio.server (e.g. "http://127.0.0.1:45678") points all four addresses
 * at one server on this machine. It is read on every use; unset, the addresses above apply.
 */
private fun serverUrl(path: String): String? = System.getProperty("portfolio.server")?.let { "$it/$path" }

/**
 * ignoreUnknownKeys lets responses carry fields the models lack, and isLenient accepts relaxed
 * JSON syntax.
 */
val appJson = Json { ignoreUnknownKeys = true; isLenient = true }

class PortfolioRepository(
    private val dao: AssetDao,
    private val api: ApiService = ApiClient.service,
    private val context: Context? = null,
) {
    val assets: Flow<List<AssetAllocation>> = dao.observeAll()

    suspend fun getAllAssets(): List<AssetAllocation> = dao.getAll()

    /**
     * All validation happens before the database is touched. A failed require throws
     * IllegalArgumentException with a user-facing message, and nothing is written.
     */
    suspend fun saveAsset(asset: AssetAllocation) {
        require(asset.name.isNotBlank()) { "资产名称不能为空" }
        require(asset.count > 0) { "持仓数量必须大于零" }
        // Infinity passes the > 0.0 test, so it is excluded explicitly. NaN would fail the
        // comparison anyway.
        require(!asset.unitPrice.isInfinite() && !asset.unitPrice.isNaN() && asset.unitPrice > 0.0) {
            "单位价格必须大于零"
        }

        // Normalization depends on the asset type and returns null for a code that does not fit
        // it, which rejects the save.
        val normalizedCode = AssetAllocation.normalizeAssetCode(asset.assetCode, asset.assetType)
        require(normalizedCode != null) { "资产代码格式无效" }

        // A large count times a large price can overflow to infinity, and that case is rejected
        // here.
        val marketValue = asset.count * asset.unitPrice
        require(!marketValue.isInfinite() && !marketValue.isNaN()) { "持仓市值超出有效范围" }

        // The stored value is always recomputed from count and price, whatever value the caller
        // passed in.
        val cleanedAsset = asset.copy(
            name = asset.name.trim(),
            value = marketValue,
            assetCode = normalizedCode,
        )
        val existing = dao.findMatching(
            assetCode = cleanedAsset.assetCode,
            assetType = cleanedAsset.assetType,
            currency = cleanedAsset.currency,
        )
        if (existing == null) {
            dao.insert(cleanedAsset)
        } else {
            // Merge into the existing holding with the same code, type and currency
            val mergedCount = existing.count.toLong() + cleanedAsset.count.toLong()
            require(mergedCount <= Int.MAX_VALUE.toLong()) { "合并后的持仓数量超出范围" }
            val mergedAsset = existing.copy(
                count = mergedCount.toInt(),
                unitPrice = cleanedAsset.unitPrice,
                value = mergedCount * cleanedAsset.unitPrice,
                date = System.currentTimeMillis(),
            )
            dao.update(mergedAsset)
        }
    }

    /**
     * Replaces the count and recomputes value at the stored unit price. For example, price 2.5
     * with count 4 gives value 10.0.
     */
    suspend fun updateCount(asset: AssetAllocation, count: Int) {
        require(count > 0) { "持仓数量必须大于零" }
        dao.update(
            asset.copy(
                count = count,
                value = asset.unitPrice * count,
                date = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun deleteAsset(id: String) {
        dao.deleteById(id)
    }

    /**
     * Rewrites every asset whose trading symbol got a usable quote, so holdings that share a
     * symbol are all updated. Assets without a symbol or quote stay unchanged. The full quote map
     * is returned to the caller.
     */
    suspend fun refreshPrices(assets: List<AssetAllocation>): Map<String, QuoteResponse> {
        val quotes = fetchQuotes(assets)
        assets.forEach { asset ->
            val symbol = asset.tradingSymbol ?: return@forEach
            val quote = quotes[symbol] ?: return@forEach
            // The negated test also skips NaN, because NaN > 0.0 is false.
            if (!(quote.lastPrice > 0.0)) return@forEach
            val newPrice = quote.lastPrice
            val updated = asset.copy(
                name = quote.name?.takeIf { it.isNotBlank() } ?: asset.name,
                value = newPrice * asset.count,
                unitPrice = newPrice,
                date = System.currentTimeMillis(),
            )
            dao.update(updated)
        }
        return quotes
    }

    /**
     * Fund assets are skipped. A failed request for one symbol yields no entry rather than failing
     * the whole call. The result holds the changes by asset id, the number that succeeded and the
     * number attempted. For example, three eligible assets with one failure give two entries, 2
     * and 3.
     */
    suspend fun weeklyChanges(assets: List<AssetAllocation>): WeeklyChangesResult = coroutineScope {
        val eligibleAssets = assets.filter { it.assetType != AssetTypes.FUND }
        val tasks = eligibleAssets.mapNotNull { asset ->
            asset.tradingSymbol?.let { symbol -> asset to symbol }
        }
        if (tasks.isEmpty()) {
            return@coroutineScope WeeklyChangesResult(emptyMap(), 0, 0)
        }
        // At most four requests in flight at once
        val semaphore = Semaphore(MAX_QUOTE_REQUESTS)
        val results = tasks.map { (asset, symbol) ->
            async {
                semaphore.withPermit {
                    // runCatching turns network, HTTP and decoding errors from strategyLevels into
                    // null.
                    val weeklyChange = runCatching {
                        strategyLevels(symbol)
                    }.getOrNull()?.let { levels ->
                        PortfolioCalculations.weeklyChangePercent(
                            levels.currentPrice,
                            levels.latestWeeklyClose,
                        )
                    }
                    asset.id to weeklyChange
                }
            }
        }.awaitAll()
        val changes = results.mapNotNull { (id, change) -> change?.let { id to it } }.toMap()
        WeeklyChangesResult(
            changes,
            results.count { it.second != null },
            tasks.size,
        )
    }

    /**
     * Requests each distinct symbol once. Only symbols whose quote arrived with a finite, positive
     * lastPrice appear in the map, and failures are dropped instead of thrown.
     */
    suspend fun fetchQuotes(assets: List<AssetAllocation>): Map<String, QuoteResponse> = coroutineScope {
        // At most four requests in flight at once
        val semaphore = Semaphore(MAX_QUOTE_REQUESTS)
        val symbols = assets.mapNotNull { it.tradingSymbol }.distinct()
        symbols.map { symbol ->
            async {
                semaphore.withPermit {
                    symbol to runCatching { quote(symbol) }.getOrNull()
                        ?.takeIf { !it.lastPrice.isInfinite() && !it.lastPrice.isNaN() && it.lastPrice > 0 }
                }
            }
        }.awaitAll()
            .mapNotNull { (symbol, quote) -> quote?.let { symbol to it } }
            .toMap()
    }

    /**
     * Each of these methods sends a GET to API_BASE plus its path, with the symbol as a query
     * parameter. It throws on an HTTP failure, an empty body, or JSON that does not match the
     * return type.
     */
    suspend fun quote(symbol: String): QuoteResponse = decode(getApi("quote", symbol))
    suspend fun strategyLevels(symbol: String): StrategyLevels = decode(getApi("strategy-levels", symbol))
    suspend fun financials(symbol: String): Financials = decode(getApi("financials", symbol))
    suspend fun ratings(symbol: String): Ratings = decode(getApi("ratings", symbol))
    suspend fun news(symbol: String): List<NewsItem> = decode(getApi("news", symbol))
    suspend fun businessProfile(symbol: String): BusinessProfile = decode(getApi("business-profile", symbol))
    suspend fun investorLetters(query: String?, category: String?): List<InvestorLetter> = decode(
        getApiWithQuery("investor-letters", query = query, category = category, limit = 50),
    )

    suspend fun thirteenF(symbol: String): ThirteenFResponse = decode(
        getApiWithQuery("thirteenf/activities", symbol = symbol),
    )

    /**
     * This uses an absolute URL that already contains its query string, not API_BASE.
     */
    suspend fun exchangeRates(): ExchangeRateResponse = decode(
        getAbsolute(FRANKFURTER_URL),
    )

    /**
     * Returns the cached map if there is one; otherwise it downloads the full list and stores it.
     * A failed download throws before anything is saved.
     */
    suspend fun secTickers(): Map<String, SecTickerEntry> {
        val cache = SecTickerCache.load(context)
        if (cache != null) return cache
        val fresh = decode<Map<String, SecTickerEntry>>(getSec("files/company_tickers.json"))
        SecTickerCache.save(context, fresh)
        return fresh
    }

    suspend fun secSubmissions(cik: String): SecSubmissions {
        // The file name needs a ten-digit CIK, so 1234 becomes 0000001234. Longer input is left
        // unchanged.
        val padded = cik.padStart(10, '0')
        return decode(getSecData("submissions/CIK$padded.json"))
    }

    private suspend fun getApi(path: String, symbol: String) =
        requireBody(api.get("$API_BASE$path", symbol = symbol))

    private suspend fun getApiWithQuery(
        path: String,
        symbol: String? = null,
        query: String? = null,
        category: String? = null,
        limit: Int? = null,
    ) = requireBody(
        api.getWithQuery(
            url = "$API_BASE$path",
            symbol = symbol,
            query = query,
            category = category,
            limit = limit,
        ),
    )

    private suspend fun getAbsolute(url: String) = requireBody(api.get(url))
    private suspend fun getSec(path: String) = requireBody(api.getSec("$SEC_BASE$path"))
    private suspend fun getSecData(path: String) = requireBody(api.getSec("$SEC_DATA_BASE$path"))

    /**
     * Reading the body into a string consumes it, so a body can be decoded only once.
     */
    private inline fun <reified T> decode(body: ResponseBody): T =
        appJson.decodeFromString(body.string())

    /**
     * A non-2xx status and a null body both become IllegalStateException; the first carries the
     * HTTP code.
     */
    private fun <T> requireBody(response: Response<T>): T {
        if (!response.isSuccessful) throw IllegalStateException("请求失败（HTTP ${response.code()}）")
        return response.body() ?: throw IllegalStateException("服务器返回为空")
    }
}
