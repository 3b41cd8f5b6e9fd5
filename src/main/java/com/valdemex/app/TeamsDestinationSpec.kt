/*
 * Builds plain-text send intents aimed at the Teams package. It falls back to an intent with no
 * package when Teams is missing, disabled, or has no activity for the send.
 */
package com.valdemex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object TeamsDestinationSpec {
    const val packageName = "com.microsoft.teams"

    fun isInstalled(context: Context): Boolean =
        try {
            // A package that is installed but disabled counts as not installed, because the
            // enabled flag is what gets returned.
            context.packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    fun shareIntent(text: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            setPackage(packageName)
        }

    fun shareIntentOrFallback(context: Context, text: String): Intent =
        shareIntent(text).takeIf { isInstalled(context) && it.resolveActivity(context.packageManager) != null }
            ?: Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
}
