/*
 * Serializable record pairing latest and previous values, in thousands, with latest and previous
 * share counts for one issuer's security.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so decoding succeeds when any key is absent.
 */
@Serializable
data class ThirteenFChange(
    val issuerName: String? = null,
    val titleOfClass: String? = null,
    val cusip: String? = null,
    val latestValueThousands: Double? = null,
    val previousValueThousands: Double? = null,
    val latestShares: Double? = null,
    val previousShares: Double? = null,
    val type: String? = null
)
