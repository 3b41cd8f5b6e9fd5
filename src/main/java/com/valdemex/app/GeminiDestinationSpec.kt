/*
 * Builds text share intents for Gemini. If Gemini is not installed or cannot receive the intent,
 * it falls back to an unbound share intent carrying the same text and title.
 */
package com.valdemex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

internal object GeminiDestinationSpec {
    const val GEMINI_PACKAGE = "com.google.android.apps.bard"

    fun isInstalled(context: Context): Boolean {
        return try {
            // The result is ignored. Finding the package at all counts as installed, even if it is
            // disabled.
            context.packageManager.getApplicationInfo(GEMINI_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun createGeminiShareIntent(text: String, title: String? = null): Intent {
        // setPackage returns the same intent, so the extras from the shared builder are kept and
        // only the target is narrowed.
        return createShareIntent(text, title).setPackage(GEMINI_PACKAGE)
    }

    fun createShareIntentWithFallback(
        context: Context,
        text: String,
        title: String? = null,
    ): Intent {
        val geminiIntent = createGeminiShareIntent(text, title)
        // Requires both the install check and a resolving activity. Otherwise it returns the
        // intent from the shared builder with no package set.
        return if (isInstalled(context) && geminiIntent.resolveActivity(context.packageManager) != null) {
            geminiIntent
        } else {
            createShareIntent(text, title)
        }
    }

    private fun createShareIntent(text: String, title: String?): Intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        // A null title adds neither extra. An empty string still adds both title and subject.
        if (title != null) {
            putExtra(Intent.EXTRA_TITLE, title)
            putExtra(Intent.EXTRA_SUBJECT, title)
        }
    }
}
