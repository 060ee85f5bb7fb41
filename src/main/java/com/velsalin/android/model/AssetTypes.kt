/*
 * String keys for the asset types that AssetAllocation branches on.
 */
package com.velsalin.android.model

object AssetTypes {
    const val MAINLAND_STOCK: String = "Shanghai_SZ_Stock"
    const val US_STOCK: String = "US_Stock"
    const val HK_STOCK: String = "HK_Stock"
    const val FUND: String = "Fund"
}
