package com.velsalin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velsalin.android.model.ThirteenFResponse

/**
 * Holds a fixed response; showing newer data needs a new instance.
 */
internal class ThirteenFCardItem(private val response: ThirteenFResponse) {
    @Composable
    fun LazyItemScope.invoke() {
        ThirteenFCard(response)
    }
}
