/*
 * Keeps the user's settings in one private SharedPreferences file and exposes each one as a
 * Compose MutableState that saves itself on every assignment. PreferenceState wraps a plain
 * mutableStateOf, so reads recompose as usual, and it calls a save lambda after each write. The
 * textState, booleanState and enumState helpers pick the matching preference getter and putter,
 * and enumValue maps stored strings back to entries by their storageValue. Obsidian routes are
 * stored field by field and rebuilt into one ObsidianRoute state. AppSettings reads every value
 * once when it is constructed, and defaults apply only to keys that have never been written.
 */
package com.valdemex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * ValdeMexApp opens this file with MODE_PRIVATE, and every key used in this file lives in it.
 */
internal const val PREFS_NAME = "valdemex_settings"

/**
 * A state that writes each new value to SharedPreferences as it is set.
 */
internal class PreferenceState<T>(initial: T, private val save: (T) -> Unit) : MutableState<T> {
    /**
     * Holds the in-memory value so that Compose tracks reads of value; after construction the
     * preferences are only written, never read back.
     */
    private val state = mutableStateOf(initial)
    override var value: T
        get() = state.value
        set(newValue) {
            // The state is updated before saving, so the UI sees the new value even though apply
            // writes to disk asynchronously.
            state.value = newValue
            // Every assignment saves, including one that sets the same value again.
            save(newValue)
        }

    override fun component1(): T = value
    /**
     * The returned setter goes through value, so writes made through destructuring are saved too.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * getString is given a non-null default, so a missing key yields that default; an empty string is
 * the default unless a caller passes another.
 */
internal fun SharedPreferences.textState(key: String, default: String = "") =
    PreferenceState(getString(key, default)!!) { edit().putString(key, it).apply() }

internal fun SharedPreferences.booleanState(key: String, default: Boolean) =
    PreferenceState(getBoolean(key, default)) { edit().putBoolean(key, it).apply() }

/**
 * Matches the stored string against each entry's storageValue; a missing key, or a string that no
 * entry produces, gives the default. For ObsidianTargetType, a stored "daily_note" yields
 * DailyNote, while a stored "daily" yields the default.
 */
internal fun <T> SharedPreferences.enumValue(key: String, entries: List<T>, default: T, storageValue: (T) -> String): T =
    getString(key, null)?.let { stored -> entries.firstOrNull { storageValue(it) == stored } } ?: default

/**
 * Saves storageValue rather than the enum name, so an entry can be renamed as long as its
 * storageValue stays the same.
 */
internal fun <T> SharedPreferences.enumState(key: String, entries: List<T>, default: T, storageValue: (T) -> String) =
    PreferenceState(enumValue(key, entries, default, storageValue)) { edit().putString(key, storageValue(it)).apply() }

/**
 * Called once when AppSettings is built. Several flags depend on whether a matching app is
 * installed or available at that moment, but a flag only matters for a kind that has no stored
 * value.
 */
internal fun destinationDefaults(context: Context) = DestinationDefaults(
    obsidianEnabled = true,
    shareEnabled = true,
    clipboardEnabled = true,
    chatGptEnabled = ChatGPTDestinationSpec.isInstalled(context.packageManager),
    claudeEnabled = false,
    geminiEnabled = GeminiDestinationSpec.isInstalled(context),
    todoistEnabled = TodoistDestinationSpec.isInstalled(context),
    tickTickEnabled = TickTickDestinationSpec.isInstalled(context),
    slackEnabled = false,
    notionEnabled = NotionDestinationSpec.isInstalled(context),
    teamsEnabled = TeamsDestinationSpec.isInstalled(context),
    evernoteEnabled = EvernoteDestinationSpec.isInstalled(context),
    googleCalendarEnabled = CalendarDestinationSpec.isAvailable(context)
)

/** The flags follow DestinationKind's order; the kinds after GoogleCalendar have none and start off. */
internal fun DestinationDefaults.isEnabled(kind: DestinationKind): Boolean = listOf(
    obsidianEnabled, shareEnabled, clipboardEnabled, chatGptEnabled, claudeEnabled, geminiEnabled, todoistEnabled,
    tickTickEnabled, slackEnabled, notionEnabled, teamsEnabled, evernoteEnabled, googleCalendarEnabled
).getOrElse(kind.ordinal) { false }

/**
 * Built from the enum constant's name, for example "enabled_Obsidian". Renaming a DestinationKind
 * constant changes its key, so the flag stored under the old key would no longer be read.
 */
internal fun enabledKey(kind: DestinationKind) = "enabled_${kind.name}"

/**
 * Notes go to the daily note; tasks and shopping to their preset files, each line with its own marker.
 */
private fun defaultObsidianRoute(category: ObsidianRouteCategory) = ObsidianRoute(
    if (category == ObsidianRouteCategory.Note) ObsidianTargetType.DailyNote else ObsidianTargetType.File,
    ObsidianFilePresets.entries.find { it.name == category.name }?.path ?: "",
    ObsidianInsertMode.Append,
    "",
    ObsidianSectionMode.None,
    if (category == ObsidianRouteCategory.Task) ObsidianLineFormat.Task else ObsidianLineFormat.Bullet,
    category == ObsidianRouteCategory.Note
)

/**
 * Each route field is kept under "obsidian_<category>_<field>", enums under their storageValue.
 */
internal fun obsidianRouteState(prefs: SharedPreferences, category: ObsidianRouteCategory): MutableState<ObsidianRoute> {
    // The prefix ends with an underscore, so each field key is this prefix plus a field name such
    // as "file_path".
    val key = "obsidian_${category.storageValue}_"
    // Each field falls back to its own default, so a route with only some keys stored combines
    // stored fields with default ones.
    val default = defaultObsidianRoute(category)
    // Arguments are positional, in ObsidianRoute's order: target type, file path, insert mode,
    // heading, section mode, line format, prepend time.
    val route = ObsidianRoute(
        prefs.enumValue(key + "target_type", ObsidianTargetType.entries, default.targetType) { it.storageValue },
        prefs.getString(key + "file_path", default.filePath)!!,
        prefs.enumValue(key + "insert_mode", ObsidianInsertMode.entries, default.insertMode) { it.storageValue },
        prefs.getString(key + "heading", default.heading)!!,
        prefs.enumValue(key + "section_mode", ObsidianSectionMode.entries, default.sectionMode) { it.storageValue },
        prefs.enumValue(key + "line_format", ObsidianLineFormat.entries, default.lineFormat) { it.storageValue },
        prefs.getBoolean(key + "prepend_current_time", default.prependCurrentTime)
    )
    // Any change to a route writes all seven fields in one batch, so the stored fields come from
    // the same route value.
    return PreferenceState(route) {
        prefs.edit()
            .putString(key + "target_type", it.targetType.storageValue)
            .putString(key + "file_path", it.filePath)
            .putString(key + "insert_mode", it.insertMode.storageValue)
            .putString(key + "heading", it.heading)
            .putString(key + "section_mode", it.sectionMode.storageValue)
            .putString(key + "line_format", it.lineFormat.storageValue)
            .putBoolean(key + "prepend_current_time", it.prependCurrentTime)
            .apply()
    }
}

/**
 * The settings the user edits, each saved as it changes.
 */
internal class AppSettings(val prefs: SharedPreferences, defaults: DestinationDefaults) {
    /**
     * Every property below reads its stored value once, here, when AppSettings is constructed.
     */
    val themeMode = prefs.enumState("theme_mode", ThemeMode.entries, ThemeMode.PremiumDark) { it.storageValue }
    /**
     * One persisted switch per DestinationKind. getValue on this map cannot miss, because every
     * entry is present.
     */
    val enabled = DestinationKind.entries.associateWith { prefs.booleanState(enabledKey(it), defaults.isEnabled(it)) }
    /**
     * One route state per ObsidianRouteCategory, each kept under its own key prefix.
     */
    val obsidianRoutes = ObsidianRouteCategory.entries.associateWith { obsidianRouteState(prefs, it) }
    val webhookUrl = prefs.textState("webhook_url")
    val webhookHeaders = prefs.textState("webhook_headers")
    val googleTasksListId = prefs.textState("google_tasks_list_id")
    val googleTasksListName = prefs.textState("google_tasks_list_name")
    val googleDocsTargetMode =
        prefs.enumState("google_docs_target_mode", GoogleDocsTargetMode.entries, GoogleDocsTargetMode.New) { it.storageValue }
    val googleDocsInsertMode =
        prefs.enumState("google_docs_insert_mode", GoogleDocsInsertMode.entries, GoogleDocsInsertMode.Append) { it.storageValue }
    /**
     * "ValdeMex notes" is used until the user types another name.
     */
    val googleDocsNewDocumentName = prefs.textState("google_docs_new_document_name", "ValdeMex notes")
    val googleDocsDocumentId = prefs.textState("google_docs_document_id")
    val googleDocsDocumentName = prefs.textState("google_docs_document_name")
    /**
     * Uses the same key constants that completeMicrosoftToDoAction also writes to the preferences
     * directly.
     */
    val microsoftToDoListId = prefs.textState(MICROSOFT_TO_DO_LIST_ID)
    val microsoftToDoListName = prefs.textState(MICROSOFT_TO_DO_LIST_NAME)
}
