/*
 * Lists every destination the app can send text to, each with a display name, a short description
 * of how text is delivered, and a one-character icon.
 */
package com.valdemex.app

/**
 * Icons are not unique: TickTick, GoogleTasks and MicrosoftToDo all use "✓". Many entries also
 * share the detail "Android share", so neither field identifies an entry.
 */
internal enum class DestinationKind(val label: String, val detail: String, val icon: String) {
    Obsidian("Obsidian", "Configured route", "O"),
    GoogleKeep("Google Keep", "Android share", "K"),
    Clipboard("Clipboard", "Clipboard", "C"),
    ChatGPT("ChatGPT", "Open a new AI conversation", "G"),
    Claude("Claude", "Open a new AI conversation", "A"),
    Gemini("Gemini", "Open a new AI conversation", "✦"),
    Todoist("Todoist", "Android share", "T"),
    TickTick("TickTick", "Android share", "✓"),
    Slack("Slack", "Android share", "S"),
    Notion("Notion", "Android share", "N"),
    Teams("Microsoft Teams", "Android share", "M"),
    Evernote("Evernote", "Android share", "E"),
    GoogleCalendar("Google Calendar", "Create event", "▣"),
    GoogleTasks("Google Tasks", "Create task", "✓"),
    GoogleDocs("Google Docs", "Append to document", "▤"),
    MicrosoftToDo("Microsoft To Do", "Create task", "✓"),
    Webhook("Webhook", "HTTPS POST", "↗"),
}
