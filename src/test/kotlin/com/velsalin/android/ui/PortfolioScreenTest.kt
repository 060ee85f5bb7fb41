/*
 * Drives the portfolio screen through MainActivity against the stub server. It covers two-currency
 * holdings with their converted total and risk lines, a merged repeat buy, a refused zero count,
 * editing and deleting a row, and a manual refresh that succeeds and then fails. Each step first
 * waits for the previous dialog, list row or refresh, because the screen answers asynchronously.
 * An action on a closing dialog or a disabled button would be lost.
 */
package com.velsalin.android.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.velsalin.android.MainActivity
import com.velsalin.android.freshApp
import com.velsalin.android.stubs.StubServer
import com.velsalin.android.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortfolioScreenTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * the rule below is built.
     */
    init {
        freshApp()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // A dialog closes once the view model's save has finished.
    private fun awaitNoDialog() = rule.waitUntil(10_000) { rule.onAllNodesWithText("保存").fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for any earlier dialog to close, then picks type and currency by their visible labels
     * and types the code.
     */
    private fun openAdd(type: String, currency: String, code: String) {
        awaitNoDialog()
        rule.onNodeWithContentDescription("添加持仓").performClick()
        rule.onNodeWithText(type).performClick()
        rule.onNodeWithText(currency).performClick()
        rule.onNodeWithText("代码").performTextInput(code)
    }

    /**
     * Name and price are typed only when given. The count is replaced, not appended, because after
     * a refused save the dialog stays open with the old count still in its field.
     */
    private fun fillAndSave(count: String, name: String? = null, price: String? = null) {
        name?.let { rule.onNodeWithText("名称").performTextInput(it) }
        price?.let { rule.onNodeWithText("单位价格").performTextInput(it) }
        rule.onNodeWithText("数量").performTextReplacement(count)
        rule.onNodeWithText("保存").performClick()
    }

    // Waits until the list holds [text] and scrolls to it; the list composes only the rows on screen.
    private fun scrollTo(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        // performScrollToNode throws while no matching row exists, so the failure is caught and
        // the wait tries again.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    // The list runs on under the bottom bar; scrolled to its end, the row sits above the bar.
    private fun clickRowButton(description: String) {
        awaitNoDialog()
        // Scrolling to the unvalued-holdings line brings the list to its end first.
        scrollTo("无法估值")
        rule.onNodeWithContentDescription(description).performClick()
    }

    // Waits out the silent first refresh (the button is disabled while a refresh runs).
    private fun awaitRefreshIdle() = rule.waitUntil(10_000) {
        // Matches only an enabled refresh button, so the wait ends once no refresh is running.
        rule.onAllNodes(hasContentDescription("刷新") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun addsHoldingsInTwoCurrenciesWithTotalRiskAndMerge() {
        openAdd("美股", "USD", "aapl")
        // The lookup fills name and price from the stub quote for the code.
        rule.onNodeWithText("查询").performClick()
        rule.waitForText("Apple Inc.")
        rule.onNodeWithText("201.45").assertExists()
        fillAndSave("10")
        openAdd("港股", "HKD", "00700")
        fillAndSave("100", name = "腾讯控股", price = "512.5")

        // 10 × 201.45 USD and 100 × 512.5 HKD at the stub rates, in CNY.
        scrollTo("¥61,360.73")
        // Apple's weight follows from the total: 14,468.86 / 61,360.73 is 23.58%, leaving 76.42%
        // for the Hong Kong holding.
        listOf(
            "Apple Inc. 23.58%", "AAPL.US · 美股", "10 × $201.45", "14,468.86",
            "700.HK · 港股", "100 × HK$512.50", "46,891.87", "集中度较高", "最大持仓",
        ).forEach(::scrollTo)

        // A second buy of the same code, type and currency joins the first row, keeping its name.
        openAdd("美股", "USD", "AAPL")
        fillAndSave("5", name = "苹果", price = "201.45")
        scrollTo("15 × $201.45")
    }

    @Test
    fun refusesZeroCountThenChangesCountAndDeletes() {
        openAdd("A股", "CNY", "600519")
        // The zero count is refused and the dialog stays open, so the next call only replaces the
        // count and keeps the typed name and price.
        fillAndSave("0", name = "贵州茅台", price = "1436")
        scrollTo("保存失败：持仓数量必须大于零")
        fillAndSave("100")
        scrollTo("100 × ¥1,436.00")

        // Editing uses the same count field; a zero count is refused here too, with the update
        // error.
        clickRowButton("修改数量")
        fillAndSave("0")
        scrollTo("更新失败：持仓数量必须大于零")
        fillAndSave("200")
        scrollTo("200 × ¥1,436.00")
        // 200 × 1,436 = 287,200, the new total.
        scrollTo("¥287,200.00")

        clickRowButton("删除")
        // The confirmation names the holding, and once confirmed the empty-portfolio text shows.
        rule.onNodeWithText("确定删除「贵州茅台」吗？").assertExists()
        rule.onNodeWithText("确认删除").performClick()
        scrollTo("还没有持仓")
    }

    @Test
    fun refreshUpdatesPriceNameAndWeeklyWarning() {
        // Without this wait the click could land on the button while the start-up refresh still
        // disables it.
        awaitRefreshIdle()
        openAdd("美股", "USD", "NVDA")
        fillAndSave("10", name = "英伟达", price = "100")
        scrollTo("10 × $100.00")

        rule.onNodeWithContentDescription("刷新").performClick()
        // The stub quote replaces both the typed price of 100 and the typed name.
        scrollTo("10 × $135.40")
        scrollTo("NVIDIA Corporation")
        // 135.4 against a weekly close of 121.0
        scrollTo("本周 +11.90%", substring = true)
        rule.onNodeWithText("更新于", substring = true).assertExists()

        // From here every stub request answers 503, so the refresh fails and the row keeps the
        // last price.
        StubServer.failing = true
        // Waits for the earlier refresh to end so the second click is not lost.
        awaitRefreshIdle()
        rule.onNodeWithContentDescription("刷新").performClick()
        scrollTo("刷新失败，已保留上次数据：请求失败（HTTP 503）")
        scrollTo("10 × $135.40")
    }
}
