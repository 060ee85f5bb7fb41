/*
 * Pairs a map of change values keyed by string with successful and eligible counts.
 */
package com.velsalin.android.data

data class WeeklyChangesResult(
    val changes: Map<String, Double>,
    val successfulCount: Int,
    val eligibleCount: Int,
)
