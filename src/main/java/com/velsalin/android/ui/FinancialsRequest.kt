/*
 * Fetches a symbol's financials, returning a failed Result instead of throwing when the repository
 * call fails.
 */
package com.velsalin.android.ui

import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.model.Financials

internal suspend fun financialsRequest(
    repository: PortfolioRepository,
    symbol: String,
): Result<Financials> {
    return runCatching { repository.financials(symbol) }
}
