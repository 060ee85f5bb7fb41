/*
 * Renders one lazy-list row that passes its fixed message to ErrorCard; the item scope goes
 * unused.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ErrorItemContent(
    private val message: String,
) : LazyListItemContent {
    @Composable
    override fun invoke(item: LazyItemScope) {
        ErrorCard(message)
    }
}
