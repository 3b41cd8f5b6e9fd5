/*
 * Holds one on/off flag per destination as an immutable value, so a full set of defaults can be
 * compared or copied with changes.
 */
package com.valdemex.app

internal data class DestinationDefaults(
    val obsidianEnabled: Boolean,
    val shareEnabled: Boolean,
    val clipboardEnabled: Boolean,
    val chatGptEnabled: Boolean,
    val claudeEnabled: Boolean,
    val geminiEnabled: Boolean,
    val todoistEnabled: Boolean,
    val tickTickEnabled: Boolean,
    val slackEnabled: Boolean,
    val notionEnabled: Boolean,
    val teamsEnabled: Boolean,
    val evernoteEnabled: Boolean,
    val googleCalendarEnabled: Boolean,
)
