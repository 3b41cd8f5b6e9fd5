/*
 * Hosts the whole app as one composable. The capture screen takes dictated or typed text,
 * classifyCapture suggests its category, and send routes the text to the chosen destination. Local
 * destinations go out as intents (share, Obsidian advanced-uri, calendar insert) or straight to
 * the clipboard. Webhook, Google Tasks, Google Docs and Microsoft To Do run on coroutines, the
 * last three after getting a token from AccountManager or MSAL. Screen state lives in remembered
 * MutableStates, persistent settings live in AppSettings, currentScreen picks the screen to draw,
 * and the status line reports progress and failures.
 */
package com.valdemex.app

import android.Manifest
import android.accounts.AccountManager
import android.content.*
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.microsoft.identity.client.*
import com.microsoft.identity.client.IPublicClientApplication.LoadAccountsCallback
import com.microsoft.identity.client.exception.MsalException
import java.time.LocalTime
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * isQuickMicIntent compares an intent's action against this string.
 */
internal const val QUICK_MIC_ACTION = "com.valdemex.app.action.QUICK_MIC"
/**
 * The "oauth2:" prefix makes AccountManager return an OAuth access token for the scope that
 * follows.
 */
internal const val GOOGLE_TASKS_SCOPE = "oauth2:https://www.googleapis.com/auth/tasks"
internal const val GOOGLE_DOCS_SCOPE = "oauth2:https://www.googleapis.com/auth/documents"

/** The intent of the quick-mic launcher shortcut in res/xml/shortcuts.xml. */
fun isQuickMicIntent(intent: Intent?): Boolean = intent?.action == QUICK_MIC_ACTION

/**
 * The ten colors are passed by position in AppPalette's constructor order, and the theme below
 * reads them by name.
 */
internal fun ThemeMode.palette(): AppPalette = when (this) {
    ThemeMode.PremiumDark -> AppPalette(
        Color(0xFF121212), Color(0xFF1E1E1E), Color(0xFF2C2C2C), Color(0xFFF2F2F2), Color(0xFFA0A0A0),
        Color(0xFF444444), Color(0xFFD4A017), Color(0xFFF0C040), Color(0xFF121212), Color(0xFFE53935)
    )
    ThemeMode.LiteLight -> AppPalette(
        Color(0xFFFAFAFA), Color(0xFFFFFFFF), Color(0xFFE8E8E8), Color(0xFF1A1A1A), Color(0xFF666666),
        Color(0xFFBBBBBB), Color(0xFF1565C0), Color(0xFF0D47A1), Color(0xFFFFFFFF), Color(0xFFC62828)
    )
}

/** Ends a drag of the actions page: past half the width it opens, otherwise it slides back. */
internal fun settleActionsPage(
    screenWidthPx: Float,
    currentScreen: MutableState<AppScreen>,
    actionsPageOffsetPx: MutableState<Float>,
    actionsPageDragging: MutableState<Boolean>
) {
    // The offset is -screenWidthPx while the page is hidden and rises toward 0 as it is dragged
    // in. On a 1080 px screen, an offset of -400 is past -540 and opens the page, while -700 keeps
    // the current screen.
    if (actionsPageOffsetPx.value > -screenWidthPx / 2) currentScreen.value = AppScreen.DestinationActions
    // Both outcomes park the overlay off-screen again, ready for the next drag.
    actionsPageOffsetPx.value = -screenWidthPx
    actionsPageDragging.value = false
}

/** One line (marker, then "HH:mm " when asked, then the text) for Obsidian's advanced-uri. */
internal fun obsidianIntent(route: ObsidianRoute, text: String, now: LocalTime = LocalTime.now()): Intent {
    // At 9:05 this gives "09:05 "; with prependCurrentTime off it is empty.
    val time = if (route.prependCurrentTime) "%02d:%02d ".format(now.hour, now.minute) else ""
    val uri = Uri.Builder().scheme("obsidian").authority("advanced-uri").apply {
        // A File route names its file path, and any other target writes to the daily note.
        if (route.targetType == ObsidianTargetType.File) appendQueryParameter("filepath", route.filePath)
        else appendQueryParameter("daily", "true")
        // The line is the format's marker, then the optional time, then the text, with no
        // separator added between them.
        appendQueryParameter("data", route.lineFormat.marker + time + text)
        // A blank heading sends no heading parameter at all.
        if (route.heading.isNotBlank()) appendQueryParameter("heading", route.heading)
        // A section mode takes priority over the insert mode; only None passes the insert mode's
        // storageValue through as the mode.
        val mode = when (route.sectionMode) {
            ObsidianSectionMode.None -> route.insertMode.storageValue
            ObsidianSectionMode.AfterHeading -> "prepend"
            ObsidianSectionMode.EndOfSection -> "append"
        }
        appendQueryParameter("mode", mode)
    }.build()
    return Intent(Intent.ACTION_VIEW, uri)
}

/**
 * Each capture category has its own Obsidian route.
 */
internal fun obsidianRouteCategory(category: CaptureCategory) = when (category) {
    CaptureCategory.IdeaNote -> ObsidianRouteCategory.Note
    CaptureCategory.Task -> ObsidianRouteCategory.Task
    CaptureCategory.Shopping -> ObsidianRouteCategory.Shopping
}

private fun plainShareIntent(text: String) =
    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

/** Gets an OAuth token for the first Google account, or says in the status why there is none. */
internal fun withGoogleToken(activity: ComponentActivity, scope: String, status: MutableState<String>, onToken: (String) -> Unit) {
    // Only the first Google account on the device is used.
    val accountManager = AccountManager.get(activity)
    val account = accountManager.getAccountsByType("com.google").firstOrNull()
        ?: return run { status.value = "Add a Google account to this device first." }
    // Passing the activity lets the system show its consent screen when needed, and a null handler
    // means the callback is posted to the main thread.
    accountManager.getAuthToken(account, scope, null, activity, { future ->
        val token = try {
            // result throws when the request failed or was cancelled, and any such exception
            // counts as having no token.
            future.result.getString(AccountManager.KEY_AUTHTOKEN)
        } catch (error: Exception) {
            null
        }
        // onToken is only ever called with a non-null token.
        if (token == null) status.value = "Google sign-in failed." else onToken(token)
    }, null)
}

/** Runs a loader or creator off the main thread; a failure shows in the status. */
internal fun <T> runRemote(
    coroutineScope: CoroutineScope,
    status: MutableState<String>,
    name: String,
    block: suspend (CoroutineScope) -> T,
    onDone: (T) -> Unit
) {
    // Launched on the given scope, so onDone runs back on that scope's dispatcher after the IO
    // block returns.
    coroutineScope.launch {
        try {
            // onDone is inside the try, so an exception it throws is reported like a failed block,
            // for example "Google Tasks failed: " followed by the message.
            onDone(withContext(Dispatchers.IO, block))
        } catch (error: Exception) {
            status.value = "$name failed: ${error.message}"
        }
    }
}

@Composable
internal fun <T> EnumChooser(entries: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        entries.forEach { entry ->
            FilterChip(selected = entry == selected, onClick = { onSelect(entry) }, label = { Text(label(entry)) })
        }
    }
}

@Composable
fun ValdeMexApp(quickMicRequest: Int) {
    // This composable must run inside a ComponentActivity, because the cast throws otherwise.
    val activity = LocalContext.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    // remember makes the preferences read and the install checks run only once for this
    // composition.
    val settings = remember {
        AppSettings(activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), destinationDefaults(activity))
    }
    // These states are held with remember, so they last only as long as this composition.
    val currentScreen = remember { mutableStateOf(AppScreen.Capture) }
    val status = remember { mutableStateOf("Ready") }
    val transcript = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf(CaptureCategory.IdeaNote) }
    val classification = remember { mutableStateOf<ClassificationResult?>(null) }
    val actionsPageDragging = remember { mutableStateOf(false) }
    // The horizontal position, in pixels, of the dragged actions page; settleActionsPage resets
    // it.
    val actionsPageOffsetPx = remember { mutableStateOf(0f) }
    val recognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    val listening = remember { mutableStateOf(false) }
    val googleTasksLists = remember { mutableStateOf(emptyList<GoogleTaskList>()) }
    val microsoftToDoPendingAction = remember { mutableStateOf(MicrosoftToDoPendingAction.None) }
    val microsoftToDoLists = remember { mutableStateOf(emptyList<MicrosoftToDoList>()) }
    // Read from the theme state, so changing the theme recomposes with the new palette.
    val palette = settings.themeMode.value.palette()

    // Every non-blank change, typed or dictated, reclassifies the text and overrides any category
    // picked by hand. Clearing the text keeps the last classification and category.
    fun updateTranscript(text: String) {
        transcript.value = text
        if (text.isNotBlank()) {
            classification.value = classifyCapture(text).also { selectedCategory.value = it.category }
        }
    }

    // Keyed on Unit, so the recognizer is created once per composition, and the disposable
    // returned below runs only when the composition leaves.
    DisposableEffect(Unit) {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            status.value = "Dictation is unavailable on this device."
            // Nothing was created, so there is nothing to release. recognizer stays null, and
            // beginListening then reports dictation as unavailable.
            return@DisposableEffect NoOpDisposable()
        }
        val created = SpeechRecognizer.createSpeechRecognizer(activity)
        created.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                listening.value = false
                // Only the first recognition hypothesis is used; with none, the transcript and the
                // status are left unchanged.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let {
                    updateTranscript(it)
                    status.value = "Transcribed."
                }
            }

            override fun onError(error: Int) {
                listening.value = false
                // The recognizer's numeric error code is shown as it is.
                status.value = "Dictation error $error."
            }

            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        recognizer.value = created
        // Returned as this effect's disposal, which runs when the composition leaves.
        SpeechRecognizerDisposable(created)
    }

    // Assumes the microphone permission is already granted, which startListening checks first.
    fun beginListening() {
        val active = recognizer.value ?: return run { status.value = "Dictation is unavailable on this device." }
        active.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        )
        // Set once listening starts; onResults and onError clear it.
        listening.value = true
        status.value = "Listening…"
    }

    // Registered during composition, as the activity result API requires; a grant goes straight on
    // to listening.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) beginListening() else status.value = "Microphone permission is needed to dictate."
    }

    fun startListening() {
        // When permission is already granted, the prompt is skipped.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            beginListening()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Reruns only when quickMicRequest changes. Each new positive value starts one listen,
    // recomposition alone does not restart it, and 0 never starts it.
    LaunchedEffect(quickMicRequest) {
        if (quickMicRequest > 0) startListening()
    }

    // The same state object that AppSettings saves, handed to the Microsoft flows so that a list
    // load can switch the destination on.
    val microsoftToDoEnabled = settings.enabled.getValue(DestinationKind.MicrosoftToDo)

    fun signInFailed(exception: MsalException) {
        status.value = "Microsoft sign-in failed: ${exception.message}"
        microsoftToDoPendingAction.value = MicrosoftToDoPendingAction.None
    }

    /** Creates the MSAL app from res/raw, then gets a token silently for a known account, else interactively. */
    fun startMicrosoftToDo(action: MicrosoftToDoPendingAction) {
        // Stored before sign-in starts, because the token callbacks learn from this state alone
        // which action to run.
        microsoftToDoPendingAction.value = action
        status.value = "Signing in to Microsoft…"
        val listener = object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
            override fun onCreated(app: IMultipleAccountPublicClientApplication) = app.getAccounts(object : LoadAccountsCallback {
                override fun onTaskCompleted(accounts: List<IAccount>?) {
                    // With no cached account, the user must sign in interactively.
                    val account = accounts?.firstOrNull() ?: return acquireMicrosoftToDoInteractively(
                        app, activity, coroutineScope, microsoftToDoPendingAction, status, microsoftToDoLists,
                        settings.microsoftToDoListId, settings.microsoftToDoListName, settings.prefs, microsoftToDoEnabled,
                        transcript, selectedCategory
                    )
                    val callback = MicrosoftToDoSilentAuthCallback(
                        coroutineScope, microsoftToDoPendingAction, status, microsoftToDoLists, settings.microsoftToDoListId,
                        settings.microsoftToDoListName, settings.prefs, microsoftToDoEnabled, transcript, selectedCategory, app, activity
                    )
                    // Asks for the token without UI, using the account's own authority.
                    app.acquireTokenSilentAsync(
                        AcquireTokenSilentParameters.Builder().forAccount(account).fromAuthority(account.authority)
                            .withScopes(microsoftToDoScopes).withCallback(callback).build()
                    )
                }

                override fun onError(exception: MsalException) = signInFailed(exception)
            })

            override fun onError(exception: MsalException) = signInFailed(exception)
        }
        // MSAL reads its client configuration from the raw resource msal_config.
        PublicClientApplication.createMultipleAccountPublicClientApplication(activity, R.raw.msal_config, listener)
    }

    // Makes the same list choice as the Microsoft load: keep the stored list if it is still
    // present, else take the first, and switch Google Tasks on.
    fun connectGoogleTasks() = withGoogleToken(activity, GOOGLE_TASKS_SCOPE, status) { token ->
        runRemote(coroutineScope, status, "Google Tasks", GoogleTasksListLoader(token)) { lists ->
            googleTasksLists.value = lists
            val chosen = lists.firstOrNull { it.id == settings.googleTasksListId.value } ?: lists.firstOrNull()
            if (chosen != null) {
                settings.googleTasksListId.value = chosen.id
                settings.googleTasksListName.value = chosen.title
                settings.enabled.getValue(DestinationKind.GoogleTasks).value = true
            }
            // "none" shows when the account has no lists.
            status.value = "Google Tasks list: ${chosen?.title ?: "none"}"
        }
    }

    fun send(kind: DestinationKind) {
        // The text is captured here, and every branch sends this copy even if the transcript
        // changes while it waits.
        val text = transcript.value
        status.value = "Sending to ${kind.label}…"
        // Each kind either yields an intent that is started below, or returns early after handling
        // the send itself.
        val intent = when (kind) {
            // These kinds use a plain text share.
            DestinationKind.GoogleKeep, DestinationKind.Claude, DestinationKind.Slack -> plainShareIntent(text)
            DestinationKind.ChatGPT -> ChatGPTDestinationSpec.shareIntentOrFallback(activity.packageManager, text)
            DestinationKind.Gemini -> GeminiDestinationSpec.createShareIntentWithFallback(activity, text)
            DestinationKind.Todoist -> TodoistDestinationSpec.shareIntentOrFallback(activity, text)
            DestinationKind.TickTick -> TickTickDestinationSpec.shareIntentOrFallback(activity, text)
            DestinationKind.Notion -> NotionDestinationSpec.shareIntentOrFallback(activity, text)
            DestinationKind.Teams -> TeamsDestinationSpec.shareIntentOrFallback(activity, text)
            DestinationKind.Evernote -> EvernoteDestinationSpec.shareIntentOrFallback(activity, text)
            // The route comes from the currently selected category, so changing the category chip
            // changes where the line is written.
            DestinationKind.Obsidian -> obsidianIntent(
                settings.obsidianRoutes.getValue(obsidianRouteCategory(selectedCategory.value)).value, text
            )
            // A null intent stops the send with a status message.
            DestinationKind.GoogleCalendar -> CalendarDestinationSpec.createInsertIntentOrNull(activity, text)
                ?: return run { status.value = "Google Calendar is not installed." }
            DestinationKind.Clipboard -> {
                (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("ValdeMex capture", text))
                // The clipboard needs no activity, so the send is marked done right away.
                return markSent(kind, status, transcript, selectedCategory)
            }
            DestinationKind.Webhook -> return run {
                // Lines without a colon are dropped, and each line splits at its first colon, so
                // "Authorization: Bearer a:b" gives Authorization mapped to "Bearer a:b". A
                // repeated name keeps its last value.
                val headers = settings.webhookHeaders.value.lines().filter { ':' in it }
                    .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
                coroutineScope.launch {
                    when (val result = WebhookDestinationSpec.post(settings.webhookUrl.value, headers, text)) {
                        is WebhookDestinationSpec.Result.Success -> {
                            markSent(kind, status, transcript, selectedCategory)
                            // Replaces the status that markSent set, so the HTTP code is shown.
                            status.value = "Sent to Webhook (HTTP ${result.statusCode})."
                        }
                        is WebhookDestinationSpec.Result.HttpError -> status.value = "Webhook returned HTTP ${result.statusCode}."
                        is WebhookDestinationSpec.Result.InvalidRequest -> status.value = result.message
                        is WebhookDestinationSpec.Result.NetworkError -> status.value = "Webhook failed: ${result.message}"
                    }
                }
            }
            // The task goes to the stored list id and is created only after a token arrives.
            DestinationKind.GoogleTasks -> return withGoogleToken(activity, GOOGLE_TASKS_SCOPE, status) { token ->
                val creator = GoogleTasksTaskCreator(token, text, settings.googleTasksListId)
                runRemote(coroutineScope, status, "Google Tasks", creator) { markSent(kind, status, transcript, selectedCategory) }
            }
            DestinationKind.GoogleDocs -> return withGoogleToken(activity, GOOGLE_DOCS_SCOPE, status) { token ->
                val completion = GoogleDocsCompletion(
                    token, text, settings.googleDocsTargetMode, settings.googleDocsNewDocumentName,
                    settings.googleDocsDocumentId, settings.googleDocsDocumentName, settings.googleDocsInsertMode
                )
                runRemote(coroutineScope, status, "Google Docs", completion) { document ->
                    settings.googleDocsDocumentId.value = document.id
                    settings.googleDocsDocumentName.value = document.name
                    settings.googleDocsTargetMode.value = GoogleDocsTargetMode.Existing
                    markSent(kind, status, transcript, selectedCategory)
                }
            }
            // The pending action tells the token callbacks to create a task.
            DestinationKind.MicrosoftToDo -> return startMicrosoftToDo(MicrosoftToDoPendingAction.SendTask)
        }
        // Only an intent that starts clears the transcript; an ActivityNotFoundException leaves it
        // in place for another try.
        try {
            activity.startActivity(intent)
            markSent(kind, status, transcript, selectedCategory)
        } catch (error: ActivityNotFoundException) {
            status.value = "No app can take this capture for ${kind.label}."
        }
    }

    // Enabled only away from the capture screen, so pressing back on the capture screen is left to
    // the system.
    BackHandler(currentScreen.value != AppScreen.Capture) { currentScreen.value = AppScreen.Capture }

    // The light scheme is the base for every theme except PremiumDark.
    val colorScheme = if (settings.themeMode.value == ThemeMode.PremiumDark) darkColorScheme() else lightColorScheme()
    MaterialTheme(
        colorScheme.copy(
            primary = palette.accent, onPrimary = palette.accentText, secondaryContainer = palette.accentStrong,
            background = palette.background, surface = palette.surface, onSurface = palette.text, outline = palette.outline
        )
    ) {
        // The container width in pixels, used both to place the hidden actions page and to decide
        // when a drag opens it.
        val screenWidthPx = LocalWindowInfo.current.containerSize.width.toFloat()
        // Shared by the actions screen and the drag overlay, so both show the same list.
        val actionsPage: @Composable () -> Unit = {
            Column(Modifier.fillMaxSize().background(palette.surface).verticalScroll(rememberScrollState()).padding(16.dp)) {
                Button({ currentScreen.value = AppScreen.Capture }) { Text("Back") }
                // Only switched-on kinds appear, in DestinationKind order, and tapping one sends
                // the current transcript.
                DestinationKind.entries.filter { settings.enabled.getValue(it).value }.forEach { kind ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(palette.surfaceHigh).clickable { send(kind) }.padding(12.dp)) {
                        Text(kind.icon, Modifier.width(32.dp), color = palette.accent)
                        Column {
                            Text(kind.label)
                            Text(kind.detail, color = palette.muted)
                        }
                    }
                }
            }
        }
        CompositionLocalProvider(LocalContentColor provides palette.text) {
            Column(Modifier.fillMaxSize().background(palette.background)) {
                // The status line stays visible above every screen.
                Text(status.value, Modifier.padding(16.dp).testTag("status"), color = palette.muted)
                when (currentScreen.value) {
                    // Keyed on screenWidthPx, so the drag handler restarts with the new width when
                    // the window size changes.
                    AppScreen.Capture -> Column(
                        Modifier.fillMaxSize().testTag("capture").padding(16.dp).pointerInput(
                            screenWidthPx,
                            ActionsPageDragHandler(screenWidthPx, actionsPageDragging, actionsPageOffsetPx, currentScreen)
                        ),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        OutlinedTextField(transcript.value, ::updateTranscript, Modifier.fillMaxWidth().testTag("transcript"),
                            label = { Text("Transcript") })
                        // Shown when the last classification was uncertain; for example, one task
                        // keyword and one shopping keyword give a confidence of 0.5.
                        if (classification.value?.uncertain == true) Text("Category uncertain", color = palette.accentStrong)
                        // A manual pick lasts until the next non-blank transcript change
                        // reclassifies the text.
                        EnumChooser(CaptureCategory.entries, selectedCategory.value, { it.shortLabel }) { selectedCategory.value = it }
                        // The button takes the recording color while listening.
                        Button(::startListening, colors = ButtonDefaults.buttonColors(
                            containerColor = if (listening.value) palette.recording else palette.accent
                        )) { Text(if (listening.value) "Listening" else "Mic") }
                        Button({ currentScreen.value = AppScreen.DestinationActions }) { Text("Send to…") }
                        Button({ currentScreen.value = AppScreen.DestinationEdit }) { Text("Destinations") }
                        Button({ currentScreen.value = AppScreen.Settings }) { Text("Settings") }
                    }
                    AppScreen.DestinationActions -> actionsPage()
                    AppScreen.DestinationEdit -> DestinationEditScreen(
                        settings, googleTasksLists, microsoftToDoLists, ::connectGoogleTasks,
                        { startMicrosoftToDo(MicrosoftToDoPendingAction.LoadLists) }
                    ) { currentScreen.value = AppScreen.Capture }
                    AppScreen.Settings -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ currentScreen.value = AppScreen.Capture }) { Text("Back") }
                        Text("Theme")
                        EnumChooser(ThemeMode.entries, settings.themeMode.value, { it.name }) { settings.themeMode.value = it }
                        // The plan shown here is always AppPlan.Free.
                        Text("Plan: ${AppPlan.Free.name}")
                    }
                }
            }
            // While a drag is in progress, the actions page is drawn over the capture screen,
            // shifted left by the current offset.
            if (actionsPageDragging.value) {
                Box(Modifier.offset { IntOffset(actionsPageOffsetPx.value.roundToInt(), 0) }) { actionsPage() }
            }
        }
    }
}
