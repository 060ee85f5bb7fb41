/*
 * Holds four strings: form, filing date, report date and a URL.
 */
package com.velsalin.android.ui

internal data class SecDocument(
    val form: String,
    val filingDate: String,
    val reportDate: String,
    val url: String,
)
