package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * name defaults to null, so an empty object still decodes.
 */
@Serializable
data class ThirteenFManager(
    val name: String? = null,
)
