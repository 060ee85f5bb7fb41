/*
 * When invoked, opens a filing's URL with an ACTION_VIEW intent, so the system chooses an app to
 * display it.
 */
package com.velsalin.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenDocumentAction(
    private val context: Context,
    private val document: SecDocument
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(document.url)
            )
        )
    }
}
