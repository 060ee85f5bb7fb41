/*
 * Holds one symbol's price levels as decoded from snake_case JSON with kotlinx.serialization,
 * where each @SerialName maps a wire key to a camelCase property.
 */
package com.velsalin.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default, such as symbol, current_price or data_as_of, is
 * missing from the input. Fields with a default may be left out, so a missing
 * current_week_excluded becomes true and a missing weeks_used becomes 0.
 */
@Serializable
data class StrategyLevels(
    val symbol: String,
    @SerialName("current_price") val currentPrice: Double,
    @SerialName("weekly_support") val weeklySupport: Double,
    @SerialName("confirmation_price") val confirmationPrice: Double,
    @SerialName("latest_weekly_close") val latestWeeklyClose: Double,
    @SerialName("latest_weekly_low") val latestWeeklyLow: Double? = null,
    @SerialName("weekly_atr") val weeklyAtr: Double? = null,
    @SerialName("data_as_of") val dataAsOf: String,
    @SerialName("weeks_used") val weeksUsed: Int = 0,
    @SerialName("structure_weeks_used") val structureWeeksUsed: Int? = null,
    @SerialName("volatility_percent") val volatilityPercent: Double? = null,
    @SerialName("volatility_bucket") val volatilityBucket: String? = null,
    @SerialName("volatility_window_weeks") val volatilityWindowWeeks: Int? = null,
    @SerialName("current_week_excluded") val currentWeekExcluded: Boolean = true,
    @SerialName("weekly_breakout_confirmed") val weeklyBreakoutConfirmed: Boolean = false
)
