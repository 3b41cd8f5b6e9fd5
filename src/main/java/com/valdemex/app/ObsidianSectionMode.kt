/*
 * Section placement: none, right after a heading, or at the section's end.
 */
package com.valdemex.app

internal enum class ObsidianSectionMode(val label: String, val storageValue: String) {
    None("No section", "none"),
    AfterHeading("After ##", "after_heading"),
    EndOfSection("Section end", "end_of_section")
}
