/*
 * Capture categories, each with a full label, short label and storage value.
 */
package com.valdemex.app

internal enum class CaptureCategory(
    val label: String,
    val shortLabel: String,
    val storageValue: String
) {
    IdeaNote("Idea/Note", "Note", "idea_note"),
    Task("Task", "Task", "task"),
    Shopping("Shopping", "Shop", "shopping")
}
