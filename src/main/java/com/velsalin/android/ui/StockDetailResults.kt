package com.velsalin.android.ui

import com.velsalin.android.data.PortfolioRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs six lookups concurrently and returns once all have finished.
 */
internal suspend fun loadStockDetailResults(repository: PortfolioRepository, symbol: String): DetailResults = coroutineScope {
    // Wrapping each call in runCatching keeps failures as Results, so one failed lookup never
    // cancels its siblings.
    val financials = async { runCatching { repository.financials(symbol) } }
    val ratings = async { runCatching { repository.ratings(symbol) } }
    val news = async { runCatching { repository.news(symbol) } }
    val profile = async { runCatching { repository.profile(symbol) } }
    val strategy = async { runCatching { repository.strategy(symbol) } }
    val thirteenF = async { runCatching { repository.thirteenF(symbol) } }
    DetailResults(
        financials = financials.await(),
        ratings = ratings.await(),
        news = news.await(),
        profile = profile.await(),
        strategy = strategy.await(),
        thirteenF = thirteenF.await(),
    )
}
