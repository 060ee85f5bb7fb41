/*
 * Holds one decoded 13F result: a security, report dates, scan counts, failed manager names and an
 * activity list.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to null or an empty list instead of
 * failing.
 */
@Serializable
data class ThirteenFResponse(
    val security: ThirteenFSecurity? = null,
    val latestReportDate: String? = null,
    val previousReportDate: String? = null,
    val updatedAt: String? = null,
    val scannedManagersCount: Int? = null,
    val failedManagers: List<String> = emptyList(),
    val activities: List<ThirteenFActivity> = emptyList()
)
