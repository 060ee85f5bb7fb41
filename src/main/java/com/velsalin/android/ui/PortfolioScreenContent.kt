package com.velsalin.android.ui

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.CurrencyRates
import com.velsalin.android.model.PortfolioCalculations
import com.velsalin.android.model.PortfolioRiskSummary
import com.velsalin.android.model.WeeklyMoveWarning

private class PortfolioScreenContent(
    private val contentPadding: PaddingValues,
    private val showRefreshProgress: androidx.compose.runtime.State<Boolean>,
    private val message: androidx.compose.runtime.State<String?>,
    private val displayedTotal: Double?,
    private val currency: androidx.compose.runtime.State<String>,
    private val risk: com.velsalin.android.model.PortfolioRiskSummary,
    private val assets: androidx.compose.runtime.State<List<com.velsalin.android.model.AssetAllocation>>,
    private val sortedAssets: List<com.velsalin.android.model.AssetAllocation>,
    private val rates: androidx.compose.runtime.State<com.velsalin.android.model.CurrencyRates>,
    private val onOpenAsset: (String) -> Unit,
    private val weeklyMoveWarnings: androidx.compose.runtime.State<List<com.velsalin.android.model.WeeklyMoveWarning>>,
    private val editingAsset: MutableState<com.velsalin.android.model.AssetAllocation?>,
    private val deletingAsset: MutableState<com.velsalin.android.model.AssetAllocation?>,
    private val showAdd: MutableState<Boolean>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(innerPadding: PaddingValues, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller has not already said whether innerPadding changed, ask the composer and
        // record the answer as 4 (changed) or 2 (same).
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(innerPadding)) 4 else 2)
        }
        // Skip the whole body only if innerPadding is known unchanged and the composer allows
        // skipping. The class fields are not checked at this point.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1901388222, dirty, -1, "com.velsalin.android.ui.PortfolioScreen.<anonymous> (PortfolioScreen.kt:123)")
        }
        val modifier = Modifier.fillMaxSize()
        // Top padding comes from the inner padding. Bottom padding comes from the outer
        // contentPadding field plus 16dp, so 24dp from outside gives 40dp at the bottom of the
        // list.
        val top = innerPadding.calculateTopPadding()
        val bottom = contentPadding.calculateBottomPadding() + 16.dp
        // This local shadows the contentPadding field. The line above still reads the field, but
        // code below this line sees only the local.
        val contentPadding = PaddingValues(16.dp, top, 16.dp, bottom)
        val verticalArrangement = Arrangement.spacedBy(12.dp)
        composer.startReplaceGroup(-288218023)
        // The list-building lambda is cached and rebuilt only when one of these inputs changes.
        // editingAsset, deletingAsset and showAdd are not checked because the list code only
        // writes to them and never reads them.
        val contentChanged = composer.changed(showRefreshProgress) or
            composer.changed(message) or
            composer.changed(displayedTotal) or
            composer.changed(currency) or
            composer.changed(risk) or
            composer.changed(assets) or
            composer.changedInstance(sortedAssets) or
            composer.changed(rates) or
            composer.changed(onOpenAsset) or
            composer.changed(weeklyMoveWarnings)
        var content = composer.rememberedValue()
        // Empty means nothing was stored yet, which happens on first composition.
        if (contentChanged || content === Composer.Companion.Empty) {
            val newContent: LazyListScope.() -> Unit = {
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
            content = newContent
            composer.updateRememberedValue(content)
        }
        composer.endReplaceGroup()
        LazyColumn(modifier, null as LazyListState?, contentPadding, false, verticalArrangement, null as Alignment.Horizontal?, null as FlingBehavior?, false, content as LazyListScope.() -> Unit, composer, 24582, 234)
        if (isTraceInProgress()) {
            traceEventEnd()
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
        lazyContent: LazyListScope,
    ) {
        // Row order is: refresh indicator, message banner, summary, then either the empty card or
        // the asset section.
        if (showRefreshProgress.value) {
            lazyContent.item(contentType = null, content = `ComposableSingletons$PortfolioScreenKt`.`lambda-4`)
        }
        message.value?.let { warning ->
            lazyContent.item(contentType = null, content = composableLambdaInstance(895916622, true) { _: LazyItemScope, composer: Composer, changed: Int ->
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return@composableLambdaInstance
                }
                PortfolioWarningBanner(warning, composer, 0)
            } as Function3<LazyItemScope, Composer, Int, Unit>)
        }
        // The summary row is always present, even when there are no assets.
        lazyContent.item(contentType = null, content = composableLambdaInstance(1520400686, true) { _: LazyItemScope, composer: Composer, changed: Int ->
            if ((changed and 17) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            PortfolioSummaryHeader(displayedTotal, risk.totalExposureEur, currency.value, composer, 0)
        } as Function3<LazyItemScope, Composer, Int, Unit>)
        // Whether the list is empty is decided from assets, but the rows below come from
        // sortedAssets.
        if (assets.value.isEmpty()) {
            lazyContent.item(contentType = null, content = composableLambdaInstance(-1136921869, true) { _: LazyItemScope, composer: Composer, changed: Int ->
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return@composableLambdaInstance
                }
                if (isTraceInProgress()) {
                    traceEventStart(-1136921869, changed, -1, "com.velsalin.android.ui.PortfolioScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PortfolioScreen.kt:166)")
                }
                composer.startReplaceGroup(1185047927)
                // Stored once with no key, because the callback only sets showAdd to true and
                // captures nothing else.
                var onAdd = composer.rememberedValue()
                if (onAdd === Composer.Companion.Empty) {
                    val newOnAdd: () -> Unit = { showAdd.value = true }
                    onAdd = newOnAdd
                    composer.updateRememberedValue(onAdd)
                }
                composer.endReplaceGroup()
                EmptyPortfolioCard(onAdd as () -> Unit, composer, 6)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } as Function3<LazyItemScope, Composer, Int, Unit>)
        } else {
            lazyContent.item(contentType = null, content = composableLambdaInstance(858905884, true) { _: LazyItemScope, composer: Composer, changed: Int ->
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return@composableLambdaInstance
                }
                PortfolioAssetListHeader(sortedAssets, rates.value, currency.value, composer, 0)
            } as Function3<LazyItemScope, Composer, Int, Unit>)
            lazyContent.item(contentType = null, content = `ComposableSingletons$PortfolioScreenKt`.`lambda-5`)
            // Rows are keyed by asset id so their state follows the asset when the sort order
            // changes. Lazy lists require these ids to be unique.
            lazyContent.items(
                count = sortedAssets.size,
                key = { index -> sortedAssets[index].id },
                contentType = { index -> null },
                itemContent = composableLambdaInstance(-632812321, true) { scope: LazyItemScope, index: Int, composer: Composer, changed: Int ->
                    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
                    var dirty = changed
                    // Same change check as above, done for both the item scope (bits 4/2) and the
                    // index (bits 32/16).
                    if ((changed and 6) == 0) {
                        dirty = (if (composer.changed(scope)) 4 else 2) or changed
                    }
                    if ((changed and 48) == 0) {
                        dirty = dirty or (if (composer.changed(index)) 32 else 16)
                    }
                    // The row is skipped only when both scope and index are unchanged and skipping
                    // is allowed.
                    if ((dirty and 147) == 146 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return@composableLambdaInstance
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
                    }
                    // index is always within 0 until sortedAssets.size because count is
                    // sortedAssets.size.
                    val allocation = sortedAssets[index]
                    composer.startReplaceGroup(-1918998737)
                    // The value is recomputed on every run of the row, using the current rates and
                    // display currency.
                    val currentValue = PortfolioCalculations.currentValue(
                        allocation,
                        rates.value,
                        currency.value,
                    )
                    composer.startReplaceGroup(1185029822)
                    // The open callback captures both onOpenAsset and the allocation, so a change
                    // in either rebuilds it.
                    val openChanged = composer.changed(onOpenAsset) or composer.changed(allocation)
                    var onOpen = composer.rememberedValue()
                    if (openChanged || onOpen === Composer.Companion.Empty) {
                        val newOnOpen: () -> Unit = { onOpenAsset(allocation.id) }
                        onOpen = newOnOpen
                        composer.updateRememberedValue(onOpen)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1185031741)
                    // The edit and delete callbacks capture only the allocation and a fixed state
                    // holder, so they are rebuilt only when the allocation changes.
                    val editChanged = composer.changed(allocation)
                    var onEdit = composer.rememberedValue()
                    if (editChanged || onEdit === Composer.Companion.Empty) {
                        val newOnEdit: () -> Unit = { editingAsset.value = allocation }
                        onEdit = newOnEdit
                        composer.updateRememberedValue(onEdit)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1185033694)
                    val deleteChanged = composer.changed(allocation)
                    var onDelete = composer.rememberedValue()
                    if (deleteChanged || onDelete === Composer.Companion.Empty) {
                        val newOnDelete: () -> Unit = { deletingAsset.value = allocation }
                        onDelete = newOnDelete
                        composer.updateRememberedValue(onDelete)
                    }
                    composer.endReplaceGroup()
                    AssetRow(
                        allocation,
                        currentValue,
                        displayedTotal,
                        onOpen as () -> Unit,
                        onEdit as () -> Unit,
                        onDelete as () -> Unit,
                        composer,
                        0,
                    )
                    composer.endReplaceGroup()
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } as Function4<LazyItemScope, Int, Composer, Int, Unit>,
            )
            // The risk card is shown only when there is at least one asset.
            lazyContent.item(contentType = null, content = composableLambdaInstance(347217636, true) { _: LazyItemScope, composer: Composer, changed: Int ->
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return@composableLambdaInstance
                }
                if (isTraceInProgress()) {
                    traceEventStart(347217636, changed, -1, "com.velsalin.android.ui.PortfolioScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PortfolioScreen.kt:158)")
                }
                // Only warnings for assets that are still in the portfolio.
                val warnings = weeklyMoveWarnings.value.filter { warning ->
                    assets.value.any { it.id == warning.assetId }
                }
                // The filter checks every warning against every asset, so it costs warnings ×
                // assets comparisons on each run of this item.
                RiskCard(risk, warnings, composer, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } as Function3<LazyItemScope, Composer, Int, Unit>)
        }
    }
}
