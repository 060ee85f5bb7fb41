/*
 * Builds three Compose research screens: an SEC filing lookup, an investor-letter list and a 13F
 * holdings-change view. Each screen keeps its query, loading flag, error and result in remembered
 * MutableState holders. It passes those same holders to a top-level loader (searchFinancialReport,
 * loadLetters, loadThirteenF). The loader launches a coroutine in the screen's scope, sets
 * loading, clears the error, calls the view model's repository, and writes back either results or
 * a message. The LazyColumn recomposes from those states, showing a progress card, an error item
 * and result cards as each state allows.
 */
package com.velsalin.android.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velsalin.android.PortfolioViewModel
import com.velsalin.android.model.InvestorLetter
import com.velsalin.android.model.SecRecentFilings
import com.velsalin.android.model.SecTickerEntry
import com.velsalin.android.model.ThirteenFActivity
import com.velsalin.android.model.ThirteenFResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val ColorWarning = Color(0xFF9A6700)

/**
 * Holds state as MutableState objects rather than plain values so the loader and search card can
 * write into them. The delegated vals below only read them for this composition.
 */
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
    // Keyed on initialQuery, so arriving with a new initial query replaces whatever text was
    // typed. A null initialQuery starts the field empty.
    val queryState = remember(initialQuery) { mutableStateOf(initialQuery.orEmpty()) }
    val companyState = remember { mutableStateOf<SecTickerEntry?>(null) }
    val company by companyState
    val documentsState = remember { mutableStateOf<List<SecDocument>>(emptyList()) }
    val documents by documentsState
    val loadingState = remember { mutableStateOf(false) }
    val isLoading by loadingState
    // An empty string means no error.
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    // Binds every state holder once, so the launched effect and any other caller run the same
    // search against the same state.
    fun search() = searchFinancialReport(
        scope = scope,
        query = queryState,
        loading = loadingState,
        error = errorState,
        viewModel = viewModel,
        company = companyState,
        documents = documentsState
    )
    // Runs again only when initialQuery changes; a null or blank value skips the search, leaving
    // the empty-state hint visible.
    LaunchedEffect(initialQuery) { if (!initialQuery.isNullOrBlank()) search() }
    Scaffold(topBar = { TopAppBar(title = { Text("公司做账") }, navigationIcon = { FinancialReportBackButton(onBack)() }) }) { pad ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = pad.calculateTopPadding(), end = 16.dp, bottom = contentPadding.calculateBottomPadding() + 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                with(FinancialReportSearchCard(query = queryState, scope = scope, viewModel = viewModel, loading = loadingState, error = errorState, company = companyState, documents = documentsState)) { invoke() }
            }
            if (isLoading) item { LoadingCard() }
            if (error.isNotBlank()) item { with(FinancialReportErrorItem(error)) { invoke() } }
            company?.let { item { with(FinancialReportCompanyItem(it)) { invoke() } } }
            // The hint needs all three conditions: not loading, no documents and no error. A
            // matched company whose filings all fall outside the kept forms still shows its card
            // above this hint.
            if (!isLoading && documents.isEmpty() && error.isBlank()) item { EmptyState("输入股票代码或公司名称查询 SEC 财报原文。") }
            items(documents) { document -> FinancialReportDocumentItem(document, context) }
        }
    }
}

/**
 * Matches the query against the SEC ticker list, records the company, then fetches its submissions
 * and keeps the annual and quarterly filings as documents. Results and errors reach the UI only
 * through the passed holders.
 */
internal fun searchFinancialReport(
    scope: CoroutineScope,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    viewModel: PortfolioViewModel,
    company: MutableState<SecTickerEntry?>,
    documents: MutableState<List<SecDocument>>
) {
    // These delegates read and write the holders directly, so the values seen inside the coroutine
    // are those current when each line runs.
    val query by query
    var isLoading by loading
    var error by error
    var company by company
    var documents by documents
    // A blank query launches nothing, so the previous company, documents and error stay on screen.
    if (query.isBlank()) return
    scope.launch {
        isLoading = true
        error = ""
        // Any failure in the block, including a repository exception or the thrown no-match error,
        // becomes the error text. Earlier company and documents values are not cleared here.
        runCatching {
            val tickers = viewModel.repository().secTickers().values
            // For example " brk.b.us " normalizes to "BRK-B", which then equals a ticker listed as
            // "BRK.B".
            val normalized = normalizeSecTicker(query)
            // The first entry in the map's iteration order wins. A ticker equal after
            // normalization or a title containing the trimmed query, ignoring case, both count as
            // matches.
            val match = tickers.firstOrNull {
                normalizeSecTicker(it.ticker ?: "") == normalized || it.title?.contains(query.trim(), ignoreCase = true) == true
            } ?: throw IllegalArgumentException("没有找到对应的 SEC 公司")
            company = match
            val cik = match.cik?.toString()?.padStart(10, '0') ?: error("公司 CIK 不可用")
            val submission = viewModel.repository().secSubmissions(cik)
            documents = submission.filings?.recent.toDocuments(cik)
        }.onFailure { error = it.message ?: "财报查询失败" }
        // Reached on both success and failure because runCatching has already absorbed any
        // exception.
        isLoading = false
    }
}

@Composable
private fun LoadingCard() {
    Card { LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp)) }
}

@Composable
private fun EmptyState(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 24.dp))
}

@Composable
private fun FinancialReportDocumentItem(document: SecDocument, context: Context) {
    Card(Modifier.fillMaxWidth().clickable { OpenDocumentAction(context, document)() }) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(document.form, fontWeight = FontWeight.SemiBold)
            Text("提交日 ${document.filingDate} · 报告期 ${document.reportDate}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// SEC 代码统一为大写，去掉 ".US" 后缀，并用 '-' 代替 '.'
private fun normalizeSecTicker(value: String): String = value.trim().uppercase().removeSuffix(".US").replace('.', '-')

// 只保留年报/季报类表格，最多 20 条
private fun SecRecentFilings?.toDocuments(cik: String): List<SecDocument> {
    // A missing filings block yields no documents rather than an error.
    val recent = this ?: return emptyList()
    // The recent filings are parallel arrays indexed by the form list. getOrNull guards against
    // any array being shorter, and an entry lacking an accession number or primary document is
    // dropped. The 20-item limit applies after filtering, in array order.
    return recent.form.indices.mapNotNull { index ->
        val form = recent.form.getOrNull(index) ?: return@mapNotNull null
        // Matching is exact, so amended forms such as "10-K/A" are left out.
        if (form !in setOf("10-K", "10-Q", "20-F", "6-K")) return@mapNotNull null
        val accession = recent.accessionNumber.getOrNull(index) ?: return@mapNotNull null
        val primary = recent.primaryDocument.getOrNull(index) ?: return@mapNotNull null
        // The archive path uses the CIK without leading zeros and the accession number without
        // dashes. For example, CIK "0000320193" with accession "0000320193-23-000106" gives
        // ".../data/320193/000032019323000106/<primary>". An all-zero CIK becomes "0".
        SecDocument(
            form,
            recent.filingDate.getOrNull(index) ?: "",
            recent.reportDate.getOrNull(index) ?: "",
            "https://www.sec.gov/Archives/edgar/data/${cik.trimStart('0').ifEmpty { "0" }}/${accession.replace("-", "")}/$primary"
        )
    }.take(20)
}

/**
 * Unlike the other two screens, the error here is nullable, with null meaning no error.
 */
@Composable
fun InvestorLettersScreen(viewModel: PortfolioViewModel, contentPadding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val queryState = remember { mutableStateOf("") }
    val categoryState = remember { mutableStateOf<String?>(null) }
    val lettersState = remember { mutableStateOf<List<InvestorLetter>>(emptyList()) }
    val letters by lettersState
    val loadingState = remember { mutableStateOf(false) }
    val isLoading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    fun load() = loadLetters(scope, loadingState, errorState, viewModel, queryState, categoryState, lettersState)
    // Loads once on first composition with the blank query and null category.
    LaunchedEffect(Unit) { load() }
    // Refresh reruns the load with whatever query and category the holders hold at that moment.
    Scaffold(topBar = { InvestorLettersTopBar(onRefresh = { load() }) }) { pad ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = pad.calculateTopPadding(), end = 16.dp, bottom = contentPadding.calculateBottomPadding() + 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                InvestorLettersItemContent(
                    scope = scope,
                    viewModel = viewModel,
                    queryState = queryState,
                    categoryState = categoryState,
                    loadingState = loadingState,
                    errorState = errorState,
                    lettersState = lettersState
                ).invoke(this)
            }
            if (isLoading) item { LoadingCard() }
            error?.let { item { ErrorItemContent(it).invoke(this) } }
            // Letter ids serve as list keys, so they must be unique within one result, since
            // LazyColumn rejects duplicate keys.
            items(letters, key = { it.id }) { letter -> InvestorLetterItem(letter, context) }
        }
    }
}

/**
 * Passes a blank query as null and the category unchanged. On failure the previous letters stay
 * listed beneath the error item.
 */
internal fun loadLetters(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    viewModel: PortfolioViewModel,
    queryState: MutableState<String>,
    categoryState: MutableState<String?>,
    lettersState: MutableState<List<InvestorLetter>>
) {
    val query by queryState
    val category by categoryState
    var letters by lettersState
    var isLoading by loadingState
    var error by errorState
    scope.launch {
        isLoading = true
        error = null
        runCatching { viewModel.repository().investorLetters(query.takeIf { it.isNotBlank() }, category) }
            .onSuccess { letters = it }
            .onFailure { error = it.message ?: "投资信请求失败" }
        isLoading = false
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InvestorLettersTopBar(onRefresh: () -> Unit) {
    TopAppBar(
        title = { Text("投资信") },
        actions = {
            IconButton(onClick = onRefresh) {
                Icon(Icons.Rounded.Refresh, contentDescription = "刷新")
            }
        }
    )
}

@Composable
private fun InvestorLetterItem(letter: InvestorLetter, context: Context) {
    Card(Modifier.fillMaxWidth().clickable { OpenLetterAction(context, letter)() }) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(letter.title, fontWeight = FontWeight.SemiBold)
            Text("${letter.organization} · ${letter.author} · ${letter.publishedDate}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(letter.summary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/**
 * The symbol field starts as "AAPL.US", but this screen launches no load itself, so the list stays
 * empty until loadThirteenF runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThirteenFScreen(viewModel: PortfolioViewModel, contentPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    val symbolState = remember { mutableStateOf("AAPL.US") }
    val symbol by symbolState
    val responseState = remember { mutableStateOf<ThirteenFResponse?>(null) }
    val response by responseState
    val loadingState = remember { mutableStateOf(false) }
    val isLoading by loadingState
    // An empty string means no error.
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    Scaffold(topBar = { TopAppBar(title = { Text("13F 持仓") }) }) { pad ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = pad.calculateTopPadding(), end = 16.dp, bottom = contentPadding.calculateBottomPadding() + 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { with(ThirteenFSearchCardItem(scope, viewModel, symbolState, loadingState, errorState, responseState)) { invoke() } }
            if (isLoading) item { LoadingCard() }
            if (error.isNotBlank()) item { with(ThirteenFErrorItem(error)) { invoke() } }
            // The summary reads the live symbol state, so after the field is edited the fallback
            // label shows the edited text, not the loaded symbol.
            response?.let { value ->
                item { ThirteenFSummary(value, symbol) }
                items(value.activities) { activity -> ThirteenFActivityItem(activity) }
            }
        }
    }
}

/**
 * Clears the old response before fetching, so stale holdings vanish at once. The symbol is trimmed
 * and uppercased, e.g. " aapl.us " becomes "AAPL.US". Unlike the SEC lookup, the ".US" suffix is
 * kept.
 */
internal fun loadThirteenF(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    responseState: MutableState<ThirteenFResponse?>,
    viewModel: PortfolioViewModel,
    symbolState: MutableState<String>
) {
    val symbol by symbolState
    var response by responseState
    var isLoading by loadingState
    var error by errorState
    scope.launch {
        isLoading = true
        error = ""
        response = null
        // getOrNull swallows any exception, so a failed request and an empty activity list produce
        // the same message.
        val result = runCatching { viewModel.repository().thirteenF(symbol.trim().uppercase()) }.getOrNull()
        if (!result?.activities.isNullOrEmpty()) response = result else error = "没有记录，请调整输入"
        isLoading = false
    }
}

@Composable
private fun ThirteenFSummary(response: ThirteenFResponse, symbol: String) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            SectionTitle("${response.security?.issuerName ?: "未知证券"} · ${response.security?.symbol ?: symbol}")
            KeyValueRow("最新报告期", response.latestReportDate ?: "暂无")
            KeyValueRow("上一报告期", response.previousReportDate ?: "暂无")
            KeyValueRow("机构数量", response.activities.size.toString())
        }
    }
}

@Composable
private fun ThirteenFActivityItem(activity: ThirteenFActivity) {
    // Each missing number shows "-". Shares and values are printed as latest / previous pairs, and
    // values stay in thousands as the label says.
    val change = activity.change
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(activity.manager?.name ?: "未知机构", fontWeight = FontWeight.SemiBold)
            Text(change?.type ?: "变化", color = MaterialTheme.colorScheme.onSurfaceVariant)
            KeyValueRow("持股 最新 / 上期", "${change?.latestShares?.let(::formatAmount) ?: "-"} / ${change?.previousShares?.let(::formatAmount) ?: "-"}")
            KeyValueRow("市值(千美元) 最新 / 上期", "${change?.latestValueThousands?.let(::formatAmount) ?: "-"} / ${change?.previousValueThousands?.let(::formatAmount) ?: "-"}")
        }
    }
}
