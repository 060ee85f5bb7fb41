/*
 * Fetches ratings for a symbol, reporting repository exceptions as a failed Result instead of
 * throwing them.
 */
package com.velsalin.android.ui

import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.model.Ratings

internal suspend fun ratingsRequest(
    repository: PortfolioRepository,
    symbol: String,
): Result<Ratings> {
    return runCatching { repository.ratings(symbol) }
}
