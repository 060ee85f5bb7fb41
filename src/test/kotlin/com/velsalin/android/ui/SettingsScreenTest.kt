/*
 * Checks the settings tab. Choosing USD stores the display currency and converts the portfolio
 * total. The notification permission request reports both denial and grant. An event reminder
 * schedules an alarm whose broadcast posts a notification only when the permission is granted.
 * System services are read through Robolectric shadows, and broadcasts are delivered by idling the
 * main looper.
 */
package com.velsalin.android.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.velsalin.android.MainActivity
import com.velsalin.android.data.AssetDatabase
import com.velsalin.android.data.PortfolioPreferences
import com.velsalin.android.data.ReminderReceiver
import com.velsalin.android.freshApp
import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.AssetTypes
import com.velsalin.android.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
// Tall enough that no button sits under the bottom bar.
@Config(qualifiers = "h900dp")
class SettingsScreenTest {
    init {
        freshApp()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the current test's application context.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun choosingUsdStoresItAndShowsTheTotalInUsd() {
        // One share at the stub's own price, so the start refresh leaves the value at ¥1,436.00.
        runBlocking {
            // The holding goes straight into the database, so no add dialog is involved.
            AssetDatabase.get(app).assetDao().insert(
                AssetAllocation.create("贵州茅台", "600519", 1, 1436.0, "CNY", "SH", AssetTypes.MAINLAND_STOCK),
            )
        }
        rule.waitForText("¥1,436.00")
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("USD").performClick()
        // Waits for the stored preference before leaving the tab, so the portfolio is drawn with
        // the new currency.
        rule.waitUntil { PortfolioPreferences.displayCurrency(app) == "USD" }
        rule.onNodeWithText("组合").performClick()
        // 1436 CNY at the stub's 0.13923 USD per CNY.
        rule.waitForText("$199.93")
        // The CNY amount is still shown beside the USD total.
        rule.waitForText("折合人民币 ¥1,436.00")
    }

    @Test
    fun permissionRequestShowsItsResult() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("开启通知权限").performClick()
        // The button must have requested exactly the notification permission.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The denial is delivered to the activity callback on the UI thread.
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED),
            )
        }
        rule.waitForText("通知权限未开启")
        // Once the permission is granted, a second tap reports it as on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("开启通知权限").performClick()
        rule.waitForText("通知权限已开启")
    }

    @Test
    fun scheduledEventAlarmPostsItsNotificationOnlyWithPermission() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("投资事件提醒").performClick()
        // The event list is built between these two readings, so the first event's reminder must
        // fire one week after a moment inside this window.
        val before = System.currentTimeMillis()
        rule.waitForText("组合复核")
        val after = System.currentTimeMillis()
        // The first set-reminder button belongs to the first event; the notification title checked
        // later confirms it is the portfolio review.
        rule.onAllNodesWithText("设置提醒").onFirst().performClick()
        rule.waitForText("已设置提醒")

        val week = 7L * 24 * 60 * 60 * 1000
        // Other alarms may be scheduled, so only the one whose saved intent targets
        // ReminderReceiver is taken; single fails if there is none or more than one.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == ReminderReceiver::class.java.name
        }
        assertTrue(alarm.triggerAtTime in before + week..after + week)
        val intent = shadowOf(alarm.operation).savedIntent
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The intent the alarm would fire is sent by hand, and idling the main looper lets the
        // receiver run before the count.
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
        // Without the permission nothing is posted.
        assertEquals(0, notifications.allNotifications.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
        // With the permission exactly one notification appears, carrying the event's title and
        // description.
        val posted = notifications.allNotifications.single()
        assertEquals("组合复核", shadowOf(posted).contentTitle)
        assertEquals("复核持仓收益、仓位变化和风险提示。", shadowOf(posted).contentText)
    }
}
