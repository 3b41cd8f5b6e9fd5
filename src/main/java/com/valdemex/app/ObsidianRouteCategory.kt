/*
 * Route categories, each with a full label, a short label and a stored string name.
 */
package com.valdemex.app

internal enum class ObsidianRouteCategory(val label: String, val shortLabel: String, val storageValue: String) {
    Note("Note", "Note", "note"),
    Task("Task", "Task", "task"),
    Shopping("Shopping", "Shop", "shopping")
}
