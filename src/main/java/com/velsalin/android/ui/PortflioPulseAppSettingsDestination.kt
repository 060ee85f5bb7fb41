/*
 * Renders the settings screen as a navigation destination. It passes the current currency and a
 * callback that navigates to the events route.
 */
package com.velsalin.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velsalin.android.PortfolioViewModel

internal class PortflioPulseAppSettingsDestination(
    private val viewModel: PortfolioViewModel,
    private val paddingValues: PaddingValues,
    private val navController: NavHostController,
    private val currency: State<String>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading currency.value during composition subscribes this destination to that state, so
        // a currency change recomposes the screen with the new value.
        SettingsScreen(viewModel, paddingValues, currency.value) { navController.navigate("events") }
    }
}
