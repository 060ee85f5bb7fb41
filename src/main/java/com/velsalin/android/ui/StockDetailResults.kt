/*
 * Fetches six kinds of detail data for one symbol concurrently and returns them together in one
 * DetailResults.
 */
package com.velsalin.android.ui

import com.velsalin.android.data.PortfolioRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Inside coroutineScope, one failing request cancels the others and the exception reaches the
 * caller.
 */
internal suspend fun loadStockDetailResults(repository: PortfolioRepository, symbol: String): DetailResults = coroutineScope {
    val financials = async { financialsRequest(repository, symbol) }
    val ratings = async { ratingsRequest(repository, symbol) }
    val news = async { newsRequest(repository, symbol) }
    val profile = async { profileRequest(repository, symbol) }
    val strategy = async { strategyRequest(repository, symbol) }
    val thirteenF = async { thirteenFRequest(repository, symbol) }
    // Awaiting in order adds no delay, since all six requests already run.
    DetailResults(
        financials = financials.await(),
        ratings = ratings.await(),
        news = news.await(),
        profile = profile.await(),
        strategy = strategy.await(),
        thirteenF = thirteenF.await(),
    )
}
