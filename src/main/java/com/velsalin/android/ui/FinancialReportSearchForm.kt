/*
 * Builds the input section for looking up filings: a heading, a hint line, and a row with a text
 * field and a search button. The text field reads and writes query directly, so each keystroke
 * updates state the caller holds. Pressing the button passes every state holder, along with the
 * scope and view model, to searchFinancialReport. The button reads loading to decide whether it is
 * enabled.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.model.SecTickerEntry

import kotlinx.coroutines.CoroutineScope

internal class FinancialReportSearchForm(
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
    private val viewModel: PortfolioViewModel,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val company: MutableState<SecTickerEntry?>,
    private val documents: MutableState<List<SecDocument>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text("查找原始财报", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("按公司名称或股票代码查找官方 10-K、10-Q 等申报文件。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text("股票代码或公司名称") }
                )
                IconButton(
                    enabled = !loading.value,
                    onClick = {
                        searchFinancialReport(
                            scope = scope,
                            query = query,
                            loading = loading,
                            error = error,
                            viewModel = viewModel,
                            company = company,
                            documents = documents
                        )
                    }
                ) {
                    Icon(Icons.Rounded.Search, contentDescription = "查找")
                }
            }
        }
    }
}
