/*
 * Exercises the research tabs against the stub server. It covers the SEC filing search by ticker
 * or by name, with its report-only filter and archive links. It also covers the investor-letter
 * list with its category filter, and the 13F manager view with a symbol that has no record. A
 * tapped row is checked through the Intent the activity started, read back from Robolectric's
 * shadow.
 */
package com.velsalin.android.ui

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.velsalin.android.MainActivity
import com.velsalin.android.freshApp
import com.velsalin.android.tapAndAwaitReplies
import com.velsalin.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough that every list row is composed (so a filtered-out row is surely absent) and no row
// sits under the bottom bar, where a tap would land on the bar.
@Config(qualifiers = "h1600dp")
class ResearchScreensTest {
    init {
        freshApp()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The clickable condition picks the tab itself, not another node showing the same label.
     */
    private fun openTab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * Each filing row shows its filing date with this prefix, so counting these nodes counts
     * filings.
     */
    private fun filings() = rule.onAllNodesWithText("提交日", substring = true)

    /** Scrolls the list to the row showing [text], taps it and returns the URL it viewed. */
    private fun tapAndViewedUrl(text: String): String? {
        // Scrolling first composes the row; the intent then checked is the next one the activity
        // started after the tap.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString
    }

    private fun secSearch(query: String) {
        // Replacing the text clears whatever an earlier search left in the field.
        rule.onNodeWithText("股票代码或公司名称").performTextReplacement(query)
        tapAndAwaitReplies(rule.onNodeWithContentDescription("查找"))
    }

    @Test
    fun secSearchListsReportFilingsAndOpensArchive() {
        openTab("财报")
        // Spaces, lower case and the .US suffix are all accepted and resolve to Apple's ticker.
        secSearch(" aapl.us ")
        rule.waitForText("Apple Inc. · AAPL")
        rule.waitForText("10-K")
        // 10-Q, 8-K, Form 4, 10-K, 10-Q: only the three reports stay.
        filings().assertCountEquals(3)
        rule.onAllNodesWithText("8-K").assertCountEquals(0)
        // A report row shows both its filing date and the period it reports on.
        rule.onNodeWithText("提交日 2024-11-01 · 报告期 2024-09-28").assertExists()
        assertEquals(
            "https://www.sec.gov/Archives/edgar/data/320193/000032019324000123/aapl-20240928.htm",
            tapAndViewedUrl("10-K"),
        )

        // A company name works too. For this filer the 20-F counts as a report and the SC 13G/A is
        // filtered out.
        secSearch("alibaba")
        rule.waitForText("Alibaba Group Holding Ltd · BABA")
        rule.waitForText("20-F")
        filings().assertCountEquals(2)
        rule.onAllNodesWithText("SC 13G/A").assertCountEquals(0)
        assertEquals(
            "https://www.sec.gov/Archives/edgar/data/1577552/000110465924064501/baba-20240331x20f.htm",
            tapAndViewedUrl("20-F"),
        )

        // A query that matches no SEC company shows the not-found message instead of a list.
        secSearch("ZZZZ")
        rule.waitForText("没有找到对应的 SEC 公司")
    }

    @Test
    fun lettersLoadFilterByCategoryAndOpen() {
        openTab("投资信")
        // The letters load as soon as the tab opens, and the reload button is offered.
        rule.waitForText("2024 年致股东信")
        rule.onNodeWithText("重新加载投资信").assertExists()
        rule.onNodeWithText("基金信").performClick()
        // Waiting for the shareholder letter to disappear makes sure the category filter has taken
        // effect before the next checks.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("2024 年致股东信").fetchSemanticsNodes().isEmpty() }
        rule.waitForText("2025 年一季度基金信")
        rule.onAllNodesWithText("关于泡沫的备忘录").assertCountEquals(0)
        // The tap targets the row's English title.
        assertEquals("https://letters.stub.example/maple-2025q1", tapAndViewedUrl("Q1 2025 Investor Letter"))
    }

    @Test
    fun thirteenFShowsManagersAndNoRecord() {
        openTab("13F")
        // The field starts filled with AAPL.US, so the first query needs no typing.
        rule.onNodeWithText("AAPL.US").assertExists()
        tapAndAwaitReplies(rule.onNodeWithContentDescription("查询"))
        rule.waitForText("APPLE INC · AAPL.US")
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("Harbor Ridge Capital").assertExists()
        rule.onNodeWithText("increased").assertExists()
        rule.onNodeWithText("2,000,000.00 / 1,500,000.00").assertExists()
        rule.onNodeWithText("Riverstone Partners").assertExists()

        // A symbol with no record shows the empty message, and the earlier managers are removed.
        rule.onNodeWithText("证券代码，例如 NVDA").performTextReplacement("NVDA")
        tapAndAwaitReplies(rule.onNodeWithContentDescription("查询"))
        rule.waitForText("没有记录，请调整输入")
        rule.onAllNodesWithText("Harbor Ridge Capital").assertCountEquals(0)
    }
}
