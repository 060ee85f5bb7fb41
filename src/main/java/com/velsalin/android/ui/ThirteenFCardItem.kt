/*
 * Provides two lazy list items for 13F data: one shows a fetched response as a card, and the other
 * is a search form. The search item holds no state of its own. The symbol text, loading flag,
 * error message and response are MutableStates that the caller owns and passes in, so the screen
 * building the list sees every change. Pressing search passes these states, the coroutine scope
 * and the view model to loadThirteenF.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Card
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
import com.velsalin.android.model.ThirteenFResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one response that has already been fetched; it holds no state, so showing a new response
 * needs a new item.
 */
internal class ThirteenFCardItem(private val response: ThirteenFResponse) {
    @Composable
    fun LazyItemScope.invoke() {
        ThirteenFCard(response)
    }
}

/**
 * Takes shared states rather than plain values, so edits made here and results written elsewhere
 * are visible to both sides.
 */
internal class ThirteenFSearchCardItem(
    private val scope: CoroutineScope,
    private val viewModel: PortfolioViewModel,
    private val symbolState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val responseState: MutableState<ThirteenFResponse?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text("查询证券最近两期 13F 调仓", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Writes each keystroke straight into the shared symbol state, with no
                    // trimming or case change here.
                    OutlinedTextField(
                        value = symbolState.value,
                        onValueChange = { symbolState.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("证券代码，例如 NVDA") },
                        singleLine = true
                    )
                    // The button is disabled while loadingState is true, so a second press cannot
                    // start another load until that flag is cleared.
                    IconButton(
                        onClick = { loadThirteenF(scope, loadingState, errorState, responseState, viewModel, symbolState) },
                        enabled = !loadingState.value
                    ) {
                        Icon(Icons.Rounded.Search, contentDescription = "查询")
                    }
                }
                Text(
                    "13F 是季度披露数据，通常存在滞后，不代表实时持仓。",
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
