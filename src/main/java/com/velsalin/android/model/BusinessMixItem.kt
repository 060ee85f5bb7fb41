/*
 * Serializable entry pairing a name with an optional percentage and note.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class BusinessMixItem(
    val name: String,
    val percentage: Double? = null,
    val note: String? = null,
)
