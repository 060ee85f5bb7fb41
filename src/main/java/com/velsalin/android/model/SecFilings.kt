package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * recent defaults to null, so submissions without it still decode.
 */
@Serializable
data class SecFilings(
    val recent: SecRecentFilings? = null,
)
