/*
 * Loads the Microsoft To Do task lists for the given access token, as a suspend function value
 * taking a coroutine scope.
 */
package com.valdemex.app

import kotlinx.coroutines.CoroutineScope

internal class MicrosoftToDoListLoader(
    private val accessToken: String
) : suspend (CoroutineScope) -> List<MicrosoftToDoList> {
    override suspend fun invoke(scope: CoroutineScope): List<MicrosoftToDoList> {
        return MicrosoftToDoDestinationSpec.listTaskLists(accessToken)
    }
}
