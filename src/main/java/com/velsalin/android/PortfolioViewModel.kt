/*
 * Holds the portfolio screen's state as StateFlows: the asset list from the repository, currency
 * rates seeded from a local cache, the display currency from preferences, refresh flags, a
 * one-shot message, the last refresh time and weekly move warnings. Construction loads the cached
 * rates and refresh time, then starts a silent refresh. A refresh fetches rates, prices and weekly
 * changes, each step on its own, then notifies the widget, stamps the time if anything arrived and
 * picks a message. The edit methods write through the repository, notify the widget and call
 * onComplete on success, or set the message on failure.
 */
package com.velsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velsalin.android.data.AssetDatabase
import com.velsalin.android.data.CurrencyRatesCache
import com.velsalin.android.data.PortfolioPreferences
import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.data.WeeklyChangesResult
import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.CurrencyRates
import com.velsalin.android.model.QuoteResponse
import com.velsalin.android.model.WeeklyMoveWarning
import com.velsalin.android.widget.PortfolioWidgetProvider
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PortfolioViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Moves whose absolute percent is strictly above this become warnings: -12.5 gives 12.5 > 10
     * and warns, while exactly 10.0 does not.
     */
    private val weeklyMoveThresholdPercent = 10.0
    private val repository = PortfolioRepository(
        dao = AssetDatabase.get(application).assetDao(),
        context = application
    )
    private val ratesCache = CurrencyRatesCache(application)
    /**
     * Keeps the upstream alive for 5 seconds after the last collector leaves, so short gaps don't
     * restart it; until the first emission the list is empty.
     */
    val assets: StateFlow<List<AssetAllocation>> = repository.assets
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _rates = MutableStateFlow(CurrencyRates())
    val rates: StateFlow<CurrencyRates> = _rates.asStateFlow()

    private val _currency = MutableStateFlow(PortfolioPreferences.displayCurrency(application))
    val currency: StateFlow<String> = _currency.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _showRefreshProgress = MutableStateFlow(false)
    val showRefreshProgress: StateFlow<Boolean> = _showRefreshProgress.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _lastRefreshedAt = MutableStateFlow<Long?>(null)
    val lastRefreshedAt: StateFlow<Long?> = _lastRefreshedAt.asStateFlow()

    private val _weeklyMoveWarnings = MutableStateFlow<List<WeeklyMoveWarning>>(emptyList())
    val weeklyMoveWarnings: StateFlow<List<WeeklyMoveWarning>> = _weeklyMoveWarnings.asStateFlow()

    init {
        val cachedRates = ratesCache.load()
        _rates.value = cachedRates
        // Prefers the saved portfolio refresh time, else the cache's fetchedAt, but only when it
        // is positive, so a cache with no fetch time leaves this null.
        _lastRefreshedAt.value = PortfolioPreferences.lastPortfolioRefreshedAt(application)
            ?: cachedRates.fetchedAt.takeIf { it > 0L }
        refresh(showMessage = false, showProgress = false)
    }

    fun setCurrency(currency: String) {
        PortfolioPreferences.saveDisplayCurrency(getApplication(), currency)
        // Reads the value back from preferences, so the exposed currency is whatever preferences
        // returns after saving, not the raw argument.
        _currency.value = PortfolioPreferences.displayCurrency(getApplication())
        PortfolioWidgetProvider.notifyDataChanged(getApplication())
    }

    fun clearMessage() {
        _message.value = null
    }

    fun refresh(showMessage: Boolean = true, showProgress: Boolean = true) {
        // compareAndSet checks and sets in one step, so a call made while a refresh runs returns
        // at once; the finally block clears the flag.
        if (!_isRefreshing.compareAndSet(expect = false, update = true)) return
        _showRefreshProgress.value = showProgress
        viewModelScope.launch {
            try {
                // One snapshot of the assets feeds the price step, the weekly step and the warning
                // list alike.
                val currentAssets = repository.getAllAssets()
                var updatedRates: CurrencyRates? = null
                var updatedQuotes = emptyMap<String, QuoteResponse>()
                var refreshedWeeklyChanges: WeeklyChangesResult? = null
                // Each step is wrapped on its own, so one failure doesn't skip the others; only
                // the rate failure is kept, for the message.
                val rateFailure = runCatching {
                    val remoteRates = repository.exchangeRates().toCurrencyRates()
                    updatedRates = remoteRates
                    // Rates are published and cached only after a successful fetch; on failure the
                    // earlier rates stay.
                    _rates.value = remoteRates
                    ratesCache.save(remoteRates)
                }.exceptionOrNull()
                runCatching {
                    updatedQuotes = repository.refreshPrices(currentAssets)
                }
                runCatching {
                    repository.weeklyChanges(currentAssets)
                }.onSuccess { refreshedWeeklyChanges = it }
                refreshedWeeklyChanges?.let { result ->
                    if (result.eligibleCount == 0 || result.successfulCount > 0) {
                        _weeklyMoveWarnings.value = currentAssets.mapNotNull { asset ->
                            val change = result.changes[asset.id] ?: return@mapNotNull null
                            if (abs(change) > weeklyMoveThresholdPercent) {
                                WeeklyMoveWarning(
                                    assetId = asset.id,
                                    assetName = asset.name,
                                    changePercent = change
                                )
                            } else {
                                null
                            }
                        }.sortedByDescending { abs(it.changePercent) }
                    }
                }
                // The widget is notified even when nothing updated, with null rates or an empty
                // quote map.
                PortfolioWidgetProvider.notifyDataChanged(
                    context = getApplication(),
                    rates = updatedRates,
                    quotes = updatedQuotes
                )
                // The timestamp advances only when rates or at least one quote arrived.
                if (updatedRates != null || updatedQuotes.isNotEmpty()) {
                    val refreshedAt = System.currentTimeMillis()
                    _lastRefreshedAt.value = refreshedAt
                    PortfolioPreferences.saveLastPortfolioRefreshedAt(getApplication(), refreshedAt)
                }
                // Three cases: rates failed and no quotes gives the failure text with the
                // exception message; rates failed with quotes gives the second text; rates fine
                // but no quotes for a non-empty list gives the third. With showMessage false, or
                // full success, nothing is set.
                if (showMessage && rateFailure != null && updatedQuotes.isEmpty()) {
                    _message.value = "刷新失败，已保留上次数据：${rateFailure.message ?: "网络请求失败"}"
                } else if (showMessage && rateFailure != null) {
                    _message.value = "行情已更新，但汇率暂不可用"
                } else if (showMessage && updatedQuotes.isEmpty() && currentAssets.isNotEmpty()) {
                    _message.value = "汇率已更新，但暂未获取到最新行情"
                }
            } finally {
                // Runs on error and cancellation too, so a failed refresh never blocks later ones.
                _showRefreshProgress.value = false
                _isRefreshing.value = false
            }
        }
    }

    fun saveAsset(asset: AssetAllocation, onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            // onComplete runs only on success; a failure shows the exception message or a default
            // text.
            runCatching { repository.saveAsset(asset) }
                .onSuccess {
                    PortfolioWidgetProvider.notifyDataChanged(getApplication())
                    onComplete()
                }
                .onFailure { error -> _message.value = "保存失败：${error.message ?: "请输入有效的持仓数据"}" }
        }
    }

    fun updateCount(asset: AssetAllocation, count: Int, onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            runCatching { repository.updateCount(asset, count) }
                .onSuccess {
                    PortfolioWidgetProvider.notifyDataChanged(getApplication())
                    onComplete()
                }
                .onFailure { error -> _message.value = "更新失败：${error.message ?: "请输入有效数量"}" }
        }
    }

    fun deleteAsset(id: String, onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            runCatching { repository.deleteAsset(id) }
                .onSuccess {
                    PortfolioWidgetProvider.notifyDataChanged(getApplication())
                    onComplete()
                }
                .onFailure { error -> _message.value = "删除失败：${error.message ?: "本地数据库不可用"}" }
        }
    }

    suspend fun lookupQuote(code: String?, assetType: String?): QuoteResponse? {
        // Null code or type become empty strings; if normalization yields null, no lookup is made.
        val normalizedCode = AssetAllocation.normalizeAssetCode(code.orEmpty(), assetType.orEmpty()) ?: return null
        // Any exception from the lookup is turned into null.
        return runCatching { repository.quote(normalizedCode) }.getOrNull()
    }

    fun repository(): PortfolioRepository = repository
}
