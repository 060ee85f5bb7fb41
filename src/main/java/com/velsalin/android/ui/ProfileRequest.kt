/*
 * Fetches a symbol's business profile, wrapping either success or any thrown exception in a Result
 * so neither escapes.
 */
package com.velsalin.android.ui

import com.velsalin.android.data.PortfolioRepository
import com.velsalin.android.model.BusinessProfile

internal suspend fun profileRequest(
    repository: PortfolioRepository,
    symbol: String,
): Result<BusinessProfile> {
    return runCatching { repository.businessProfile(symbol) }
}
