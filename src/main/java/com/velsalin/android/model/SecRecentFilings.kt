package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * Parallel lists as SEC gives them: index i of each list belongs to the same filing. A missing
 * list decodes as empty.
 */
@Serializable
data class SecRecentFilings(
    val accessionNumber: List<String> = emptyList(),
    val filingDate: List<String> = emptyList(),
    val reportDate: List<String> = emptyList(),
    val form: List<String> = emptyList(),
    val primaryDocument: List<String> = emptyList(),
)
