/*
 * Describes one security by its identifying fields.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoded data may omit any of them.
 */
@Serializable
data class ThirteenFSecurity(
    val symbol: String? = null,
    val issuerName: String? = null,
    val cusip: String? = null,
    val titleOfClass: String? = null,
    val putCall: String? = null,
)
