package com.velsalin.android.ui

import com.velsalin.android.model.BusinessProfile
import com.velsalin.android.model.Financials
import com.velsalin.android.model.NewsItem
import com.velsalin.android.model.Ratings
import com.velsalin.android.model.StrategyLevels
import com.velsalin.android.model.ThirteenFResponse

/**
 * Each field keeps its own success or failure.
 */
internal data class DetailResults(
    val financials: Result<Financials>,
    val ratings: Result<Ratings>,
    val news: Result<List<NewsItem>>,
    val profile: Result<BusinessProfile>,
    val strategy: Result<StrategyLevels>,
    val thirteenF: Result<ThirteenFResponse>,
)
