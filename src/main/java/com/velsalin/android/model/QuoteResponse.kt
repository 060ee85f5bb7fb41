package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * Only lastPrice is required; previousClose and name decode as null when absent.
 */
@Serializable
data class QuoteResponse(
    val lastPrice: Double,
    val previousClose: Double? = null,
    val name: String? = null,
)
