/*
 * Wraps the investor letters screen as a navigation destination. The view model and padding are
 * fixed when it is built, and each composition renders the screen with them.
 */
package com.velsalin.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.velsalin.android.PortfolioViewModel

internal class PortflioPulseAppInvestorLettersDestination(
    private val viewModel: PortfolioViewModel,
    private val paddingValues: PaddingValues
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        InvestorLettersScreen(viewModel, paddingValues)
    }
}
