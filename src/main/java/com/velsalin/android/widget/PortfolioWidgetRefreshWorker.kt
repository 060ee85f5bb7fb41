/*
 * Refreshes every placed portfolio widget in the background. It loads the last stored snapshot,
 * then fetches rates and quotes for all stored assets and builds a new snapshot in the chosen
 * display currency. Change percents from the previous snapshot are carried over through the
 * provider, then the result is saved and pushed to the widgets. Any exception leads to a retry for
 * the first two attempts and to a quiet success after that.
 */
package com.velsalin.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.velsalin.android.data.AssetDatabase
import com.velsalin.android.data.PortfolioPreferences
import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.model.PortfolioWidgetSnapshotBuilder

class PortfolioWidgetRefreshWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, PortfolioWidgetProvider::class.java))
        // Nothing to refresh when no widget is placed.
        if (ids.isEmpty()) return Result.success()

        // runAttemptCount starts at 0. Attempts 0 and 1 return retry, and attempt 2 returns
        // success, so there are at most three runs and the work never ends as failed.
        return try {
            val dao = AssetDatabase.get(context).assetDao()
            val repository = PortfolioRepository(dao, context = context)
            val store = WidgetSnapshotStore(context)
            // Read before any fetching, so the old change percents are still there to merge at the
            // preserve step even if this run replaces the snapshot.
            val previous = store.loadSnapshot()
            val assets = dao.getAll()
            val provider = PortfolioWidgetProvider()
            val rates = provider.fetchRates(repository, store)
            val quotes = repository.fetchQuotes(assets)
            val marketSnapshot = PortfolioWidgetSnapshotBuilder.build(
                assets = assets,
                rates = rates,
                quotes = quotes,
                displayCurrency = PortfolioPreferences.displayCurrency(context),
            )
            // The market snapshot is built first and merged with the previous one only afterwards,
            // so the merge sees both the fresh quotes and the older values.
            val snapshot = provider.preservePreviousChangePercents(marketSnapshot, previous, quotes)
            store.saveSnapshot(snapshot)
            // Saving comes before the widget update, so a later run finds this snapshot as its
            // previous one.
            PortfolioWidgetProvider.updateWidgets(context, snapshot)
            Result.success()
        } catch (_: Exception) {
            // Retry a limited number of times, then give up quietly.
            if (runAttemptCount < 2) Result.retry() else Result.success()
        }
    }
}
