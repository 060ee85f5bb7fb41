package com.velsalin.android.ui

import android.net.Uri
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.velsalin.android.PortfolioViewModel

private val destinations = listOf(
    Destination.Portfolio,
    Destination.Reports,
    Destination.Letters,
    Destination.ThirteenF,
    Destination.Settings,
)

internal fun encode(value: String): String = Uri.encode(value)

internal fun decode(value: String): String = Uri.decode(value)

@Composable
fun PortflioPulseApp(viewModel: PortfolioViewModel) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val currency = viewModel.currency.collectAsStateWithLifecycle()
    Scaffold(
        bottomBar = {
            NavigationBar {
                destinations.forEach { destination ->
                    NavigationBarItem(
                        selected = currentRoute == destination.route,
                        onClick = {
                            navController.navigate(destination.route) {
                                popUpTo("portfolio")
                                launchSingleTop = true
                            }
                        },
                        icon = destination.icon,
                        label = { Text(destination.label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(navController = navController, startDestination = "portfolio") {
            composable("portfolio") {
                PortfolioScreen(
                    viewModel = viewModel,
                    contentPadding = padding,
                    onOpenAsset = { navController.navigate("asset/${encode(it)}") },
                )
            }
            composable("reports") { PortflioPulseAppFinancialReportDestination(viewModel, padding)(this, it) }
            composable("letters") { PortflioPulseAppInvestorLettersDestination(viewModel, padding)(this, it) }
            composable("thirteenf") { PortflioPulseAppThirteenFDestination(viewModel, padding)(this, it) }
            composable("settings") {
                PortflioPulseAppSettingsDestination(viewModel, padding, navController, currency)(this, it)
            }
            composable("events") {
                InvestorEventsScreen(viewModel, padding, onBack = { navController.popBackStack() })
            }
            composable("financial-report/{symbol}") {
                PortflioPulseAppFinancialReportSymbolDestination(viewModel, padding, navController)(this, it)
            }
            composable("asset/{assetId}") {
                PortflioPulseAppStockDetailDestination(viewModel, padding, navController)(this, it)
            }
        }
    }
}
