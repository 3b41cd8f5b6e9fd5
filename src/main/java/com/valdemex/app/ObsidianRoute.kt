/*
 * Bundles target, file, position, section, line format and time-prefix settings for one route.
 */
package com.valdemex.app

internal data class ObsidianRoute(
    val targetType: ObsidianTargetType,
    val filePath: String,
    val insertMode: ObsidianInsertMode,
    val heading: String,
    val sectionMode: ObsidianSectionMode,
    val lineFormat: ObsidianLineFormat,
    val prependCurrentTime: Boolean
)
