/*
 * Fetches the 13F response for a symbol, catching repository exceptions so callers receive a
 * failed Result instead.
 */
package com.velsalin.android.ui

import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.model.ThirteenFResponse

internal suspend fun thirteenFRequest(
    repository: PortfolioRepository,
    symbol: String,
): Result<ThirteenFResponse> {
    return runCatching { repository.thirteenF(symbol) }
}
