/*
 * Checks the home-screen widget provider through Robolectric's AppWidgetManager shadow and a test
 * WorkManager. Holdings saved through the view model lead to a data-changed broadcast that redraws
 * the widget from the database. A resize to a wider size switches the layout to two columns. The
 * unique refresh work draws stub quotes and keeps a saved change where no quote comes back. The
 * refresh alarm is set when a widget is placed, cancelled with the last one, and set again after
 * boot.
 */
package com.velsalin.android.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.R
import com.velsalin.android.awaitMain
import com.velsalin.android.freshApp
import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.AssetTypes
import com.velsalin.android.model.PortfolioWidgetItem
import com.velsalin.android.model.PortfolioWidgetSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PortfolioWidgetProviderTest {
    init {
        freshApp()
    }

    /**
     * The application context for the current test.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * A getter, so each read lists the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before
    fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * Creates a widget through the shadow and reports its minimum size in dp, which the layout
     * choice depends on; returns the new widget id.
     */
    private fun placeWidget(widthDp: Int, heightDp: Int): Int {
        val id = shadowOf(manager).createWidget(PortfolioWidgetProvider::class.java, R.layout.widget_portfolio)
        manager.updateAppWidgetOptions(
            id,
            Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            },
        )
        return id
    }

    /**
     * The view the shadow built from the widget's latest RemoteViews.
     */
    private fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId).text.toString()

    /**
     * Each asset slot reuses the same view ids, so findViewById would find only the first. Walking
     * the whole asset container collects the text of every matching view.
     */
    private fun assetTexts(id: Int, viewId: Int): List<String> {
        val found = mutableListOf<String>()
        fun walk(v: View) {
            if (v.id == viewId && v is TextView) found += v.text.toString()
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(view(id).findViewById(R.id.widget_asset_container))
        return found
    }

    private fun broadcast(action: String, extras: Bundle = Bundle()) {
        // The explicit component routes the broadcast to the provider; idling the main looper lets
        // it finish before the caller reads the view.
        context.sendBroadcast(
            Intent(action).setComponent(ComponentName(context, PortfolioWidgetProvider::class.java)).putExtras(extras),
        )
        ShadowLooper.idleMainLooper()
    }

    private fun addThroughViewModel(vararg assets: AssetAllocation) {
        val viewModel = PortfolioViewModel(context)
        // The view model's own first refresh also tells the widget; let it finish before the
        // saves, so that it neither sees them nor renames a holding from its quote.
        awaitMain { !viewModel.isRefreshing.value }
        assets.forEach { asset ->
            var saved = false
            // The callback marks the save done, so the next save starts only after this one is
            // stored.
            viewModel.saveAsset(asset) { saved = true }
            awaitMain { saved }
        }
        // Deliver the last queued data-changed broadcast now, before a test places its widget.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun dataChangedBroadcastRedrawsFromDatabaseAndResizePicksTwoColumns() {
        // The widget is placed before any holding exists, so the drawn holdings can only come from
        // the later data-changed broadcast.
        val id = placeWidget(widthDp = 200, heightDp = 250)
        addThroughViewModel(
            AssetAllocation.create("苹果", "AAPL", 10, 200.0, "USD", "US", AssetTypes.US_STOCK),
            AssetAllocation.create("茅台", "600519", 1, 1400.0, "CNY", "SH", AssetTypes.MAINLAND_STOCK),
        )
        // The label counts the two holdings, and the total carries a ¥ sign.
        awaitMain { text(id, R.id.widget_total_label) == "总资产 · 2 项" }
        assertTrue(text(id, R.id.widget_total_value).startsWith("¥"))
        // Sorted, since the row order is not fixed by this test.
        assertEquals(listOf("苹果", "茅台").sorted(), assetTexts(id, R.id.widget_asset_name).sorted())
        // At 200 dp wide there is no second slot, so the holdings sit in a single column.
        assertEquals(null, view(id).findViewById<View>(R.id.widget_asset_slot_two))

        // A launcher resize to 320x250 redraws the saved snapshot in two columns.
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250)
        }
        // The options are stored first; the options-changed broadcast then carries the same bundle
        // for this widget id.
        manager.updateAppWidgetOptions(id, options)
        broadcast(
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
            Bundle().apply {
                putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
            },
        )
        // The second slot now exists, and both holdings are still drawn.
        assertNotNull(view(id).findViewById<View>(R.id.widget_asset_slot_two))
        assertEquals(2, assetTexts(id, R.id.widget_asset_name).size)
    }

    @Test
    fun refreshWorkerDrawsQuotesAndKeepsEarlierChangeWhereQuoteIsMissing() {
        // Apple is stored at 150, so a drawn 201.45 can only come from the stub quote; the stub
        // has no quote for ZZZZ.
        val apple = AssetAllocation.create("苹果", "AAPL", 10, 150.0, "USD", "US", AssetTypes.US_STOCK)
        val unquoted = AssetAllocation.create("未知", "ZZZZ", 5, 10.0, "USD", "US", AssetTypes.US_STOCK)
        addThroughViewModel(apple, unquoted)
        // This saved snapshot gives the unquoted holding a change of 3.3, which the refresh must
        // carry over.
        WidgetSnapshotStore(context).saveSnapshot(
            PortfolioWidgetSnapshot(
                totalValue = null,
                totalCurrency = "CNY",
                items = listOf(PortfolioWidgetItem(unquoted.id, "未知", "ZZZZ.US", 10.0, 3.3, 5, 50.0, "USD")),
                assetCount = 1,
                updatedAt = 0L,
            ),
        )
        val id = placeWidget(widthDp = 200, heightDp = 250)
        val workManager = WorkManager.getInstance(context)
        // Placing the widget enqueued the unique refresh work; exactly one entry is expected.
        val work = workManager.getWorkInfosForUniqueWork("portfolio_widget_refresh").get().single()
        // The test driver marks the work's constraints as met, which lets it run.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        awaitMain { workManager.getWorkInfoById(work.id).get()!!.state.isFinished }

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(work.id).get()!!.state)
        // The stub's 201.45 replaces the stored price of 150.
        assertTrue(assetTexts(id, R.id.widget_asset_price).contains("$201.45"))
        // 201.45 against a previous close of 198.42, and the unquoted holding keeps its +3.3%.
        assertEquals(listOf("+1.5%", "+3.3%"), assetTexts(id, R.id.widget_asset_change).sorted())
    }

    @Test
    fun alarmIsSetOnUpdateCancelledWithTheLastWidgetAndReArmedOnBoot() {
        // Placing the first widget schedules one alarm.
        placeWidget(widthDp = 110, heightDp = 110)
        assertEquals(1, alarms.size)
        val workManager = WorkManager.getInstance(context)

        // Disabling, once the last widget is gone, removes the alarm and cancels the refresh work.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertTrue(alarms.isEmpty())
        assertEquals(
            WorkInfo.State.CANCELLED,
            workManager.getWorkInfosForUniqueWork("portfolio_widget_refresh").get().single().state,
        )

        // After boot the alarm is scheduled again.
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(1, alarms.size)
    }
}
