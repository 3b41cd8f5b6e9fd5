package com.valdemex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object TodoistDestinationSpec {
    const val packageName = "com.todoist"

    fun isInstalled(context: Context): Boolean =
        try {
            context.packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    fun addTaskIntent(text: String): Intent =
        Intent(
            Intent.ACTION_VIEW,
            Uri.Builder()
                .scheme("todoist")
                .authority("addtask")
                .appendQueryParameter("content", text)
                .build(),
        ).setPackage(packageName)

    fun shareIntentOrFallback(context: Context, text: String): Intent {
        val explicit = addTaskIntent(text)
        // An enabled package can still lack an activity for this link, so both checks are
        // required.
        if (isInstalled(context) && explicit.resolveActivity(context.packageManager) != null) {
            return explicit
        }
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
    }
}
