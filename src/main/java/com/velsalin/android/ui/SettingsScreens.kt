package com.velsalin.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.data.ReminderScheduler

@Composable
fun SettingsScreen(
    viewModel: PortfolioViewModel,
    contentPadding: PaddingValues,
    currency: String,
    onOpenEvents: () -> Unit,
) {
    val context = LocalContext.current
    var status by remember { mutableStateOf<String?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        status = if (granted) "通知权限已开启" else "通知权限未开启"
    }

    Scaffold(
        topBar = { SettingsTopBar() },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = innerPadding.calculateTopPadding(),
                end = 16.dp,
                bottom = contentPadding.calculateBottomPadding() + 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { CurrencySection(currency = currency, viewModel = viewModel) }
            item {
                PermissionSection(
                    onOpenEvents = onOpenEvents,
                    permissionLauncher = permissionLauncher,
                    status = status,
                )
            }
            // This row appears only after the permission request returns, because status is null
            // until then.
            status?.let { message ->
                item { StatusMessage(text = message) }
            }
            item { SettingsFooter() }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvestorEventsScreen(viewModel: PortfolioViewModel, contentPadding: PaddingValues, onBack: () -> Unit) {
    val context = LocalContext.current
    // This holds one id, so only the last scheduled card shows as scheduled. It uses remember, not
    // rememberSaveable, so it resets when the screen leaves composition.
    var scheduledId by remember { mutableStateOf<String?>(null) }
    // This is read again on each recomposition, but only the first value reaches the remembered
    // events below.
    val now = System.currentTimeMillis()
    // Built-in events, due 7, 30 and 90 days after first composition
    val events = remember {
        // The 7L makes the product a Long; 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms, which is
        // larger than Int.MAX_VALUE (2,147,483,647).
        listOf(
            LocalInvestorEvent("portfolio-review", "组合复核", "复核持仓收益、仓位变化和风险提示。", now + 7L * 24 * 60 * 60 * 1000),
            LocalInvestorEvent("quarterly-report", "下季度财报关注", "关注持仓公司的最新财报披露。", now + 30L * 24 * 60 * 60 * 1000),
            LocalInvestorEvent("annual-review", "年度投资复盘", "整理本年度组合表现和投资笔记。", now + 90L * 24 * 60 * 60 * 1000),
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { InvestorEventsTitle() },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = innerPadding.calculateTopPadding(),
                end = 16.dp,
                bottom = contentPadding.calculateBottomPadding() + 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { InvestorEventsIntro() }
            // Keys must be unique, because LazyColumn throws on duplicate keys. Tapping the same
            // card again calls schedule again.
            items(events, key = { it.id }) { event ->
                InvestorEventCard(
                    event = event,
                    scheduled = scheduledId == event.id,
                    onSchedule = {
                        ReminderScheduler.schedule(context, event.id, event.title, event.body, event.atMillis)
                        scheduledId = event.id
                    },
                )
            }
        }
    }
}
