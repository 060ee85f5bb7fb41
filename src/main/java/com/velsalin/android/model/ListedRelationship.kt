package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * A listed customer or supplier; note is null when absent.
 */
@Serializable
data class ListedRelationship(
    val name: String,
    val note: String? = null,
)
