/*
 * Renders the financial report for one symbol taken from the route. The symbol is read from the
 * back stack entry and decoded, then given to the screen with a back callback.
 */
package com.velsalin.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velsalin.android.PortfolioViewModel

internal class PortflioPulseAppFinancialReportSymbolDestination(
    private val viewModel: PortfolioViewModel,
    private val paddingValues: PaddingValues,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing symbol argument becomes an empty string before decoding, so decode never
        // receives null.
        val symbol = decode(entry.arguments?.getString("symbol").orEmpty())
        // The trailing lambda pops this destination off the back stack when the screen requests
        // going back.
        FinancialReportScreen(viewModel, paddingValues, symbol) { navController.popBackStack() }
    }
}
