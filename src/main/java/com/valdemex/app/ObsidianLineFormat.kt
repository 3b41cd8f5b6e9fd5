/*
 * Line prefixes: bullet, unchecked task or none, with stored string names.
 */
package com.valdemex.app

internal enum class ObsidianLineFormat(val label: String, val marker: String, val storageValue: String) {
    Bullet("- ", "- ", "bullet"),
    Task("- [ ] ", "- [ ] ", "task"),
    Plain("Plain", "", "plain")
}
