/*
 * Produces plain-text send intents pinned to the TickTick package. It falls back to an unpinned
 * send whenever the app is absent, disabled, or resolves no receiving activity.
 */
package com.valdemex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object TickTickDestinationSpec {
    const val packageName = "com.ticktick.task"

    fun isInstalled(context: Context): Boolean =
        try {
            context.packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    fun addTaskIntent(text: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            setPackage(packageName)
        }

    fun shareIntentOrFallback(context: Context, text: String): Intent =
        addTaskIntent(text).takeIf { isInstalled(context) && it.resolveActivity(context.packageManager) != null }
            ?: Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
}
