/*
 * Opens an investor letter's source URL with an ACTION_VIEW intent, packaged as a no-argument
 * callback for click handlers.
 */
package com.velsalin.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.velsalin.android.model.InvestorLetter

internal class OpenLetterAction(
    private val context: Context,
    private val letter: InvestorLetter,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(letter.sourceURLString)))
    }
}
