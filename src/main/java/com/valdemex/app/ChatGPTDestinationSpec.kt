/*
 * Builds plain-text share intents, bound to one fixed package when that app is present, enabled
 * and resolves the send intent. In any other case it falls back to an unbound send intent.
 */
package com.valdemex.app

import android.content.Intent
import android.content.pm.PackageManager

object ChatGPTDestinationSpec {
    const val packageName = "com.openai.chatgpt"

    fun explicitShareIntent(text: String, title: String? = null): Intent {
        return shareIntent(text, title).apply {
            setPackage(packageName)
        }
    }

    fun isInstalled(packageManager: PackageManager): Boolean {
        return try {
            // An installed but disabled app counts as not installed. A missing package throws
            // NameNotFoundException, which maps to false.
            packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun shareIntentOrFallback(
        packageManager: PackageManager,
        text: String,
        title: String? = null
    ): Intent {
        val explicitIntent = explicitShareIntent(text, title)
        return if (
            isInstalled(packageManager) &&
            explicitIntent.resolveActivity(packageManager) != null
        ) {
            explicitIntent
        } else {
            shareIntent(text, title)
        }
    }

    private fun shareIntent(text: String, title: String?): Intent {
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            // A title, when given, goes into both the title and subject extras.
            if (title != null) {
                putExtra(Intent.EXTRA_TITLE, title)
                putExtra(Intent.EXTRA_SUBJECT, title)
            }
        }
    }
}
