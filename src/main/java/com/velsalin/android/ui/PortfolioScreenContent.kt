/*
 * Renders the portfolio screen as one scrolling Compose list. PortfolioScreenContent holds the
 * screen's state holders, precomputed values and callbacks, and calling it with the scaffold's
 * inner padding builds a LazyColumn whose items are added by lazyContent. The private composables
 * below draw the summary, the allocation bar, each asset row and the risk card from plain values
 * handed to them. User actions change no data here: editing, deleting and adding only write to the
 * MutableState holders editingAsset, deletingAsset and showAdd, and tapping a row passes the asset
 * id to onOpenAsset, leaving the response to whoever observes those.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.Currencies
import com.velsalin.android.model.CurrencyRates
import com.velsalin.android.model.PortfolioCalculations
import com.velsalin.android.model.PortfolioRiskSummary
import com.velsalin.android.model.WeeklyMoveWarning

/**
 * Mixes State holders, read inside the list so their current values are used, with plain values
 * (displayedTotal, risk, sortedAssets) that are fixed for the lifetime of this instance.
 */
internal class PortfolioScreenContent(
    private val contentPadding: PaddingValues,
    private val showRefreshProgress: State<Boolean>,
    private val message: State<String?>,
    private val displayedTotal: Double?,
    private val currency: State<String>,
    private val risk: PortfolioRiskSummary,
    private val assets: State<List<AssetAllocation>>,
    private val sortedAssets: List<AssetAllocation>,
    private val rates: State<CurrencyRates>,
    private val onOpenAsset: (String) -> Unit,
    private val weeklyMoveWarnings: State<List<WeeklyMoveWarning>>,
    private val editingAsset: MutableState<AssetAllocation?>,
    private val deletingAsset: MutableState<AssetAllocation?>,
    private val showAdd: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Top padding comes from the innerPadding argument and bottom padding from the
        // constructor's contentPadding plus 16dp, so both must be supplied for the list to clear
        // the bars around it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = innerPadding.calculateTopPadding(),
                end = 16.dp,
                bottom = contentPadding.calculateBottomPadding() + 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Passes every field through explicitly along with this LazyListScope; lazyContent's
            // parameters shadow the fields of the same names.
            lazyContent(
                sortedAssets,
                showRefreshProgress,
                message,
                displayedTotal,
                risk,
                currency,
                assets,
                rates,
                onOpenAsset,
                editingAsset,
                deletingAsset,
                weeklyMoveWarnings,
                showAdd,
                this,
            )
        }
    }

    // Fills the list: optional refresh and message rows, the summary, then either the assets or the empty state.
    private fun lazyContent(
        sortedAssets: List<AssetAllocation>,
        showRefreshProgress: State<Boolean>,
        message: State<String?>,
        displayedTotal: Double?,
        risk: PortfolioRiskSummary,
        currency: State<String>,
        assets: State<List<AssetAllocation>>,
        rates: State<CurrencyRates>,
        onOpenAsset: (String) -> Unit,
        editingAsset: MutableState<AssetAllocation?>,
        deletingAsset: MutableState<AssetAllocation?>,
        weeklyMoveWarnings: State<List<WeeklyMoveWarning>>,
        showAdd: MutableState<Boolean>,
        listScope: LazyListScope,
    ) {
        // Item order matters for what the user sees: progress bar, then banner, then summary,
        // always above the assets or the empty card.
        if (showRefreshProgress.value) {
            listScope.item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        }
        // A null message adds no banner item at all.
        message.value?.let { warning ->
            listScope.item { PortfolioWarningBanner(warning) }
        }
        // risk.totalValue is the amount the header labels as yuan, shown under the headline total
        // when another currency is selected.
        listScope.item { PortfolioSummaryHeader(displayedTotal, risk.totalValue, currency.value) }
        // Emptiness is judged from assets, while the rows, allocation bar and legend are built
        // from sortedAssets.
        if (assets.value.isEmpty()) {
            listScope.item { EmptyPortfolioCard(onAdd = { showAdd.value = true }) }
        } else {
            listScope.item { PortfolioAssetListHeader(sortedAssets, rates.value, currency.value) }
            listScope.item { SectionTitle("持仓明细") }
            // Items are keyed by asset id, so ids must be unique within sortedAssets; LazyColumn
            // rejects duplicate keys.
            listScope.items(sortedAssets, key = { it.id }) { allocation ->
                val currentValue = PortfolioCalculations.currentValue(
                    allocation,
                    rates.value,
                    currency.value,
                )
                // currentValue is in the selected currency and may be null, which AssetRow shows
                // as "--".
                AssetRow(
                    allocation,
                    currentValue,
                    displayedTotal,
                    onOpen = { onOpenAsset(allocation.id) },
                    onEdit = { editingAsset.value = allocation },
                    onDelete = { deletingAsset.value = allocation },
                )
            }
            listScope.item {
                // Only warnings for assets that are still in the portfolio.
                val warnings = weeklyMoveWarnings.value.filter { warning ->
                    assets.value.any { it.id == warning.assetId }
                }
                // Receives only the filtered warnings, so a warning for a deleted asset is not
                // shown even while it remains in weeklyMoveWarnings.
                RiskCard(risk, warnings)
            }
        }
    }
}

/**
 * Colors are picked by list index modulo the list size, so the seventh asset (index 6) reuses the
 * first color and index 7 reuses the second.
 */
private val segmentColors = listOf(
    Color(0xFF1565C0),
    Color(0xFF2E7D32),
    Color(0xFFEF6C00),
    Color(0xFF6A1B9A),
    Color(0xFF00838F),
    Color(0xFFC62828),
)

@Composable
private fun PortfolioWarningBanner(text: String) {
    Card(Modifier.fillMaxWidth()) {
        Text(text, color = ColorWarning, modifier = Modifier.padding(16.dp))
    }
}

/**
 * A null displayedTotal shows a "rate unavailable" text instead of an amount; the yuan line
 * appears only when the selected currency is not Currencies.CNY.
 */
@Composable
private fun PortfolioSummaryHeader(displayedTotal: Double?, totalValueCny: Double, currency: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("组合总值", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text = displayedTotal?.let { "${Currencies.symbol(currency)}${formatAmount(it)}" } ?: "汇率暂不可用",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            if (currency != Currencies.CNY) {
                Text("折合人民币 ¥${formatAmount(totalValueCny)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The button only calls onAdd, which here sets showAdd to true.
 */
@Composable
private fun EmptyPortfolioCard(onAdd: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("还没有持仓", fontWeight = FontWeight.SemiBold)
            Text("添加股票或基金，查看组合总值和风险提示。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = onAdd) { Text("添加第一笔持仓") }
        }
    }
}

/**
 * Builds one segment per asset in sortedAssets order, valued in the selected currency; assets with
 * a null value are left out of the bar and show "--" in the legend.
 */
@Composable
private fun PortfolioAssetListHeader(assets: List<AssetAllocation>, rates: CurrencyRates, currency: String) {
    val segments = assets.mapIndexed { index, asset ->
        AllocationSegment(
            asset = asset,
            value = PortfolioCalculations.currentValue(asset, rates, currency),
            color = segmentColors[index % segmentColors.size],
        )
    }
    // Null values count as zero, so legend percentages share only among valued assets: values 300,
    // 100 and null give a 3:1 bar and legends 75%, 25% and "--".
    val total = segments.sumOf { it.value ?: 0.0 }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("资产配置")
            Row(Modifier.fillMaxWidth().height(12.dp)) {
                segments.forEach { segment ->
                    val value = segment.value ?: return@forEach
                    // Each box's width is its weight, its value, over the sum of all weights in
                    // the row, which is why raw currency values can serve as weights.
                    Box(Modifier.weight(value.toFloat()).fillMaxHeight().background(segment.color))
                }
            }
            segments.forEach { segment ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).background(segment.color, CircleShape))
                    Text(
                        text = "${segment.asset.name} ${segment.value?.let { formatPercent(it / total * 100.0) } ?: "--"}",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * The whole card opens the asset, while the two icon buttons edit and delete. Its percentage is
 * taken against displayedTotal, unlike the allocation legend, which divides by the sum of valued
 * assets.
 */
@Composable
private fun AssetRow(
    asset: AssetAllocation,
    currentValue: Double?,
    displayedTotal: Double?,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(asset.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${asset.assetCode} · ${asset.assetTypeDisplayName}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Count and unit price are shown in the asset's own currency symbol, while the
                // right-hand value is in the selected currency.
                Text("${asset.count} × ${asset.currencySymbol}${formatAmount(asset.unitPrice)}")
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(currentValue?.let(::formatAmount) ?: "--", fontWeight = FontWeight.SemiBold)
                // Shown only when both amounts exist and the total is positive, which avoids
                // dividing by zero; 250 of 1000 passes 25.0 to formatPercent.
                if (currentValue != null && displayedTotal != null && displayedTotal > 0.0) {
                    Text(formatPercent(currentValue / displayedTotal * 100.0), style = MaterialTheme.typography.labelSmall)
                }
            }
            IconButton(onClick = onEdit) { Icon(Icons.Rounded.Edit, contentDescription = "修改数量") }
            IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, contentDescription = "删除") }
        }
    }
}

@Composable
private fun RiskCard(risk: PortfolioRiskSummary, warnings: List<WeeklyMoveWarning>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            SectionTitle(risk.concentrationLevel.title)
            // The largest-holding row appears only when a largest asset name is present.
            risk.largestAssetName?.let {
                KeyValueRow("最大持仓", "$it ${formatPercent(risk.largestWeightPercent)}")
            }
            KeyValueRow("超过一天未更新", "${risk.staleAssetCount} 项")
            KeyValueRow("无法估值", "${risk.incompleteAssetCount} 项")
            warnings.forEach { warning ->
                val sign = if (warning.changePercent > 0) "+" else ""
                Text("${warning.assetName} 本周 $sign${formatPercent(warning.changePercent)}", color = ColorWarning)
            }
        }
    }
}
