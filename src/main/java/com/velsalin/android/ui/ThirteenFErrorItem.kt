/*
 * Holds one error message and renders it as a lazy list item through ErrorCard.
 */
package com.velsalin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ThirteenFErrorItem(
    private val message: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ErrorCard(message)
    }
}
