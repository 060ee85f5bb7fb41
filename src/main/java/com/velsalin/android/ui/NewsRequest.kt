/*
 * Loads news items for a symbol, turning any repository exception into a failed Result for the
 * caller to handle.
 */
package com.velsalin.android.ui

import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.model.NewsItem

internal suspend fun newsRequest(
    repository: PortfolioRepository,
    symbol: String,
): Result<List<NewsItem>> {
    return runCatching { repository.news(symbol) }
}
