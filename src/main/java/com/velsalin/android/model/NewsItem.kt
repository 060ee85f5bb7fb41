package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * Only title is required; the other fields decode as null when absent.
 */
@Serializable
data class NewsItem(
    val title: String,
    val summary: String? = null,
    val source: String? = null,
    val publishedAt: String? = null,
)
