package com.velsalin.android.data

import kotlinx.serialization.json.Json

private const val API_BASE = "https://api.portfolio-service.example/api/"
private const val SEC_BASE = "https://www.sec.gov/"
private const val SEC_DATA_BASE = "https://data.sec.gov/"
private const val FRANKFURTER_URL = "https://api.frankfurter.app/latest?from=CNY&to=USD,HKD"
private const val MAX_QUOTE_REQUESTS = 4
/**
 * Shared parser. It ignores unknown fields and accepts loosely formatted JSON.
 */
val AppJson = Json { ignoreUnknownKeys = true; isLenient = true }
