/*
 * Builds the investor-letter search controls as one lazy-list row: a keyword field, a row of
 * category chips and a reload button. All query, filter, loading, error and result state lives in
 * MutableState holders supplied by the caller, so this row keeps nothing itself and other UI
 * reading those holders sees every change. Chip clicks and the button both call loadLetters with
 * the same scope, view model and states, which therefore reads the current query and category at
 * call time. Typing alone never starts a load.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.model.InvestorLetter

import kotlinx.coroutines.CoroutineScope

internal class InvestorLettersItemContent(
    private val scope: CoroutineScope,
    private val viewModel: PortfolioViewModel,
    private val queryState: MutableState<String>,
    private val categoryState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val lettersState: MutableState<List<InvestorLetter>>,
) : LazyListItemContent {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Each keystroke only writes queryState; the new text takes effect on the next chip click
        // or button press.
        OutlinedTextField(
            value = queryState.value,
            onValueChange = { next -> queryState.value = next },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("关键词") },
            singleLine = true,
        )
        // Chips are compared with equals against categoryState, so exactly one chip shows as
        // selected, and the null entry matches when no category is set.
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null category selects all letters
            listOf(
                null to "全部",
                "shareholderLetter" to "股东信",
                "fundLetter" to "基金信",
                "investmentMemo" to "备忘录",
            ).forEach { (value, label) ->
                FilterChip(
                    selected = categoryState.value == value,
                    onClick = {
                        categoryState.value = value
                        loadLetters(
                            scope,
                            loadingState,
                            errorState,
                            viewModel,
                            queryState,
                            categoryState,
                            lettersState,
                        )
                    },
                    label = { Text(label) },
                )
            }
        }
        // Disabled while loadingState is true, so the button cannot start an overlapping load; the
        // chips have no such guard.
        Button(
            onClick = {
                loadLetters(
                    scope,
                    loadingState,
                    errorState,
                    viewModel,
                    queryState,
                    categoryState,
                    lettersState,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loadingState.value,
        ) {
            Text("重新加载投资信")
        }
    }
}
