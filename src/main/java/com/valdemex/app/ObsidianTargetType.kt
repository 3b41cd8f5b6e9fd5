package com.valdemex.app

/**
 * Where a route writes: a file at its path, or today's daily note.
 */
internal enum class ObsidianTargetType(val label: String, val storageValue: String) {
    File("File", "file"),
    DailyNote("Daily note", "daily_note")
}
