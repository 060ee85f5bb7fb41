/*
 * Serializable bundle of the detail data StockDetailCache keeps for one symbol. Each field has a
 * default, so partial snapshots encode and decode.
 */
package com.velsalin.android.data

import com.velsalin.android.model.BusinessProfile
import com.velsalin.android.model.Financials
import com.velsalin.android.model.NewsItem
import com.velsalin.android.model.Ratings
import com.velsalin.android.model.StrategyLevels
import com.velsalin.android.model.ThirteenFResponse
import kotlinx.serialization.Serializable

@Serializable
data class StockDetailSnapshot(
    val financials: Financials? = null,
    val ratings: Ratings? = null,
    val news: List<NewsItem> = emptyList(),
    val profile: BusinessProfile? = null,
    val strategy: StrategyLevels? = null,
    val thirteenF: ThirteenFResponse? = null,
)
