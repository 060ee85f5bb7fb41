/*
 * Wraps the search form in a Card so it can be used as a lazy-list item. It passes the shared
 * state holders, coroutine scope and view model to FinancialReportSearchForm unchanged, so
 * whatever the form writes lands in state owned by the caller.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.model.SecTickerEntry

import kotlinx.coroutines.CoroutineScope

internal class FinancialReportSearchCard(
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
    private val viewModel: PortfolioViewModel,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val company: MutableState<SecTickerEntry?>,
    private val documents: MutableState<List<SecDocument>>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card {
            // The with call supplies the ColumnScope receiver that the form's invoke needs, and
            // Card's content lambda provides that scope.
            with(FinancialReportSearchForm(
                query = query,
                scope = scope,
                viewModel = viewModel,
                loading = loading,
                error = error,
                company = company,
                documents = documents
            )) { invoke() }
        }
    }
}
