/*
 * Defines a closed set of five navigation targets, each carrying a route string, a display label
 * and a composable lambda that draws a filled Material icon. Because the class is sealed and every
 * target is a data object, a `when` over Destination can be exhaustive without an else branch.
 */
package com.velsalin.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.StackedLineChart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * icon is a lambda, so the Icon composable runs only when a caller invokes it inside a
 * composition.
 */
internal sealed class Destination(
    val route: String,
    val label: String,
    val icon: @Composable () -> Unit,
) {
    /**
     * Every icon passes null as its content description.
     */
    data object Portfolio : Destination("portfolio", "组合", { Icon(Icons.Default.Home, null) })

    data object Reports : Destination("reports", "财报", { Icon(Icons.Default.StackedLineChart, null) })

    data object Letters : Destination("letters", "投资信", { Icon(Icons.Default.CollectionsBookmark, null) })

    data object ThirteenF : Destination("thirteenf", "13F", { Icon(Icons.Default.HistoryEdu, null) })

    data object Settings : Destination("settings", "设置", { Icon(Icons.Default.Settings, null) })
}
