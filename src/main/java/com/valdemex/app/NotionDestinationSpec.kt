/*
 * Builds plain-text share intents aimed at the Notion package, falling back to an untargeted
 * ACTION_SEND when Notion is missing, disabled or can't resolve it.
 */
package com.valdemex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object NotionDestinationSpec {
    const val packageName = "notion.id"

    fun isInstalled(context: Context): Boolean =
        try {
            // An installed but disabled app counts as not installed; a missing package throws
            // NameNotFoundException, mapped to false.
            context.packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun shareIntent(text: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            setPackage(packageName)
        }

    fun shareIntentOrFallback(context: Context, text: String): Intent {
        val notionIntent = shareIntent(text)
        // Both checks must pass; otherwise the intent carries no package, so the system chooses
        // any handler.
        return if (isInstalled(context) && notionIntent.resolveActivity(context.packageManager) != null) {
            notionIntent
        } else {
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
        }
    }
}
