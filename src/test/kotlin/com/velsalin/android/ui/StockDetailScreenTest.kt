/*
 * Tests the stock detail screen opened from a portfolio row. A full load shows every analysis
 * section and links to the SEC report search for the ticker. A failing server either falls back to
 * a cached snapshot or shows the error card. Each test saves the holding through the activity's
 * own view model, so the portfolio list picks it up as in normal use.
 */
package com.velsalin.android.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.velsalin.android.MainActivity
import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.data.StockDetailCache
import com.velsalin.android.data.StockDetailSnapshot
import com.velsalin.android.freshApp
import com.velsalin.android.model.AssetAllocation
import com.velsalin.android.model.AssetTypes
import com.velsalin.android.model.Currencies
import com.velsalin.android.model.NewsItem
import com.velsalin.android.stubs.StubServer
import com.velsalin.android.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockDetailScreenTest {
    init {
        freshApp()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The error card text that the failing-server tests look for.
     */
    private val error = "暂时无法读取这只资产的分析数据。"

    /** Saves an Apple holding through the view model and taps its portfolio row. */
    private fun openApple() {
        // ViewModelProvider on the activity returns the activity-scoped instance the screen uses;
        // the code AAPL with the US type later appears as AAPL.US.
        ViewModelProvider(rule.activity)[PortfolioViewModel::class.java].saveAsset(
            AssetAllocation.create("Apple Inc.", "AAPL", 10, 200.0, Currencies.USD, "US", AssetTypes.US_STOCK),
        )
        rule.waitForText("Apple Inc.")
        tap("Apple Inc.")
    }

    /** Refresh is offered once some section is shown, and enabled again when the load is over. */
    private fun awaitLoaded() = rule.waitUntil(10_000) {
        rule.onAllNodes(hasContentDescription("刷新分析") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs the node's click action: on the small Robolectric screen the bottom bar may cover its centre. */
    private fun tap(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Unlike the portfolio test's helper, this does not wait; it fails at once if the text is not
     * yet in the list.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun holdingShowsEverySectionAndReportSearchesSecByTicker() {
        openApple()
        awaitLoaded()
        // Each section heading must be reachable in the list after the load.
        listOf("周线策略与风控", "主要财务指标", "机构评级", "业务与供应链", "最新新闻", "13F 机构调仓").forEach(::scrollTo)
        scrollTo("查看财报原文")
        tap("查看财报原文")
        rule.waitForText("Apple Inc. · AAPL")
        // The report search opens with the holding's code already in the query field.
        rule.onNode(hasSetTextAction() and hasText("股票代码或公司名称")).assert(hasText("AAPL.US"))
        // Going back shows the holding's code and type line again.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("AAPL.US · 美股")
    }

    @Test
    fun failingServerKeepsCachedSnapshot() {
        // The cache is keyed by the normalized code. It is saved before the failing flag is set,
        // so the screen has a snapshot to fall back on.
        StockDetailCache.save(rule.activity, "AAPL.US", StockDetailSnapshot(news = listOf(NewsItem("缓存新闻"))))
        StubServer.failing = true
        openApple()
        awaitLoaded()
        scrollTo("缓存新闻")
        // The cached news shows and no error card appears.
        assertTrue(rule.onAllNodes(hasText(error)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun failingServerWithoutCacheShowsErrorCard() {
        // With no snapshot saved, the failure shows the error card.
        StubServer.failing = true
        openApple()
        rule.waitForText(error)
    }
}
