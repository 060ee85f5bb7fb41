/*
 * Serializable pairing of a ThirteenFManager and a ThirteenFChange; either may be absent and
 * defaults to null.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ThirteenFActivity(
    val manager: ThirteenFManager? = null,
    val change: ThirteenFChange? = null,
)
