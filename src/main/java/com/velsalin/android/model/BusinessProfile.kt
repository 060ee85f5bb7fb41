/*
 * Models a symbol's business profile for kotlinx serialization; only symbol is required, so input
 * lacking the other keys decodes them as null or empty lists.
 */
package com.velsalin.android.model

import kotlinx.serialization.Serializable

@Serializable
data class BusinessProfile(
    val symbol: String,
    val updatedAt: String? = null,
    val source: String? = null,
    val sourceURL: String? = null,
    val businessMix: List<BusinessMixItem> = emptyList(),
    val marketMix: List<BusinessMixItem> = emptyList(),
    val listedCustomers: List<ListedRelationship> = emptyList(),
    val listedSuppliers: List<ListedRelationship> = emptyList(),
)
