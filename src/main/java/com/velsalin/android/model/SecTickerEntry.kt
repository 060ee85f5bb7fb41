package com.velsalin.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of SEC's company_tickers.json; the CIK arrives as cik_str.
 */
@Serializable
data class SecTickerEntry(
    @SerialName("cik_str") val cik: Long? = null,
    val ticker: String? = null,
    val title: String? = null,
)
