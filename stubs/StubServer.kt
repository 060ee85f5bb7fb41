package com.velsalin.android.stubs

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl

/**
 * Stand-in for the three outside servers (portfolio service under /api/, Frankfurter-style rates under /rates/,
 * SEC under /sec/ and /sec-data/), served in-process on 127.0.0.1 for tests and local runs. Every answer is
 * looked up from the request's own parameters; unknown symbols, CIKs and currencies get 404.
 *
 * Data files, read from the class path at /stubs/data/ (source folder stubs/data):
 * - quotes.json, strategy-levels.json, financials.json, ratings.json, news.json, business-profiles.json,
 *   thirteenf.json: objects keyed by trading symbol (AAPL.US, NVDA.US, 700.HK, 600519.SH, 510300.SH, 000001.SZ).
 * - investor-letters.json: list of letters, filtered by q/category and cut at limit.
 * - rates.json: each currency's value in USD; any base converts to any listed target.
 * - company_tickers.json: SEC ticker map as served; submissions.json: SEC submissions keyed by ten-digit CIK.
 */
object StubServer {
    /** When true every request answers 503. */
    @Volatile var failing: Boolean = false
    private var base: String? = null
    private val files = ConcurrentHashMap<String, JsonElement>()
    private val symbolFiles = mapOf(
        "quote" to "quotes.json",
        "strategy-levels" to "strategy-levels.json",
        "financials" to "financials.json",
        "ratings" to "ratings.json",
        "news" to "news.json",
        "business-profile" to "business-profiles.json",
        "thirteenf/activities" to "thirteenf.json",
    )
    private val submissionPath = Regex("/sec-data/submissions/CIK(\\d{10})\\.json")

    /** Starts the server once per class loader, points `portfolio.server` at it and returns its base URL. */
    @Synchronized
    fun start(): String {
        val url = base ?: MockWebServer().let { server ->
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (failing) reply(503, message("stub server failing")) else route(request)
            }
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            "http://127.0.0.1:${server.port}"
        }
        base = url
        System.setProperty("portfolio.server", url)
        return url
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.url
        val path = url.encodedPath
        val api = path.removePrefix("/api/")
        return when {
            request.method != "GET" -> reply(405, message("only GET"))
            api in symbolFiles -> {
                val symbol = url.queryParameter("symbol")?.trim()?.uppercase()
                    ?: return reply(400, message("symbol required"))
                found(data(symbolFiles.getValue(api)).jsonObject[symbol])
            }
            api == "investor-letters" -> reply(200, letters(url).toString())
            path == "/rates/latest" -> rates(url)
            path == "/sec/files/company_tickers.json" -> found(data("company_tickers.json"))
            submissionPath.matches(path) ->
                found(data("submissions.json").jsonObject[submissionPath.find(path)!!.groupValues[1]])
            else -> reply(404, message("no route $path"))
        }
    }

    private fun letters(url: HttpUrl): JsonArray {
        val query = url.queryParameter("q")?.trim().orEmpty()
        val category = url.queryParameter("category")
        val limit = url.queryParameter("limit")?.toIntOrNull()?.coerceAtLeast(0) ?: 50
        return JsonArray(
            data("investor-letters.json").jsonArray.filter { element ->
                val letter = element.jsonObject
                val text = listOf("title", "summary", "organization", "author").map { letter.text(it) } +
                    letter["topics"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
                (category == null || letter.text("category") == category) &&
                    text.any { it.contains(query, ignoreCase = true) }
            }.take(limit),
        )
    }

    private fun rates(url: HttpUrl): MockResponse {
        val table = data("rates.json").jsonObject
        val usdValue = table.getValue("usdValue").jsonObject.mapValues { it.value.jsonPrimitive.content.toDouble() }
        val from = (url.queryParameter("from") ?: "EUR").trim().uppercase()
        val targets = url.queryParameter("to")?.split(',')?.map { it.trim().uppercase() }?.filter { it.isNotEmpty() }
            ?: usdValue.keys.toList()
        val unknown = (targets + from).filter { it !in usdValue }
        if (unknown.isNotEmpty()) return reply(404, message("unknown currency ${unknown.joinToString()}"))
        val body = buildJsonObject {
            put("amount", 1.0)
            put("base", from)
            put("date", table.text("date"))
            putJsonObject("rates") {
                targets.filter { it != from }.forEach { put(it, (usdValue.getValue(from) / usdValue.getValue(it) * 1e5).roundToLong() / 1e5) }
            }
        }
        return reply(200, body.toString())
    }

    private fun data(file: String): JsonElement = files.getOrPut(file) {
        val stream = StubServer::class.java.getResourceAsStream("/stubs/data/$file") ?: error("missing /stubs/data/$file")
        Json.parseToJsonElement(stream.use { it.readBytes().decodeToString() })
    }

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    private fun found(body: JsonElement?): MockResponse =
        if (body == null) reply(404, message("not found")) else reply(200, body.toString())

    private fun message(text: String): String = buildJsonObject { put("message", text) }.toString()

    private fun reply(code: Int, body: String): MockResponse =
        MockResponse(code, headersOf("Content-Type", "application/json; charset=utf-8"), body)
}
