package com.velsalin.android.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Each field keeps its own success or failure, and the JSON ones may succeed with null.
 */
private data class DetailResults(
    val financials: Result<JsonArray?>,
    val ratings: Result<JsonArray?>,
    val news: Result<JsonArray?>,
    val profile: Result<JsonObject?>,
    val strategy: Result<String>,
    val thirteenF: Result<List<String>>,
)
