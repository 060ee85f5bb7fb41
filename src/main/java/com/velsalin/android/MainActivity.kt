/*
 * Hosts the Compose UI: it turns on edge-to-edge drawing, then renders the app inside its theme
 * and passes it the single view model that the activity owns.
 */
package com.velsalin.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.velsalin.android.ui.PortflioPulseApp
import com.velsalin.android.ui.theme.PortflioPulseTheme

class MainActivity : ComponentActivity() {
    /**
     * Using by viewModels() keeps one instance for this activity across configuration changes such
     * as rotation.
     */
    private val viewModel: PortfolioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            PortflioPulseTheme {
                PortflioPulseApp(viewModel = viewModel)
            }
        }
    }
}
