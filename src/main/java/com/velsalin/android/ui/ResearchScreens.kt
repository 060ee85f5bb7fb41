package com.velsalin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.model.InvestorLetter
import com.velsalin.android.model.SecRecentFilings
import com.velsalin.android.model.SecTickerEntry
import com.velsalin.android.model.ThirteenFResponse
import kotlinx.coroutines.launch

internal val ColorWarning = Color(0xFF9A6700)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FinancialReportScreen(
    viewModel: PortfolioViewModel,
    contentPadding: PaddingValues,
    initialQuery: String? = null,
    onBack: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on initialQuery, so a new initial query replaces whatever the user typed.
    var query by remember(initialQuery) { mutableStateOf(initialQuery.orEmpty()) }
    var company by remember { mutableStateOf<SecTickerEntry?>(null) }
    var documents by remember { mutableStateOf<List<SecDocument>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    fun search() {
        if (query.isBlank()) return
        scope.launch {
            isLoading = true
            error = null
            runCatching {
                val tickers = viewModel.repository().secTickers().values
                // For example, " brk.b.us " becomes "BRK-B", so it compares equal to the SEC
                // ticker form.
                val normalized = normalizeSecTicker(query)
                // The first entry in map order wins. The title check uses the raw trimmed query,
                // not the normalized one, so a name fragment can match before a later exact
                // ticker.
                val match = tickers.firstOrNull {
                    normalizeSecTicker(it.ticker ?: "") == normalized || it.title?.contains(query.trim(), ignoreCase = true) == true
                } ?: throw IllegalArgumentException("没有找到对应的 SEC 公司")
                company = match
                // SEC submissions are looked up by a ten-digit CIK, so 320193 becomes
                // "0000320193". A null CIK throws here, and runCatching shows its message.
                val cik = match.cik?.toString()?.padStart(10, '0') ?: error("公司 CIK 不可用")
                val submission = viewModel.repository().secSubmissions(cik)
                documents = submission.filings?.recent.toDocuments(cik)
            }.onFailure { error = it.message ?: "财报查询失败" }
            // This runs after runCatching, so the spinner clears on both success and failure.
            isLoading = false
        }
    }
    // This searches automatically only for a non-blank initial query, and again whenever it
    // changes.
    LaunchedEffect(initialQuery) { if (!initialQuery.isNullOrBlank()) search() }
    Scaffold(topBar = { TopAppBar(title = { Text("公司做账") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = pad.calculateTopPadding(), end = 16.dp, bottom = contentPadding.calculateBottomPadding() + 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                FinancialReportSearchBar(query = query, onQueryChange = { query = it }, loading = isLoading, onSearch = { search() })
            }
            if (isLoading) item { LoadingCard() }
            error?.let { item { ErrorText(it) } }
            company?.let { item { CompanyHeader(it) } }
            // The hint shows only when idle with no results and no error.
            if (!isLoading && documents.isEmpty() && error == null) item { EmptyState("输入股票代码或公司名称查询 SEC 财报原文。") }
            items(documents) { document -> FinancialReportDocumentItem(document, context) }
        }
    }
}

// SEC 代码统一为大写，去掉 ".US" 后缀，并用 '-' 代替 '.'
private fun normalizeSecTicker(value: String): String = value.trim().uppercase().removeSuffix(".US").replace('.', '-')

// 只保留年报/季报类表格，最多 20 条
private fun SecRecentFilings?.toDocuments(cik: String): List<SecDocument> {
    val recent = this ?: return emptyList()
    // Iteration follows the form array. A shorter parallel array makes getOrNull drop that row,
    // and missing dates become "".
    return recent.form.indices.mapNotNull { index ->
        val form = recent.form.getOrNull(index) ?: return@mapNotNull null
        if (form !in setOf("10-K", "10-Q", "20-F", "6-K")) return@mapNotNull null
        val accession = recent.accessionNumber.getOrNull(index) ?: return@mapNotNull null
        val primary = recent.primaryDocument.getOrNull(index) ?: return@mapNotNull null
        SecDocument(
            form,
            recent.filingDate.getOrNull(index) ?: "",
            recent.reportDate.getOrNull(index) ?: "",
            "https://www.sec.gov/Archives/edgar/data/${cik.trimStart('0').ifEmpty { "0" }}/${accession.replace("-", "")}/$primary"
        )
    }.take(20)
}

@Composable
fun InvestorLettersScreen(viewModel: PortfolioViewModel, contentPadding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf<String?>(null) }
    var letters by remember { mutableStateOf<List<InvestorLetter>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    fun load() {
        scope.launch {
            isLoading = true
            error = null
            // A blank query is sent as null, not as an empty string.
            runCatching { viewModel.repository().investorLetters(query.takeIf { it.isNotBlank() }, category) }
                .onSuccess { letters = it }
                .onFailure { error = it.message ?: "投资信请求失败" }
            isLoading = false
        }
    }
    LaunchedEffect(Unit) { load() }
    Scaffold(topBar = { InvestorLettersTopBar(onRefresh = { load() }) }) { pad ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = pad.calculateTopPadding(), end = 16.dp, bottom = contentPadding.calculateBottomPadding() + 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                InvestorLettersSearchBar(
                    query = query,
                    onQueryChange = { query = it },
                    category = category,
                    onCategoryChange = { category = it },
                    loading = isLoading,
                    onSearch = { load() }
                )
            }
            if (isLoading) item { LoadingCard() }
            error?.let { item { ErrorText(it) } }
            // Letter ids must be unique, because LazyColumn throws on duplicate keys.
            items(letters, key = { it.id }) { letter -> InvestorLetterItem(letter, context) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThirteenFScreen(viewModel: PortfolioViewModel, contentPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    var symbol by remember { mutableStateOf("AAPL.US") }
    var response by remember { mutableStateOf<ThirteenFResponse?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    fun load() {
        scope.launch {
            isLoading = true
            error = null
            // This clears the old result first, so a failed load never leaves stale holdings on
            // screen.
            response = null
            // Only case and surrounding spaces are normalized, so "aapl.us" becomes "AAPL.US". The
            // SEC-style ticker rewriting is not applied here.
            val result = runCatching { viewModel.repository().thirteenF(symbol.trim().uppercase()) }.getOrNull()
            // A thrown exception and an empty activity list both end up as the same message,
            // because getOrNull discards the exception.
            if (!result?.activities.isNullOrEmpty()) response = result else error = "没有记录，请调整输入"
            isLoading = false
        }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("13F 持仓") }) }) { pad ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = pad.calculateTopPadding(), end = 16.dp, bottom = contentPadding.calculateBottomPadding() + 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { ThirteenFSearchBar(symbol = symbol, onSymbolChange = { symbol = it }, loading = isLoading, onSearch = { load() }) }
            if (isLoading) item { LoadingCard() }
            error?.let { item { ErrorText(it) } }
            response?.let { value ->
                item { ThirteenFSummary(value, symbol) }
                items(value.activities) { activity -> ThirteenFActivityItem(activity) }
            }
        }
    }
}
