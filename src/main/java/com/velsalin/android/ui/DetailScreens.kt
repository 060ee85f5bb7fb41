/*
 * Renders the detail screen for one held asset, combining saved and freshly fetched analysis data.
 * StockDetailScreen finds the asset in the view model's list, restores any snapshot from
 * StockDetailCache, then calls load(), which fetches six sections through loadStockDetailResults,
 * merges each success over what is already shown and saves the merged snapshot back. Six nullable
 * section states plus loading, ready and error flags are shared by the loader, the top bar's
 * refresh action and the LazyColumn, which adds one card per section present. The other
 * composables draw those cards; the internal helpers for titles, rows, error cards and number
 * formatting can be used elsewhere in the module.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.data.StockDetailCache
import com.velsalin.android.data.StockDetailSnapshot
import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.BusinessProfile
import com.velsalin.android.model.Financials
import com.velsalin.android.model.NewsItem
import com.velsalin.android.model.Ratings
import com.velsalin.android.model.StrategyLevels
import com.velsalin.android.model.ThirteenFResponse
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Marks good news: a non-negative financial year-over-year change or a confirmed weekly breakout.
 */
private val ColorGreen = Color(0xFF2E7D32)

/**
 * Only the bottom of contentPadding is used; the top inset comes from this screen's own Scaffold.
 * The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockDetailScreen(
    viewModel: PortfolioViewModel,
    assetId: String,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenFinancialReport: (String) -> Unit,
) {
    // asset is looked up again on every recomposition and is null while no listed asset has this
    // id, which also blocks loading.
    val assets by viewModel.assets.collectAsStateWithLifecycle()
    val asset = assets.firstOrNull { it.id == assetId }
    val context = LocalContext.current
    // Every state below is keyed on assetId, so opening a different asset starts from empty
    // sections, not loading, not ready and no error.
    var financials by remember(assetId) { mutableStateOf<Financials?>(null) }
    var ratings by remember(assetId) { mutableStateOf<Ratings?>(null) }
    // The news state object is kept as well as the delegated var so the holder itself can be
    // handed to NewsCardItem.
    val newsState = remember(assetId) { mutableStateOf<List<NewsItem>>(emptyList()) }
    var news by newsState
    var profile by remember(assetId) { mutableStateOf<BusinessProfile?>(null) }
    var strategy by remember(assetId) { mutableStateOf<StrategyLevels?>(null) }
    var thirteenF by remember(assetId) { mutableStateOf<ThirteenFResponse?>(null) }
    var isLoading by remember(assetId) { mutableStateOf(false) }
    var isContentReady by remember(assetId) { mutableStateOf(false) }
    var error by remember(assetId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun load() {
        // The trading symbol is captured when load() is called; with no asset or no symbol nothing
        // is launched and the flags stay as they are.
        val tradingSymbol = asset?.tradingSymbol ?: return
        scope.launch {
            isLoading = true
            // Cached or earlier sections keep the screen ready, so the risk notice stays visible
            // during a refresh; readiness drops only when nothing is shown yet.
            if (!hasContent(financials, ratings, news, profile, strategy, thirteenF)) {
                isContentReady = false
            }
            // Clearing the error first means a successful retry removes the old error card.
            error = null
            val repository = viewModel.repository()
            // The merge below runs only after coroutineScope returns, so all six results are
            // available at once.
            val results = coroutineScope {
                loadStockDetailResults(repository, tradingSymbol)
            }
            // Failed requests keep whatever was shown before (e.g. cached data)
            results.financials.getOrNull()?.let { financials = it }
            // getOrNull gives null for a failed result, so a failure leaves that section unchanged
            // rather than blanking it.
            results.ratings.getOrNull()?.let { ratings = it }
            results.news.getOrNull()?.let { news = it }
            results.profile.getOrNull()?.let { profile = it }
            results.strategy.getOrNull()?.let { strategy = it }
            results.thirteenF.getOrNull()?.let { thirteenF = it }
            // The error is raised only when every section is still empty after the merge; one
            // surviving section is enough to suppress it.
            if (!hasContent(financials, ratings, news, profile, strategy, thirteenF)) {
                error = "暂时无法读取这只资产的分析数据。"
            }
            // Readiness is set even when the load ended with the error, so the risk notice appears
            // below the error card too.
            isContentReady = true
            isLoading = false
            // A snapshot is written only when something exists to save, so an all-failed load
            // never overwrites an earlier cache entry with empties.
            if (hasContent(financials, ratings, news, profile, strategy, thirteenF)) {
                StockDetailCache.save(
                    context = context,
                    symbol = tradingSymbol,
                    snapshot = StockDetailSnapshot(
                        financials = financials,
                        ratings = ratings,
                        news = news,
                        profile = profile,
                        strategy = strategy,
                        thirteenF = thirteenF,
                    ),
                )
            }
        }
    }
    // Keyed on asset?.id, not assetId: when the asset list is still empty the effect runs with
    // null and does nothing, then runs again once the asset appears.
    LaunchedEffect(asset?.id) {
        asset?.tradingSymbol?.let { symbol ->
            StockDetailCache.load(context, symbol)?.let { snapshot ->
                financials = snapshot.financials
                ratings = snapshot.ratings
                news = snapshot.news
                profile = snapshot.profile
                strategy = snapshot.strategy
                thirteenF = snapshot.thirteenF
                // Cached content makes the screen ready at once, before the network load finishes.
                isContentReady = hasContent(financials, ratings, news, profile, strategy, thirteenF)
            }
        }
        // The cached snapshot is applied first so load() starts with it on screen and only
        // replaces sections that fetch successfully.
        load()
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Falls back to a fixed title while the asset is unknown.
                        Text(
                            text = asset?.name ?: "资产详情",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = FontWeight.SemiBold,
                        )
                        asset?.let {
                            // Shows the trading symbol, or the asset code when the symbol is null.
                            Text(
                                text = it.tradingSymbol ?: it.assetCode,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    if (hasContent(financials, ratings, news, profile, strategy, thirteenF)) {
                        // Refresh appears only once some section exists and is disabled during a
                        // load, so a second tap cannot start an overlapping fetch.
                        IconButton(
                            enabled = !isLoading,
                            onClick = { load() },
                        ) {
                            Icon(Icons.Rounded.Refresh, contentDescription = "刷新分析")
                        }
                    }
                },
            )
        },
    ) { paddingValues ->
        if (asset == null) {
            // With no matching asset only the error card is drawn; returning from the Scaffold
            // lambda skips the list.
            ErrorCard("找不到这项本地持仓。", Modifier.padding(paddingValues).padding(16.dp))
            return@Scaffold
        }
        // Top padding keeps content below the app bar; bottom padding clears the caller's bottom
        // inset plus a 16 dp margin.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = paddingValues.calculateTopPadding(),
                end = 16.dp,
                bottom = contentPadding.calculateBottomPadding() + 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The summary comes from the asset list, so it shows even when every analysis section
            // is missing.
            item { AssetSummaryCard(asset) }
            // The progress bar sits between the summary and the sections during each load,
            // including refreshes.
            if (isLoading) item { DetailLoadingIndicator() }
            error?.let { item { ErrorCard(it) } }
            strategy?.let { item { StrategyCard(it) } }
            // The report callback receives the trading symbol, or the asset code when there is none.
            financials?.let { item { FinancialsCard(it) { onOpenFinancialReport(asset.tradingSymbol ?: asset.assetCode) } } }
            ratings?.let { item { RatingsCard(it) } }
            profile?.let { item { BusinessProfileCard(it) } }
            // News is added only for a non-empty list, matching how hasContent counts it.
            if (news.isNotEmpty()) item { with(NewsCardItem(newsState)) { invoke() } }
            thirteenF?.let { item { with(ThirteenFCardItem(it)) { invoke() } } }
            // The notice is the last item and appears only after the screen is ready.
            if (isContentReady) {
                item { InvestorRiskNoticeCard() }
            }
        }
    }
}

/**
 * True when at least one of the six sections is present; news counts only when its list is
 * non-empty. It gates the error, readiness, caching and the refresh button.
 */
private fun hasContent(
    financials: Financials?,
    ratings: Ratings?,
    news: List<NewsItem>,
    profile: BusinessProfile?,
    strategy: StrategyLevels?,
    thirteenF: ThirteenFResponse?,
): Boolean = financials != null ||
    ratings != null ||
    news.isNotEmpty() ||
    profile != null ||
    strategy != null ||
    thirteenF != null

@Composable
private fun AssetSummaryCard(asset: AssetAllocation) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(asset.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("${asset.assetCode} · ${asset.assetTypeDisplayName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            // The count is shown raw; the price and total use formatAmount with the asset's
            // currency symbol in front.
            KeyValueRow("持仓数量", asset.count.toString())
            KeyValueRow("单位价格", "${asset.currencySymbol}${formatAmount(asset.unitPrice)}")
            KeyValueRow("当前总值", "${asset.currencySymbol}${formatAmount(asset.value)}")
        }
    }
}

@Composable
private fun StrategyCard(strategy: StrategyLevels) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            SectionTitle("周线策略与风控", Modifier.padding(0.dp))
            KeyValueRow("当前价格", formatAmount(strategy.currentPrice))
            KeyValueRow("周线支撑", formatAmount(strategy.weeklySupport))
            KeyValueRow("右侧确认价", formatAmount(strategy.confirmationPrice))
            // Keeps only the first ten characters of dataAsOf; a shorter string is shown whole.
            KeyValueRow("数据截至", strategy.dataAsOf.take(10))
            // Both the message and its color follow weeklyBreakoutConfirmed: green when confirmed,
            // muted otherwise.
            Text(
                text = if (strategy.weeklyBreakoutConfirmed) "最近收盘周线已确认突破。" else "当前尚未完成周线突破确认。",
                color = if (strategy.weeklyBreakoutConfirmed) ColorGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

@Composable
private fun FinancialsCard(financials: Financials, onOpenFinancialReport: (() -> Unit)?) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("主要财务指标", Modifier.padding(0.dp).weight(1f))
                if (onOpenFinancialReport != null) {
                    TextButton(onClick = onOpenFinancialReport) {
                        DetailReportButtonLabel()
                    }
                }
            }
            KeyValueRow("当前期间", financials.current.period)
            // The earlier period row appears only when previous data exists.
            financials.previous?.let { KeyValueRow("去年同期", it.period) }
            // At most eight metrics are shown, taken in the map's iteration order.
            financials.current.metrics.entries.take(8).forEach { (name, metric) ->
                val value = metric.value?.let { if (metric.percent) formatPercent(it) else formatAmount(it) } ?: "-"
                // A missing change counts as 0.0 and is shown green; only a negative one, such as
                // -3.5, uses the error color.
                val yoy = metric.yoy ?: 0.0
                KeyValueRow(name, value, color = if (yoy >= 0) ColorGreen else MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun RatingsCard(ratings: Ratings) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            SectionTitle("机构评级", Modifier.padding(0.dp))
            // A missing recommendation shows a placeholder, and the target price row is left out
            // when there is none.
            KeyValueRow("共识评级", ratings.recommendation ?: "暂无")
            ratings.consensusTargetPrice?.let { KeyValueRow("共识目标价", formatAmount(it)) }
            KeyValueRow("买入", ratings.ratingCounts.buy.toString())
            KeyValueRow("持有", ratings.ratingCounts.hold.toString())
            KeyValueRow("卖出", ratings.ratingCounts.sell.toString())
        }
    }
}

@Composable
private fun BusinessProfileCard(profile: BusinessProfile) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            SectionTitle("业务与供应链", Modifier.padding(0.dp))
            // Shows at most four business segments, then at most three customers and three
            // suppliers, each with an optional note after a separator.
            profile.businessMix.take(4).forEach {
                KeyValueRow(it.name, it.percentage?.let(::formatPercent) ?: "占比未披露")
            }
            profile.listedCustomers.take(3).forEach {
                Text("客户：${it.name}${it.note?.let { note -> " · $note" } ?: ""}", style = MaterialTheme.typography.bodySmall)
            }
            profile.listedSuppliers.take(3).forEach {
                Text("供应商：${it.name}${it.note?.let { note -> " · $note" } ?: ""}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun NewsCard(news: List<NewsItem>) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            SectionTitle("最新新闻", Modifier.padding(0.dp))
            news.take(5).forEach {
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(it.title, fontWeight = FontWeight.Medium)
                    Text(it.summary?.ifBlank { null } ?: "暂无摘要", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                    // The source is preferred over the publish time, and the line is empty when
                    // both are null.
                    Text(it.source ?: it.publishedAt ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

@Composable
internal fun ThirteenFCard(response: ThirteenFResponse) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            SectionTitle("13F 机构调仓", Modifier.padding(0.dp))
            KeyValueRow("最新报告期", response.latestReportDate ?: "暂无")
            Text("共 ${response.activities.size} 条可用机构记录", style = MaterialTheme.typography.bodySmall)
            response.activities.take(5).forEach { activity ->
                val change = activity.change
                Text(
                    "${activity.manager?.name ?: "未知机构"}：${change?.type ?: "变化"} ${change?.latestShares ?: "-"} 股",
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun InvestorRiskNoticeCard() {
    // The surface-variant container keeps the notice visually apart from the data cards above.
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        RiskNoticeText()
    }
}

@Composable
private fun RiskNoticeText() {
    Text(
        "以上信息仅供参考，不构成投资建议。投资有风险，决策需谨慎。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(16.dp),
    )
}

@Composable
private fun DetailLoadingIndicator() {
    // Without a progress value this indicator is indeterminate, so it only shows that a load is
    // running.
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

@Composable
private fun DetailReportButtonLabel() {
    Text("查看财报原文")
}

@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun KeyValueRow(label: String, value: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, color = color, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun ErrorCard(message: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Text(message, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.padding(16.dp))
    }
}

/**
 * Formats with two decimals and grouping in the default locale, so 1234567.891 becomes
 * "1,234,567.89" where a comma groups digits.
 */
internal fun formatAmount(value: Double): String = "%,.2f".format(value)

/**
 * The value is not scaled, only given two decimals and a percent sign: 0.5 becomes "0.50%".
 */
internal fun formatPercent(value: Double): String = "%.2f%%".format(value)
