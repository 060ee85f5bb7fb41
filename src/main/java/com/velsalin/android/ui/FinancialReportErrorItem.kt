/*
 * Shows a message as a lazy-list row by handing it to ErrorCard; the class only adds the
 * LazyItemScope receiver.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FinancialReportErrorItem(
    private val message: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ErrorCard(message)
    }
}
