/*
 * Pairs an asset's id and name with a percent change value.
 */
package com.velsalin.android.model

data class WeeklyMoveWarning(
    val assetId: String,
    val assetName: String,
    val changePercent: Double,
)
