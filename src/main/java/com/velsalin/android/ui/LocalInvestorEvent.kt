/*
 * Holds an event's id, title, body text and a Long atMillis time value.
 */
package com.velsalin.android.ui

internal data class LocalInvestorEvent(
    val id: String,
    val title: String,
    val body: String,
    val atMillis: Long,
)
