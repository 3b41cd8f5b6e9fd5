/*
 * Carries out a Microsoft To Do action once MSAL sign-in yields an access token. The caller first
 * stores the pending action. Then acquireMicrosoftToDoInteractively, or a silent callback, obtains
 * a token and hands it to completeMicrosoftToDoAction. That function loads the lists or creates a
 * task on the IO dispatcher and updates the shared Compose states. Success, error and cancellation
 * each end by resetting the pending action to None.
 */
package com.valdemex.app

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AppSettings reads these keys, and completeMicrosoftToDoAction also writes them directly when a
 * list is chosen.
 */
internal const val MICROSOFT_TO_DO_LIST_ID = "microsoft_to_do_list_id"
internal const val MICROSOFT_TO_DO_LIST_NAME = "microsoft_to_do_list_name"
/**
 * Used by both the interactive request here and the silent request in ValdeMexApp.
 */
internal val microsoftToDoScopes = listOf("Tasks.ReadWrite")

/**
 * After a send, the status names the destination, the transcript is cleared and the category reset.
 */
internal fun markSent(
    kind: DestinationKind,
    status: MutableState<String>,
    transcript: MutableState<String>,
    selectedCategory: MutableState<CaptureCategory>
) {
    status.value = "Sent to ${kind.label}."
    transcript.value = ""
    // IdeaNote is the category that a fresh capture starts with.
    selectedCategory.value = CaptureCategory.IdeaNote
}

/**
 * Runs the pending action with the token: LoadLists keeps the chosen list (the first one when none
 * of them is chosen yet), SendTask creates the task from the transcript.
 */
internal fun completeMicrosoftToDoAction(
    coroutineScope: CoroutineScope,
    microsoftToDoPendingAction: MutableState<MicrosoftToDoPendingAction>,
    status: MutableState<String>,
    microsoftToDoLists: MutableState<List<MicrosoftToDoList>>,
    microsoftToDoListId: MutableState<String>,
    microsoftToDoListName: MutableState<String>,
    prefs: SharedPreferences,
    microsoftToDoEnabled: MutableState<Boolean>,
    transcript: MutableState<String>,
    selectedCategory: MutableState<CaptureCategory>,
    accessToken: String
) {
    coroutineScope.launch {
        try {
            // The action is read when the coroutine runs, not when the token arrived.
            when (microsoftToDoPendingAction.value) {
                MicrosoftToDoPendingAction.LoadLists -> {
                    val lists = withContext(Dispatchers.IO, MicrosoftToDoListLoader(accessToken))
                    microsoftToDoLists.value = lists
                    // Keeps the stored list if it is still among the loaded ones, and otherwise
                    // picks the first. An empty result chooses nothing and leaves the stored list
                    // and the enabled flag untouched.
                    val chosen = lists.firstOrNull { it.id == microsoftToDoListId.value } ?: lists.firstOrNull()
                    if (chosen != null) {
                        microsoftToDoListId.value = chosen.id
                        microsoftToDoListName.value = chosen.displayName
                        // The states passed in save themselves as well, so this direct write
                        // stores the same id and name under the same keys.
                        prefs.edit().putString(MICROSOFT_TO_DO_LIST_ID, chosen.id)
                            .putString(MICROSOFT_TO_DO_LIST_NAME, chosen.displayName).apply()
                        // Loading a list switches this destination on.
                        microsoftToDoEnabled.value = true
                    }
                    status.value = "Microsoft To Do list: ${chosen?.displayName ?: "none"}"
                }
                MicrosoftToDoPendingAction.SendTask -> {
                    // The transcript is read at this moment, and the list id is passed as a state.
                    withContext(Dispatchers.IO, MicrosoftToDoTaskCreator(accessToken, transcript.value, microsoftToDoListId))
                    markSent(DestinationKind.MicrosoftToDo, status, transcript, selectedCategory)
                }
                MicrosoftToDoPendingAction.None -> Unit
            }
        } catch (error: Exception) {
            // Any exception from either action lands here, and the pending action is still reset
            // below.
            status.value = "Microsoft To Do failed: ${error.message}"
        }
        // Runs after both success and failure, so a later sign-in never repeats an action that has
        // finished.
        microsoftToDoPendingAction.value = MicrosoftToDoPendingAction.None
    }
}

internal fun acquireMicrosoftToDoInteractively(
    app: IMultipleAccountPublicClientApplication,
    activity: ComponentActivity,
    coroutineScope: CoroutineScope,
    microsoftToDoPendingAction: MutableState<MicrosoftToDoPendingAction>,
    status: MutableState<String>,
    microsoftToDoLists: MutableState<List<MicrosoftToDoList>>,
    microsoftToDoListId: MutableState<String>,
    microsoftToDoListName: MutableState<String>,
    prefs: SharedPreferences,
    microsoftToDoEnabled: MutableState<Boolean>,
    transcript: MutableState<String>,
    selectedCategory: MutableState<CaptureCategory>
) {
    // MSAL calls back when sign-in ends. onSuccess passes the token on, while errors and
    // cancellation only set the status and clear the pending action.
    val callback = object : AuthenticationCallback {
        override fun onSuccess(authenticationResult: IAuthenticationResult) {
            completeMicrosoftToDoAction(
                coroutineScope, microsoftToDoPendingAction, status, microsoftToDoLists, microsoftToDoListId,
                microsoftToDoListName, prefs, microsoftToDoEnabled, transcript, selectedCategory,
                authenticationResult.accessToken
            )
        }

        override fun onError(exception: MsalException) {
            status.value = "Microsoft sign-in failed: ${exception.message}"
            microsoftToDoPendingAction.value = MicrosoftToDoPendingAction.None
        }

        override fun onCancel() {
            status.value = "Microsoft sign-in was cancelled."
            microsoftToDoPendingAction.value = MicrosoftToDoPendingAction.None
        }
    }
    // The activity hosts the sign-in UI, and the scopes are the same ones asked for silently.
    app.acquireToken(
        AcquireTokenParameters.Builder().startAuthorizationFromActivity(activity)
            .withScopes(microsoftToDoScopes).withCallback(callback).build()
    )
}
