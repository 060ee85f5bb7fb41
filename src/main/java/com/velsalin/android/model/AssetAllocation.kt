/*
 * Models one holding as a data class whose derived properties look up a currency symbol through
 * Currencies.symbol, map the asset type to a Chinese display label, and build a market-suffixed
 * trading symbol. The create factory trims the name, uppercases the code and sets value to count
 * times unitPrice, while the primary constructor stores value exactly as passed.
 * normalizeAssetCode returns null for an empty code, a malformed code or an unknown asset type.
 */
package com.velsalin.android.model

import java.util.UUID

data class AssetAllocation(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val value: Double,
    val assetCode: String,
    val count: Int,
    val date: Long = System.currentTimeMillis(),
    val unitPrice: Double,
    val currency: String,
    val exchange: String,
    val assetType: String,
) {
    val currencySymbol: String
        get() = Currencies.symbol(currency)

    val assetTypeDisplayName: String
        get() = when (assetType) {
            AssetTypes.MAINLAND_STOCK -> "A股"
            AssetTypes.US_STOCK -> "美股"
            AssetTypes.HK_STOCK -> "港股"
            AssetTypes.FUND -> "基金"
            else -> assetType
        }

    val tradingSymbol: String?
        get() = normalizeAssetCode(assetCode, assetType)

    companion object {
        fun create(
            name: String,
            assetCode: String,
            count: Int,
            unitPrice: Double,
            currency: String,
            exchange: String,
            assetType: String,
        ): AssetAllocation =
            AssetAllocation(
                name = name.trim(),
                value = count * unitPrice,
                assetCode = assetCode.trim().uppercase(),
                count = count,
                unitPrice = unitPrice,
                currency = currency,
                exchange = exchange,
                assetType = assetType,
            )

        // Mainland stocks and funds get "600519" to "600519.SH" and "sz000001" to "000001.SZ";
        // input already ending in .SH or .SZ comes back unchanged, with no digit check.
        fun normalizeAssetCode(raw: String, assetType: String): String? {
            val upper = raw.trim().uppercase()
            if (upper.isEmpty()) return null
            return when (assetType) {
                AssetTypes.MAINLAND_STOCK,
                AssetTypes.FUND -> {
                    if (upper.endsWith(".SH") || upper.endsWith(".SZ")) return upper
                    // Without an explicit prefix, codes starting with 5, 6 or 9 are Shanghai listings
                    val market = if (
                        upper.startsWith("SH") ||
                        (!upper.startsWith("SZ") && (upper.startsWith("5") || upper.startsWith("6") || upper.startsWith("9")))
                    ) "SH" else "SZ"
                    // A leading SH or SZ is removed before the six-digit test, so "SH60051"
                    // returns null.
                    val base = (if (upper.startsWith("SH") || upper.startsWith("SZ")) upper.drop(2) else upper)
                        .takeIf { it.matches(Regex("^[0-9]{6}$")) }
                        ?: return null
                    "$base.$market"
                }
                AssetTypes.US_STOCK -> {
                    // "AAPL" becomes "AAPL.US" and "BRK.B" becomes "BRK.B.US"; the pattern accepts
                    // only letters, digits, dots and hyphens before the suffix.
                    val code = if (upper.endsWith(".US")) upper else "$upper.US"
                    code.takeIf { it.matches(Regex("^[A-Z0-9.\\-]+\\.US$")) }
                }
                AssetTypes.HK_STOCK -> {
                    // "HK00700" and "0700.HK" both parse to 700, dropping leading zeros to give
                    // "700.HK"; zero or non-numeric input returns null.
                    val number = upper.removeSuffix(".HK").removePrefix("HK").toIntOrNull()
                        ?.takeIf { it > 0 }
                        ?: return null
                    "$number.HK"
                }
                else -> null
            }
        }
    }
}
