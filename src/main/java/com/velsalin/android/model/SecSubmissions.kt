package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * SEC's submissions JSON for one company; only the filings are read.
 */
@Serializable
data class SecSubmissions(
    val filings: SecFilings? = null,
)
