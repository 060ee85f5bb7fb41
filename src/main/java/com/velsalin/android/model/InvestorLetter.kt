/*
 * Holds one investor letter's metadata as an immutable record that kotlinx.serialization can
 * encode and decode.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * When decoding, missing topics or sourceKind fall back to an empty list or "official"; every
 * other field must be present.
 */
@Serializable
data class InvestorLetter(
    val id: String,
    val organization: String,
    val author: String,
    val title: String,
    val publishedDate: String,
    val category: String,
    val summary: String,
    val topics: List<String> = emptyList(),
    val sourceURLString: String,
    val sourceKind: String = "official"
)
