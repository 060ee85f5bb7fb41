/*
 * Requests strategy levels for a symbol; any exception from the repository comes back as a failed
 * Result, not a throw.
 */
package com.velsalin.android.ui

import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.model.StrategyLevels

internal suspend fun strategyRequest(
    repository: PortfolioRepository,
    symbol: String,
): Result<StrategyLevels> {
    return runCatching { repository.strategyLevels(symbol) }
}
