package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * A missing count decodes as 0.
 */
@Serializable
data class RatingCounts(
    val buy: Int = 0,
    val hold: Int = 0,
    val sell: Int = 0,
)
