/*
 * Builds insert-event intents bound to one fixed calendar package, putting the same text in both
 * the title and description extras. Availability and the nullable variant both resolve the intent
 * against the PackageManager, so a missing app or one without a matching activity gives false or
 * null.
 */
package com.valdemex.app

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract

object CalendarDestinationSpec {
    const val packageName = "com.google.android.calendar"
    private const val eventDirectoryMimeType = "vnd.android.cursor.dir/event"

    fun isAvailable(context: Context): Boolean {
        return createInsertIntent("").resolveActivity(context.packageManager) != null
    }

    fun createInsertIntent(text: String): Intent {
        return Intent(Intent.ACTION_INSERT).apply {
            setDataAndType(CalendarContract.Events.CONTENT_URI, eventDirectoryMimeType)
            putExtra(CalendarContract.Events.TITLE, text)
            putExtra(CalendarContract.Events.DESCRIPTION, text)
            setPackage(packageName)
        }
    }

    fun createInsertIntentOrNull(context: Context, text: String): Intent? {
        val intent = createInsertIntent(text)
        // The intent comes back only when some activity can handle it.
        return intent.takeIf { it.resolveActivity(context.packageManager) != null }
    }
}
