/*
 * Renders a back-arrow icon button as a composable function object, so it can be passed to any
 * slot that expects a @Composable () -> Unit.
 */
package com.velsalin.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class FinancialReportBackButton(
    private val onBack: (() -> Unit)?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When the callback is null, nothing is rendered and no button appears.
        onBack?.let {
            IconButton(
                onClick = it
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
            }
        }
    }
}
