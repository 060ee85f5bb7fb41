/*
 * Renders one lazy-list row that shows a company's title and ticker joined by a middle dot.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.velsalin.android.model.SecTickerEntry

internal class FinancialReportCompanyItem(
    private val entry: SecTickerEntry
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            "${entry.title ?: "未知公司"} · ${entry.ticker.orEmpty()}",
            style = MaterialTheme.typography.titleMedium
        )
    }
}
