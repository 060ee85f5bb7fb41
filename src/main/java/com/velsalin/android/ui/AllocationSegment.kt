/*
 * Bundles an asset allocation with a nullable Double value and a Compose color.
 */
package com.velsalin.android.ui

import androidx.compose.ui.graphics.Color
import com.velsalin.android.model.AssetAllocation

internal data class AllocationSegment(
    val asset: AssetAllocation,
    val value: Double?,
    val color: Color,
)
