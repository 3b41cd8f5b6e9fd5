/*
 * Builds send intents for text, aimed at the Evernote package or at any handler.
 * shareIntentOrFallback chooses between the two.
 */
package com.valdemex.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

internal object EvernoteDestinationSpec {
    const val packageName = "com.evernote"

    fun isInstalled(context: Context): Boolean {
        return try {
            // Uses the app's enabled flag, so an installed but disabled package counts as not
            // installed. A missing package gives false.
            context.packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isSupported(context: Context): Boolean = false

    /**
     * The same text fills the ClipData label and content, title, subject and body. Delivery is
     * pinned to the Evernote package.
     */
    fun shareIntent(text: String): Intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        clipData = ClipData.newPlainText(text, text)
        putExtra(Intent.EXTRA_TITLE, text)
        putExtra(Intent.EXTRA_SUBJECT, text)
        putExtra(Intent.EXTRA_TEXT, text)
        setPackage(packageName)
    }

    fun shareIntentOrFallback(context: Context, text: String): Intent {
        val evernoteIntent = shareIntent(text)
        // Both checks must pass. Because isSupported returns false for every context, the generic
        // intent below is the one returned.
        val shouldUseEvernote = isSupported(context) &&
            evernoteIntent.resolveActivity(context.packageManager) != null
        if (shouldUseEvernote) return evernoteIntent

        // Carries only EXTRA_TEXT and no package, so the system chooses the receiving app.
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
    }
}
