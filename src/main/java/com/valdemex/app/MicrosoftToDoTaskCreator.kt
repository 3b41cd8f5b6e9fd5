/*
 * Creates one Microsoft To Do task with a fixed title. The list id is read from state when invoked
 * rather than when built, so a later list selection still applies.
 */
package com.valdemex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MicrosoftToDoTaskCreator(
    private val accessToken: String,
    private val taskTitle: String,
    private val microsoftToDoListId: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MicrosoftToDoDestinationSpec.createTask(
            accessToken,
            microsoftToDoListId.value,
            taskTitle
        )
    }
}
