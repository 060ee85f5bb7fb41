/*
 * Builds two Compose screens: a settings list and a list of investor event reminders.
 * SettingsScreen owns a nullable status string that only the notification-permission callback
 * sets. It passes that string to PermissionSection to hide the hint, and it adds a StatusMessage
 * item when the string is non-null. Currency chips send the chosen code to the view model, but the
 * highlighted chip follows the currency parameter the caller passes back in. InvestorEventsScreen
 * creates three events timed from its first composition, hands a tapped event to
 * ReminderScheduler, and remembers the id of the last one tapped.
 */
package com.velsalin.android.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.data.ReminderScheduler
import com.velsalin.android.model.Currencies
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SettingsScreen(
    viewModel: PortfolioViewModel,
    contentPadding: PaddingValues,
    currency: String,
    onOpenEvents: () -> Unit,
) {
    val context = LocalContext.current
    // Starts as null, so the hint shows and there is no status item. Because it is held by
    // remember, the message is lost once this composable leaves composition.
    var status by remember { mutableStateOf<String?>(null) }
    // The RequestPermission contract returns one Boolean. The callback turns it into one of two
    // messages, and writing status recomposes the list.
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
            // The list has three items before any permission result and four after, with the
            // status placed between the permission card and the footer.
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
    // Holds a single id, so tapping a second event moves the scheduled label to it. The first card
    // goes back to its unscheduled label even though its schedule call already ran.
    var scheduledId by remember { mutableStateOf<String?>(null) }
    // This value is read on every recomposition, but only the value from the first composition
    // reaches the remembered events.
    val now = System.currentTimeMillis()
    // Built-in events, due 7, 30 and 90 days after first composition
    val events = remember {
        // The L suffix keeps the arithmetic in Long. Seven days is 604,800,000 ms, and ninety days
        // is 7,776,000,000 ms, which is beyond Int's 2,147,483,647.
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
            // Keying by id keeps each card's identity stable, so the ids in events must be unique.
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsTopBar() {
    TopAppBar(title = { Text("设置") })
}

@Composable
private fun CurrencySection(currency: String, viewModel: PortfolioViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            SectionTitle("显示币种")
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The three codes are fixed. A chip is selected only when it matches the currency
                // parameter, so a click changes the highlight only after the caller supplies the
                // new value.
                listOf(Currencies.CNY, Currencies.USD, Currencies.HKD).forEach { code ->
                    FilterChip(
                        selected = code == currency,
                        onClick = { viewModel.setCurrency(code) },
                        label = { Text(code) },
                    )
                }
            }
        }
    }
}

@Composable
private fun PermissionSection(
    onOpenEvents: () -> Unit,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    status: String?,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("通知与提醒")
            // The hint gives way to the status row once the permission request has returned.
            if (status == null) {
                Text("开启通知后，投资事件到期时会收到提醒。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Button(
                onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("开启通知权限")
            }
            // Navigation is left to the caller through onOpenEvents.
            OutlinedButton(onClick = onOpenEvents, modifier = Modifier.fillMaxWidth()) {
                Text("投资事件提醒")
            }
        }
    }
}

@Composable
private fun StatusMessage(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 4.dp))
}

@Composable
private fun SettingsFooter() {
    Text("PortflioPulse · 数据保存在本机，仅供个人投资记录参考。", style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun InvestorEventsTitle() {
    Text("投资事件提醒")
}

@Composable
private fun BackIcon() {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
}

@Composable
private fun InvestorEventsIntro() {
    Text("为下列事件设置本地提醒，到期时会收到通知。", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun InvestorEventCard(event: LocalInvestorEvent, scheduled: Boolean, onSchedule: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(event.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(event.body, modifier = Modifier.padding(top = 4.dp))
            // The pattern is fixed, and the date is rendered in the device's default time zone. A
            // new formatter is created on each composition of the card.
            Text(
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(event.atMillis)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
            Button(onClick = onSchedule, modifier = Modifier.padding(top = 8.dp)) {
                // The label depends only on the scheduled flag passed from the parent.
                Text(if (scheduled) "已设置提醒" else "设置提醒")
            }
        }
    }
}
