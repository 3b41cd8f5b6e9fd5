/*
 * Loads the Google Tasks lists for the given access token, as a suspend function value taking a
 * coroutine scope.
 */
package com.valdemex.app

import kotlinx.coroutines.CoroutineScope

internal class GoogleTasksListLoader(
    private val accessToken: String
) : suspend (CoroutineScope) -> List<GoogleTaskList> {
    override suspend fun invoke(scope: CoroutineScope): List<GoogleTaskList> {
        return GoogleTasksDestinationSpec.listTaskLists(accessToken)
    }
}
