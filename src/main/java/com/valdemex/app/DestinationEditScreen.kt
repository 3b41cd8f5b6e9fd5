/*
 * Shows the destination settings as one scrolling column in which every control writes straight
 * into an AppSettings state, so each edit is saved as soon as it is made. The loaded Google Tasks
 * and Microsoft To Do lists arrive as MutableState, so when a connect callback fills them, their
 * chips appear on the next recomposition. Obsidian routes are edited by copying the current route
 * value with one field changed and assigning the whole copy back.
 */
package com.valdemex.app

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun DestinationEditScreen(
    settings: AppSettings,
    googleTasksLists: MutableState<List<GoogleTaskList>>,
    microsoftToDoLists: MutableState<List<MicrosoftToDoList>>,
    connectGoogleTasks: () -> Unit,
    connectMicrosoftToDo: () -> Unit,
    onBack: () -> Unit
) {
    // The column has to scroll because each Obsidian route category alone adds nine controls.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Button(onBack) { Text("Back") }
        DestinationKind.entries.forEach { kind ->
            val enabled = settings.enabled.getValue(kind)
            Row {
                Text(kind.label, Modifier.weight(1f))
                // The test tag carries the kind's enum name, for example "enabled Obsidian".
                Switch(enabled.value, { enabled.value = it }, Modifier.testTag("enabled ${kind.name}"))
            }
        }
        // value is a snapshot read at composition. Each control copies it with one field changed
        // and assigns the copy, which saves every field of the route.
        settings.obsidianRoutes.forEach { (category, route) ->
            val value = route.value
            Text("Obsidian ${category.label}")
            EnumChooser(ObsidianTargetType.entries, value.targetType, { it.label }) { route.value = value.copy(targetType = it) }
            OutlinedTextField(value.filePath, { route.value = value.copy(filePath = it) }, label = { Text("File") })
            // A preset chip is selected only when the file path equals its path exactly. A typed
            // path that matches no preset leaves none selected, and tapping a preset replaces the
            // typed path.
            EnumChooser(ObsidianFilePresets.entries, ObsidianFilePresets.entries.find { it.path == value.filePath }, { it.label }) {
                route.value = value.copy(filePath = it.path)
            }
            EnumChooser(ObsidianInsertMode.entries, value.insertMode, { it.label }) { route.value = value.copy(insertMode = it) }
            OutlinedTextField(value.heading, { route.value = value.copy(heading = it) }, label = { Text("Heading") })
            EnumChooser(ObsidianSectionMode.entries, value.sectionMode, { it.label }) { route.value = value.copy(sectionMode = it) }
            EnumChooser(ObsidianLineFormat.entries, value.lineFormat, { it.label }) { route.value = value.copy(lineFormat = it) }
            Row {
                Text("Prepend time", Modifier.weight(1f))
                Switch(value.prependCurrentTime, { route.value = value.copy(prependCurrentTime = it) })
            }
        }
        Text("Webhook")
        OutlinedTextField(settings.webhookUrl.value, { settings.webhookUrl.value = it }, label = { Text("Webhook URL") })
        OutlinedTextField(settings.webhookHeaders.value, { settings.webhookHeaders.value = it }, label = { Text("Headers (Name: value)") })
        Text("Google Docs: ${settings.googleDocsDocumentName.value}")
        EnumChooser(GoogleDocsTargetMode.entries, settings.googleDocsTargetMode.value, { it.label }) { settings.googleDocsTargetMode.value = it }
        OutlinedTextField(settings.googleDocsNewDocumentName.value, { settings.googleDocsNewDocumentName.value = it },
            label = { Text("New document name") })
        EnumChooser(GoogleDocsInsertMode.entries, settings.googleDocsInsertMode.value, { it.label }) { settings.googleDocsInsertMode.value = it }
        Text("Google Tasks: ${settings.googleTasksListName.value}")
        Button(connectGoogleTasks) { Text("Connect Google Tasks") }
        // Before any list load the list is empty and no chips show, and a stored id missing from
        // the loaded list selects nothing. Choosing a list stores both its id and its title.
        EnumChooser(googleTasksLists.value, googleTasksLists.value.find { it.id == settings.googleTasksListId.value }, { it.title }) {
            settings.googleTasksListId.value = it.id
            settings.googleTasksListName.value = it.title
        }
        // The stored name is shown, so it is visible even before the lists are loaded again.
        Text("Microsoft To Do: ${settings.microsoftToDoListName.value}")
        Button(connectMicrosoftToDo) { Text("Connect Microsoft To Do") }
        EnumChooser(microsoftToDoLists.value, microsoftToDoLists.value.find { it.id == settings.microsoftToDoListId.value }, { it.displayName }) {
            settings.microsoftToDoListId.value = it.id
            settings.microsoftToDoListName.value = it.displayName
        }
    }
}
