/*
 * Drives a home-screen portfolio widget. Periodic alarms, boot, enable and data-change broadcasts
 * all arrive through onReceive or onUpdate. Each event either redraws from the snapshot cached by
 * WidgetSnapshotStore and enqueues a network WorkManager job, or rebuilds the snapshot from the
 * asset database on a background coroutine. buildViews turns a snapshot into RemoteViews: it picks
 * a WidgetStyle from the widget's reported size, keeps only as many assets as fit, and enlarges
 * item text on large layouts. The companion object lets other code save rates, broadcast a data
 * change, or push a finished snapshot to every widget instance.
 */
package com.velsalin.android.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.velsalin.android.MainActivity
import com.velsalin.android.R
import com.velsalin.android.data.AssetDatabase
import com.velsalin.android.data.PortfolioPreferences
import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.data.appJson
import com.velsalin.android.model.Currencies
import com.velsalin.android.model.CurrencyRates
import com.velsalin.android.model.PortfolioWidgetItem
import com.velsalin.android.model.PortfolioWidgetSnapshot
import com.velsalin.android.model.PortfolioWidgetSnapshotBuilder
import com.velsalin.android.model.QuoteResponse
import com.velsalin.android.model.changePercent

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

class PortfolioWidgetProvider : AppWidgetProvider() {
    /**
     * Re-arms the repeating alarm before redrawing. scheduleRefresh always builds an equal
     * PendingIntent, so AlarmManager replaces the existing alarm instead of adding a second one.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        scheduleRefresh(context)
        refreshWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redraws only the resized widget, from the cached snapshot. With nothing cached it
        // returns without drawing and without enqueuing a fetch.
        val snapshot = WidgetSnapshotStore(context).loadSnapshot() ?: return
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId, snapshot))
    }

    /**
     * Every branch that draws uses all of this provider's widget ids from the manager, not ids
     * carried in the intent, so all instances are updated together.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, PortfolioWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(component)
        when (intent.action) {
            ACTION_REFRESH -> {
                scheduleRefresh(context)
                refreshWidgets(context, appWidgetManager, appWidgetIds)
            }
            // Quotes travel as JSON in an extra. A missing extra, or one that fails to decode,
            // becomes an empty map, so change percents then come only from the previous snapshot
            // or the builder.
            ACTION_DATA_CHANGED -> updateLocalWidgets(
                context = context,
                appWidgetManager = appWidgetManager,
                appWidgetIds = appWidgetIds,
                quotes = intent.getStringExtra(EXTRA_QUOTES_JSON)
                    ?.let { encoded -> runCatching { appJson.decodeFromString<Map<String, QuoteResponse>>(encoded) }.getOrNull() }
                    .orEmpty()
            )
            // Alarms do not survive a reboot, so the alarm is re-armed here. It is re-armed only
            // when at least one widget is placed.
            Intent.ACTION_BOOT_COMPLETED -> {
                if (appWidgetIds.isNotEmpty()) {
                    scheduleRefresh(context)
                    refreshWidgets(context, appWidgetManager, appWidgetIds)
                }
            }
            else -> super.onReceive(context, intent)
        }
    }

    /**
     * Arms the alarm and queues a fetch but draws nothing itself. Drawing waits for the next
     * update or data-change broadcast.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleRefresh(context)
        enqueueRefresh(context)
    }

    /**
     * Cancels with an equal PendingIntent so the alarm is matched, and cancels the unique work by
     * its name, so neither keeps triggering refreshes once no widget is left.
     */
    override fun onDisabled(context: Context) {
        cancelRefresh(context)
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        super.onDisabled(context)
    }

    /**
     * Draws the cached snapshot at once if one exists. The fetch is enqueued in either case,
     * including when nothing is cached.
     */
    private fun refreshWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (appWidgetIds.isEmpty()) return
        WidgetSnapshotStore(context).loadSnapshot()?.let { snapshot ->
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId, snapshot))
            }
        }
        enqueueRefresh(context)
    }

    private fun updateLocalWidgets(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        quotes: Map<String, QuoteResponse> = emptyMap()
    ) {
        if (appWidgetIds.isEmpty()) return
        // goAsync keeps the broadcast alive after onReceive returns while the coroutine reads the
        // database. The finally block always calls finish, even when building or saving throws.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // The application context is used because the coroutine outlives the receiver
                // call.
                val appContext = context.applicationContext
                val dao = AssetDatabase.get(appContext).assetDao()
                val snapshotStore = WidgetSnapshotStore(appContext)
                // The previous snapshot is read before the new one is saved, because its change
                // percents are merged into the new items.
                val previousSnapshot = snapshotStore.loadSnapshot()
                val displayCurrency = PortfolioPreferences.displayCurrency(appContext)
                val nextSnapshot = preservePreviousChangePercents(
                    PortfolioWidgetSnapshotBuilder.build(
                        dao.getAll(),
                        snapshotStore.loadRates(),
                        quotes,
                        displayCurrency
                    ),
                    previousSnapshot,
                    quotes
                )
                // Saved before drawing, so a later resize or refresh redraws this same snapshot.
                snapshotStore.saveSnapshot(nextSnapshot)
                withContext(Dispatchers.Main) {
                    appWidgetIds.forEach { appWidgetId ->
                        appWidgetManager.updateAppWidget(
                            appWidgetId,
                            buildViews(appContext, appWidgetId, nextSnapshot)
                        )
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * Fetches fresh rates and caches them. Any exception, from the network or from saveRates,
     * falls back to the last cached rates.
     */
    internal suspend fun fetchRates(repository: PortfolioRepository, snapshotStore: WidgetSnapshotStore): CurrencyRates {
        return runCatching {
            repository.exchangeRates().toCurrencyRates().also { snapshotStore.saveRates(it) }
        }.getOrElse { snapshotStore.loadRates() }
    }

    /**
     * Builds the full widget tree for one widget id: a click target, the total line, the status
     * line, then rows of asset items. The layout is sized from that widget's launcher options.
     */
    internal fun buildViews(
        context: Context,
        appWidgetId: Int,
        snapshot: PortfolioWidgetSnapshot
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_portfolio)
        // Using appWidgetId as the request code gives each widget its own PendingIntent, so
        // FLAG_UPDATE_CURRENT for one widget does not rewrite another's.
        val launchIntent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context,
                appWidgetId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        views.setTextViewText(R.id.widget_total_label, "总资产 · ${snapshot.assetCount} 项")
        // A null total shows a fixed fallback message instead of an amount.
        val totalText = snapshot.totalValue?.let { value ->
            "${Currencies.symbol(snapshot.totalCurrency)}${formatAmount(value)}"
        } ?: "汇率不可用"
        views.setTextViewText(R.id.widget_total_value, totalText)
        views.setTextViewText(
            R.id.widget_status,
            when {
                snapshot.items.isEmpty() -> "暂无持仓，点击打开 App"
                snapshot.totalIsPartial -> "部分汇率不可用 · ${formatTime(snapshot.updatedAt)}"
                else -> "更新 ${formatTime(snapshot.updatedAt)}"
            }
        )

        // Width and height are the larger of the min and max options. Missing keys default to 110
        // and 0, which gives 110 dp. Example: min width 180 and max width 250 produce 250.
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val widthDp = maxOf(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        )
        val heightDp = maxOf(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        )
        val baseStyle = widgetStyle(widthDp, heightDp)
        // Clears the container first, so rows added by an earlier update are not kept next to the
        // new ones.
        views.removeAllViews(R.id.widget_asset_container)
        val statusHeight = if (baseStyle.showStatus) STATUS_HEIGHT else 0
        // Example: large single-column style at height 300 gives 300−40−5−16=239 dp. Divided by
        // row height 72, that is 3 rows. The coercion below keeps at least one row even when the
        // height is too small.
        val availableHeight = heightDp - HEADER_HEIGHT - CONTENT_TOP_MARGIN - statusHeight
        val rowCount = (availableHeight / baseStyle.rowHeight).coerceAtLeast(1)
        // Example: two columns at 320×250 dp use row height 68. 250−61=189 dp fits 2 rows, so at
        // most 4 items are shown. This count ignores ROW_MARGIN, which styleForItems does
        // subtract.
        val visibleItems = snapshot.items.take(rowCount * baseStyle.columns)
        // The style is recomputed from the number of items actually shown, so fewer items leave
        // more height per row for larger text.
        val style = styleForItems(baseStyle, widthDp, heightDp, visibleItems.size)
        views.setTextViewTextSize(R.id.widget_total_label, TypedValue.COMPLEX_UNIT_SP, style.totalLabelSize)
        views.setTextViewTextSize(
            R.id.widget_total_value,
            TypedValue.COMPLEX_UNIT_SP,
            fitTextSize(context, totalText, widthDp, style.totalValueSize)
        )
        views.setTextViewTextSize(R.id.widget_status, TypedValue.COMPLEX_UNIT_SP, style.statusSize)
        views.setViewVisibility(R.id.widget_status, if (style.showStatus) View.VISIBLE else View.GONE)

        // Each row is inflated from rowLayout with one or two slots. When the last row of a
        // two-column layout has a single item, its second slot is cleared and left empty.
        visibleItems.chunked(style.columns).forEach { rowItems ->
            val row = RemoteViews(context.packageName, style.rowLayout)
            val itemSlots = if (style.columns == 1) {
                intArrayOf(R.id.widget_asset_slot_one)
            } else {
                intArrayOf(R.id.widget_asset_slot_one, R.id.widget_asset_slot_two)
            }
            itemSlots.forEachIndexed { index, slotId ->
                row.removeAllViews(slotId)
                rowItems.getOrNull(index)?.let { item ->
                    val itemView = RemoteViews(context.packageName, style.itemLayout)
                    configureItem(itemView, item, style)
                    row.addView(slotId, itemView)
                }
            }
            views.addView(R.id.widget_asset_container, row)
        }
        return views
    }

    private fun configureItem(views: RemoteViews, item: PortfolioWidgetItem, style: WidgetStyle) {
        // A blank name falls back to the symbol.
        views.setTextViewText(R.id.widget_asset_name, item.name.ifBlank { item.symbol })
        views.setTextViewText(
            R.id.widget_asset_symbol,
            item.symbol.removeSuffix(".US").removeSuffix(".HK")
        )
        views.setTextViewText(
            R.id.widget_asset_price,
            "${Currencies.symbol(item.currency)}${formatAmount(item.price)}"
        )
        // A null change shows "--", and changeColor gives it the neutral color.
        views.setTextViewText(R.id.widget_asset_change, item.changePercent?.let(::formatChange) ?: "--")
        views.setTextColor(R.id.widget_asset_change, changeColor(item.changePercent))
        views.setTextViewText(R.id.widget_asset_count, item.count.toString())
        views.setTextViewText(
            R.id.widget_asset_value,
            "${Currencies.symbol(item.currency)}${formatAmount(item.value)}"
        )
        views.setViewVisibility(R.id.widget_asset_symbol, if (style.showSymbol) View.VISIBLE else View.GONE)
        views.setTextViewTextSize(R.id.widget_asset_name, TypedValue.COMPLEX_UNIT_SP, style.nameSize)
        views.setTextViewTextSize(R.id.widget_asset_symbol, TypedValue.COMPLEX_UNIT_SP, style.symbolSize)
        views.setTextViewTextSize(R.id.widget_asset_price, TypedValue.COMPLEX_UNIT_SP, style.priceSize)
        views.setTextViewTextSize(R.id.widget_asset_change, TypedValue.COMPLEX_UNIT_SP, style.changeSize)
        views.setTextViewTextSize(
            R.id.widget_asset_count,
            TypedValue.COMPLEX_UNIT_SP,
            countTextSize(item.count, style.detailSize)
        )
        views.setTextViewTextSize(R.id.widget_asset_value, TypedValue.COMPLEX_UNIT_SP, style.valueSize)
    }

    /**
     * Text sizes are in sp and rowHeight is in dp. Every style built in this class keeps the
     * default itemLayout.
     */
    private data class WidgetStyle(
        val columns: Int,
        val rowLayout: Int,
        val nameSize: Float,
        val symbolSize: Float,
        val priceSize: Float,
        val changeSize: Float,
        val detailSize: Float,
        val valueSize: Float,
        val totalLabelSize: Float,
        val totalValueSize: Float,
        val statusSize: Float,
        val rowHeight: Int,
        val showSymbol: Boolean,
        val showStatus: Boolean,
        val itemLayout: Int = R.layout.widget_asset_item
    )

    private fun widgetStyle(widthDp: Int, heightDp: Int): WidgetStyle {
        /**
         * Two columns need both width ≥220 and height ≥140 dp. Example: 250×130 stays
         * single-column because the height is below 140. Since 130 is not below 125, it gets the
         * middle single-column style with 62 dp rows.
         */
        val columns = if (widthDp >= TWO_COLUMN_MIN_WIDTH && heightDp >= TWO_COLUMN_MIN_HEIGHT) 2 else 1
        return when (columns) {
            1 -> when {
                heightDp < COMPACT_HEIGHT -> WidgetStyle(
                    columns = 1,
                    rowLayout = R.layout.widget_asset_row_single,
                    nameSize = 10f,
                    symbolSize = 7f,
                    priceSize = 12f,
                    changeSize = 8f,
                    detailSize = 8f,
                    valueSize = 8f,
                    totalLabelSize = 10f,
                    totalValueSize = 18f,
                    statusSize = 8f,
                    rowHeight = COMPACT_SINGLE_COLUMN_ROW_HEIGHT,
                    showSymbol = false,
                    showStatus = false
                )
                heightDp < LARGE_HEIGHT -> WidgetStyle(
                    columns = 1,
                    rowLayout = R.layout.widget_asset_row_single,
                    nameSize = 11f,
                    symbolSize = 8f,
                    priceSize = 14f,
                    changeSize = 9f,
                    detailSize = 9f,
                    valueSize = 9f,
                    totalLabelSize = 11f,
                    totalValueSize = 21f,
                    statusSize = 9f,
                    rowHeight = SINGLE_COLUMN_ROW_HEIGHT,
                    showSymbol = true,
                    showStatus = true
                )
                else -> WidgetStyle(
                    columns = 1,
                    rowLayout = R.layout.widget_asset_row_single,
                    nameSize = 13f,
                    symbolSize = 9f,
                    priceSize = 16f,
                    changeSize = 10f,
                    detailSize = 10f,
                    valueSize = 10f,
                    totalLabelSize = 12f,
                    totalValueSize = 26f,
                    statusSize = 10f,
                    rowHeight = LARGE_SINGLE_COLUMN_ROW_HEIGHT,
                    showSymbol = true,
                    showStatus = true
                )
            }
            2 -> when {
                // Width ≥300 picks the large two-column style before height is checked, whatever
                // the height.
                widthDp >= LARGE_WIDTH -> WidgetStyle(
                    columns = 2,
                    rowLayout = R.layout.widget_asset_row,
                    nameSize = 13f,
                    symbolSize = 9f,
                    priceSize = 16f,
                    changeSize = 11f,
                    detailSize = 10f,
                    valueSize = 11f,
                    totalLabelSize = 12f,
                    totalValueSize = 26f,
                    statusSize = 10f,
                    rowHeight = LARGE_TWO_COLUMN_ROW_HEIGHT,
                    showSymbol = true,
                    showStatus = true
                )
                // A two-column widget that is neither wide nor tall gets the smallest text and
                // hides symbols. It still shows the status line.
                heightDp < LARGE_HEIGHT -> WidgetStyle(
                    columns = 2,
                    rowLayout = R.layout.widget_asset_row,
                    nameSize = 9f,
                    symbolSize = 7f,
                    priceSize = 11f,
                    changeSize = 8f,
                    detailSize = 7f,
                    valueSize = 8f,
                    totalLabelSize = 10f,
                    totalValueSize = 19f,
                    statusSize = 8f,
                    rowHeight = TWO_COLUMN_ROW_HEIGHT,
                    showSymbol = false,
                    showStatus = true
                )
                else -> WidgetStyle(
                    columns = 2,
                    rowLayout = R.layout.widget_asset_row,
                    nameSize = 11f,
                    symbolSize = 8f,
                    priceSize = 15f,
                    changeSize = 9f,
                    detailSize = 8f,
                    valueSize = 9f,
                    totalLabelSize = 11f,
                    totalValueSize = 24f,
                    statusSize = 9f,
                    rowHeight = LARGE_TWO_COLUMN_ROW_HEIGHT,
                    showSymbol = true,
                    showStatus = true
                )
            }
            else -> error("Unsupported widget column count: $columns")
        }
    }

    // Large layouts grow their item text with the height left over per row.
    private fun styleForItems(
        baseStyle: WidgetStyle,
        widthDp: Int,
        heightDp: Int,
        visibleItemCount: Int
    ): WidgetStyle {
        // Only large-width two-column or large-height single-column styles reach the scaling
        // below. Every other style is returned unchanged, as is any style when there are no items.
        if (
            (baseStyle.columns != 2 || widthDp < LARGE_WIDTH) &&
            (baseStyle.columns != 1 || heightDp < LARGE_HEIGHT)
        ) {
            return baseStyle
        }
        if (visibleItemCount == 0) return baseStyle

        // Ceiling division: 3 items in 2 columns gives 2 rows.
        val rowCount = ((visibleItemCount + baseStyle.columns - 1) / baseStyle.columns).coerceAtLeast(1)
        val statusHeight = if (baseStyle.showStatus) STATUS_HEIGHT else 0
        val availableHeight = (
            heightDp - HEADER_HEIGHT - CONTENT_TOP_MARGIN - statusHeight - ROW_MARGIN * rowCount
            ).coerceAtLeast(0)
        val perRowHeight = availableHeight / rowCount
        // Only height above the 58 dp budget per row enlarges text. Example: large two-column,
        // height 250, 3 items. 250−40−5−16−6=183 dp over 2 rows gives 91 dp per row, so flexible
        // height is 33. That yields name 19.6, price 25.9, change 15.95 and value 17.6.
        val flexibleHeight = (perRowHeight - LARGE_BASE_ROW_BUDGET).coerceAtLeast(0)
        val valueFactor = flexibleHeight * 0.20f
        val compactFactor = flexibleHeight * 0.12f

        // The lower bounds equal the large two-column base sizes. On the large single-column
        // style, change and value text therefore rise from 10 to at least 11 even with no spare
        // height.
        return baseStyle.copy(
            nameSize = (valueFactor + 13f).coerceIn(13f, 20f),
            symbolSize = (compactFactor + 9f).coerceIn(9f, 13f),
            priceSize = (flexibleHeight * 0.30f + 16f).coerceIn(16f, 26f),
            changeSize = (flexibleHeight * 0.15f + 11f).coerceIn(11f, 16f),
            detailSize = (compactFactor + 10f).coerceIn(10f, 14f),
            valueSize = (valueFactor + 11f).coerceIn(11f, 18f)
        )
    }

    /**
     * Uses the default locale's grouping and up to two decimals, dropping trailing zeros. For
     * example, 1234.5 becomes "1,234.5" in an English locale.
     */
    private fun formatAmount(value: Double): String {
        return NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
        }.format(value)
    }

    /**
     * Caps the base size by digit count instead of replacing it. Example: 1234567 has 7 digits and
     * gives min(base, 7.5). A minus sign counts as a digit.
     */
    private fun countTextSize(count: Int, baseSize: Float): Float {
        val digits = count.toString().length
        return when {
            digits >= 10 -> minOf(baseSize, 6.5f)
            digits >= 8 -> minOf(baseSize, 7f)
            digits >= 6 -> minOf(baseSize, 7.5f)
            else -> baseSize
        }
    }

    // Shrinks the text size step by step until the text fits the widget width.
    private fun fitTextSize(
        context: Context,
        text: String,
        widthDp: Int,
        maxSizeSp: Float
    ): Float {
        val metrics = context.resources.displayMetrics
        // Converts the width minus padding from dp to px. The width is floored at 48 dp so very
        // narrow widgets still get a positive measuring width.
        val maxWidthPx = (widthDp - WIDGET_HORIZONTAL_PADDING_DP).coerceAtLeast(48) * metrics.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
        }

        var candidateSp = maxSizeSp
        // Steps down by 0.5 sp from the maximum and returns the first size whose bold text fits.
        // Example: starting at 26 sp, this measures at most 34 sizes before reaching 9. A maximum
        // of 9 sp or less returns 9 without measuring.
        while (candidateSp > MIN_TOTAL_VALUE_SIZE_SP) {
            paint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                candidateSp,
                metrics
            )
            if (paint.measureText(text) <= maxWidthPx) return candidateSp
            candidateSp -= TOTAL_VALUE_SIZE_STEP_SP
        }
        return MIN_TOTAL_VALUE_SIZE_SP
    }

    /**
     * Quotes are looked up by symbol and previous items by id. A fresh quote's change wins.
     * Otherwise the previous snapshot's value for the same id is used, and only when that is null
     * does the builder's own value stay. Items absent from the new snapshot are dropped.
     */
    internal fun preservePreviousChangePercents(
        snapshot: PortfolioWidgetSnapshot,
        previousSnapshot: PortfolioWidgetSnapshot?,
        quotes: Map<String, QuoteResponse>
    ): PortfolioWidgetSnapshot {
        val previousItemsById = previousSnapshot?.items?.associateBy { it.id }.orEmpty()
        return snapshot.copy(
            items = snapshot.items.map { item ->
                val freshChange = quotes[item.symbol]?.changePercent()
                when {
                    freshChange != null -> item.copy(changePercent = freshChange)
                    else -> item.copy(changePercent = previousItemsById[item.id]?.changePercent ?: item.changePercent)
                }
            }
        )
    }

    /**
     * Null and zero share the same neutral color. Positive and negative values each get their own
     * color.
     */
    private fun changeColor(changePercent: Double?): Int {
        return when {
            changePercent == null -> Color.rgb(109, 98, 87)
            changePercent > 0 -> Color.rgb(182, 75, 52)
            changePercent < 0 -> Color.rgb(42, 122, 76)
            else -> Color.rgb(109, 98, 87)
        }
    }

    /**
     * Always one decimal place, and the plus sign only for values above zero. Example: 2.345
     * becomes "+2.3%" and 0.0 becomes "0.0%".
     */
    private fun formatChange(value: Double): String {
        val prefix = if (value > 0) "+" else ""
        val formatted = NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            minimumFractionDigits = 1
            maximumFractionDigits = 1
        }.format(value)
        return "$prefix$formatted%"
    }

    /**
     * Short time of day in the default locale, without the date.
     */
    private fun formatTime(timestamp: Long): String {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(timestamp))
    }

    private fun scheduleRefresh(context: Context) {
        // ELAPSED_REALTIME does not wake the device, and inexact repeating lets the system batch
        // it. The first run comes one interval after scheduling. With no AlarmManager service,
        // nothing is scheduled.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + REFRESH_INTERVAL_MILLIS,
            REFRESH_INTERVAL_MILLIS,
            refreshPendingIntent(context)
        )
    }

    private fun cancelRefresh(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(refreshPendingIntent(context))
    }

    /**
     * The action, class and request code are the same on every call, so the result matches the
     * armed alarm and cancelRefresh can find it.
     */
    private fun refreshPendingIntent(context: Context): PendingIntent {
        val refreshIntent = Intent(context, PortfolioWidgetProvider::class.java)
            .setAction(ACTION_REFRESH)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * KEEP leaves an already queued or running fetch in place, so repeated refresh triggers
     * collapse into one. The work runs only while a network is connected.
     */
    private fun enqueueRefresh(context: Context) {
        val request = OneTimeWorkRequest.Builder(PortfolioWidgetRefreshWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    companion object {
        /**
         * Rates are saved synchronously before the broadcast, so the rebuild in updateLocalWidgets
         * loads them through loadRates. The default empty map still encodes to a JSON object and
         * decodes back to an empty map.
         */
        fun notifyDataChanged(
            context: Context,
            rates: CurrencyRates? = null,
            quotes: Map<String, QuoteResponse> = emptyMap()
        ) {
            val appContext = context.applicationContext
            rates?.let { WidgetSnapshotStore(appContext).saveRates(it) }
            val intent = Intent(appContext, PortfolioWidgetProvider::class.java)
                .setAction(ACTION_DATA_CHANGED)
                .putExtra(EXTRA_QUOTES_JSON, appJson.encodeToString(quotes))
            appContext.sendBroadcast(intent)
        }

        /**
         * Pushes a finished snapshot to every instance, using a throwaway provider only to call
         * buildViews. It does not save the snapshot, so a later resize redraws whatever the store
         * holds.
         */
        internal fun updateWidgets(context: Context, snapshot: PortfolioWidgetSnapshot) {
            val appContext = context.applicationContext
            val appWidgetManager = AppWidgetManager.getInstance(appContext)
            val component = ComponentName(appContext, PortfolioWidgetProvider::class.java)
            val provider = PortfolioWidgetProvider()
            val appWidgetIds = appWidgetManager.getAppWidgetIds(component)
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    provider.buildViews(appContext, appWidgetId, snapshot)
                )
            }
        }

        private const val ACTION_REFRESH = "com.velsalin.android.action.REFRESH_PORTFOLIO_WIDGET"
        private const val ACTION_DATA_CHANGED = "com.velsalin.android.action.PORTFOLIO_DATA_CHANGED"
        private const val EXTRA_QUOTES_JSON = "extra_quotes_json"
        private const val WORK_NAME = "portfolio_widget_refresh"
        private const val REQUEST_CODE = 7822
        /**
         * 10 minutes, which is 600,000 ms.
         */
        private const val REFRESH_INTERVAL_MILLIS = 10 * 60 * 1_000L
        private const val TWO_COLUMN_MIN_WIDTH = 220
        private const val LARGE_WIDTH = 300
        private const val LARGE_HEIGHT = 220
        private const val COMPACT_HEIGHT = 125
        private const val TWO_COLUMN_MIN_HEIGHT = 140
        private const val TWO_COLUMN_ROW_HEIGHT = 58
        private const val LARGE_TWO_COLUMN_ROW_HEIGHT = 68
        private const val SINGLE_COLUMN_ROW_HEIGHT = 62
        private const val LARGE_SINGLE_COLUMN_ROW_HEIGHT = 72
        private const val COMPACT_SINGLE_COLUMN_ROW_HEIGHT = 54
        /**
         * Header, margin and status heights are dp figures subtracted from the widget height when
         * working out how many rows fit.
         */
        private const val HEADER_HEIGHT = 40
        private const val CONTENT_TOP_MARGIN = 5
        private const val STATUS_HEIGHT = 16
        private const val ROW_MARGIN = 3
        /**
         * Per-row height in dp up to which large layouts keep their base text sizes.
         */
        private const val LARGE_BASE_ROW_BUDGET = 58
        private const val WIDGET_HORIZONTAL_PADDING_DP = 16
        private const val MIN_TOTAL_VALUE_SIZE_SP = 9f
        private const val TOTAL_VALUE_SIZE_STEP_SP = 0.5f
    }
}
