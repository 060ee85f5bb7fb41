/*
 * Renders the detail screen for one asset named in the route and wires its navigation. Going back
 * pops the stack, and opening a report pushes a financial-report route carrying the symbol.
 */
package com.velsalin.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velsalin.android.PortfolioViewModel

internal class PortflioPulseAppStockDetailDestination(
    private val viewModel: PortfolioViewModel,
    private val paddingValues: PaddingValues,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing assetId argument becomes an empty string before decoding.
        val assetId = decode(entry.arguments?.getString("assetId").orEmpty())
        StockDetailScreen(
            viewModel = viewModel,
            assetId = assetId,
            contentPadding = paddingValues,
            onBack = { navController.popBackStack() },
            onOpenFinancialReport = { symbol ->
                navController.navigate("financial-report/${encode(symbol)}")
            }
        )
    }
}
