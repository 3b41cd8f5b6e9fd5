/*
 * Append or prepend position, with the stored string form of each.
 */
package com.valdemex.app

internal enum class ObsidianInsertMode(val label: String, val storageValue: String) {
    Append("Append", "append"),
    Prepend("Prepend", "prepend")
}
