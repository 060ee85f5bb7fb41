package com.velsalin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Content of one lazy-list item, drawn with the item's scope passed in.
 */
internal interface LazyListItemContent {
    @Composable
    fun invoke(item: LazyItemScope)
}
