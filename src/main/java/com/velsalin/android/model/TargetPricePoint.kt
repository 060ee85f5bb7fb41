/*
 * Holds one date's optional average, highest and lowest target prices and a price; each missing
 * value defaults to null.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class TargetPricePoint(
    val date: String,
    val averageTargetPrice: Double? = null,
    val highestTargetPrice: Double? = null,
    val lowestTargetPrice: Double? = null,
    val price: Double? = null,
)
