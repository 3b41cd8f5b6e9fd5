/*
 * Preset Obsidian file paths, each paired with a display label.
 */
package com.valdemex.app

internal enum class ObsidianFilePresets(val label: String, val path: String) {
    ShoppingList("Shopping List", "Projects/Shopping List.md"),
    Task("Task", "Task.md"),
    Shopping("Shopping", "Shopping.md")
}
