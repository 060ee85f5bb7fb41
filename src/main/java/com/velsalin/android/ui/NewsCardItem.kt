/*
 * Adapts a shared news list state into a lazy list item; reading the state during composition
 * redraws the card whenever the list changes.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velsalin.android.model.NewsItem

internal class NewsCardItem(private val news: MutableState<List<NewsItem>>) {
    @Composable
    fun LazyItemScope.invoke() {
        NewsCard(news.value)
    }
}
