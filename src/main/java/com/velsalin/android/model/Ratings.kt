/*
 * Holds one symbol's analyst ratings (target price range, rating counts, target price history) for
 * kotlinx.serialization.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * Only symbol is required; fields missing from decoded input become null, a default RatingCounts,
 * or an empty history.
 */
@Serializable
data class Ratings(
    val symbol: String,
    val currency: String? = null,
    val updatedAt: String? = null,
    val recommendation: String? = null,
    val consensusTargetPrice: Double? = null,
    val lowestTargetPrice: Double? = null,
    val highestTargetPrice: Double? = null,
    val previousClose: Double? = null,
    val ratingCounts: RatingCounts = RatingCounts(),
    val predictionAccuracy: Double? = null,
    val history: List<TargetPricePoint> = emptyList(),
)
