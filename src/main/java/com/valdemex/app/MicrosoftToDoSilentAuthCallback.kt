/*
 * Handles the result of a silent Microsoft sign-in for a pending To Do action. On success it
 * passes the access token to completeMicrosoftToDoAction, along with the pending action and the
 * list, status, preference, transcript and category state. Any MSAL error instead falls back to
 * acquireMicrosoftToDoInteractively with the same state plus the client app and activity. The
 * callback keeps no state of its own, so both paths act on the same shared values.
 */
package com.valdemex.app

import android.content.SharedPreferences
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalException
import kotlinx.coroutines.CoroutineScope

class MicrosoftToDoSilentAuthCallback internal constructor(
    private val coroutineScope: CoroutineScope,
    private val microsoftToDoPendingAction: MutableState<MicrosoftToDoPendingAction>,
    private val status: MutableState<String>,
    private val microsoftToDoLists: MutableState<List<MicrosoftToDoList>>,
    private val microsoftToDoListId: MutableState<String>,
    private val microsoftToDoListName: MutableState<String>,
    private val prefs: SharedPreferences,
    private val microsoftToDoEnabled: MutableState<Boolean>,
    private val transcript: MutableState<String>,
    private val selectedCategory: MutableState<CaptureCategory>,
    private val app: IMultipleAccountPublicClientApplication,
    private val activity: ComponentActivity
) : SilentAuthenticationCallback {
    override fun onSuccess(authenticationResult: IAuthenticationResult) {
        Log.i("MicrosoftToDo", "Microsoft silent authorization succeeded")
        // The token comes straight from the silent result, so this path shows no sign-in prompt.
        completeMicrosoftToDoAction(
            coroutineScope,
            microsoftToDoPendingAction,
            status,
            microsoftToDoLists,
            microsoftToDoListId,
            microsoftToDoListName,
            prefs,
            microsoftToDoEnabled,
            transcript,
            selectedCategory,
            authenticationResult.accessToken
        )
    }

    override fun onError(exception: MsalException) {
        Log.i("MicrosoftToDo", "Microsoft silent authorization unavailable; starting account selection")
        // Every error type leads to the interactive flow, not only errors that need user input.
        // The activity is passed for that flow's account selection.
        acquireMicrosoftToDoInteractively(
            app,
            activity,
            coroutineScope,
            microsoftToDoPendingAction,
            status,
            microsoftToDoLists,
            microsoftToDoListId,
            microsoftToDoListName,
            prefs,
            microsoftToDoEnabled,
            transcript,
            selectedCategory
        )
    }
}
