/*
 * Drives the app end to end under Robolectric and the Compose test rule. Each UI test launches
 * MainActivity, types or dictates into the field tagged transcript, clicks labelled buttons, then
 * reads the status line or the intent the app started. Shadows of the package manager,
 * permissions, account manager and speech recognizer fake installed apps, granted access and
 * recognition results. StandInServer is started before every test and answers the network calls,
 * keeping what arrived so tests can assert on it. Settings live in the shared preferences named
 * PREFS_NAME, so several tests set them before launching or relaunch the app to see them persist.
 */
package com.valdemex.app

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.valdemex.stubs.StandInServer
import com.valdemex.stubs.TaskList
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.LocalTime
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
class ValdeMexAppTest {
    /**
     * An empty compose rule hosts no content of its own and attaches to whichever activity a test
     * launches, so a test can close MainActivity and launch it again.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Mode 0 is Context.MODE_PRIVATE; values written here before launchApp are what the app reads
     * from the file named PREFS_NAME.
     */
    private val prefs get() = app.getSharedPreferences(PREFS_NAME, 0)

    /**
     * Launches through the package's launcher intent rather than naming the activity, so it also
     * checks the launcher entry; the !! throws if the package declares none.
     */
    private fun launchApp(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Fakes an installed app that accepts the given action and MIME type: a package, an activity
     * named after it with the suffix .Receiver, and a filter carrying CATEGORY_DEFAULT, which
     * implicit startActivity resolution requires before it matches.
     */
    private fun installApp(packageName: String, action: String = Intent.ACTION_SEND, type: String = "text/plain") {
        val applicationInfo = ApplicationInfo().apply { this.packageName = packageName; enabled = true }
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = applicationInfo })
        val component = ComponentName(packageName, "$packageName.Receiver")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        val filter = IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType(type) }
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }

    private fun click(text: String) {
        // performScrollTo fails when the node has no scrollable ancestor, so runCatching swallows
        // that and the click still runs; more than one node with the text makes the click throw.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Replaces the whole field rather than appending, so each call leaves exactly the given text.
     */
    private fun type(text: String) = compose.onNodeWithTag("transcript").performTextReplacement(text)

    /**
     * The Text property is a list of strings joined with ", ", so a status with one text comes
     * back unchanged; fetchSemanticsNode throws if no node is tagged status.
     */
    private fun status(): String =
        compose.onNodeWithTag("status").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /** Waits out background work (network, sign-in) until the status line starts with the text. */
    private fun awaitStatus(expected: String) = compose.waitUntil("status $expected", 20_000) { status().startsWith(expected) }

    /**
     * Opens the actions page, then picks a destination by its label.
     */
    private fun sendTo(label: String) {
        click("Send to…")
        click(label)
    }

    /**
     * Robolectric reports recognition as unavailable unless some service handles
     * RecognitionService.SERVICE_INTERFACE; without this, launcherOpensCaptureScreen shows the app
     * reporting dictation as unavailable.
     */
    private fun addRecognitionService() {
        val service = ComponentName("com.example.speech", "Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Settles the UI first so the app has created its recognizer, feeds one result to the latest
     * recognizer's shadow, then settles again so status and transcript recompose before the caller
     * asserts.
     */
    private fun recognize(text: String) {
        compose.waitForIdle()
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        compose.waitForIdle()
    }

    @Test
    fun shortcutIntentStartsListeningOnCreateAndOnNewIntent() {
        addRecognitionService()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Takes the action from the first intent element of the shortcuts XML instead of
        // hard-coding it, so the test follows whatever the shortcut declares.
        val parser = app.resources.getXml(R.xml.shortcuts)
        while (parser.name != "intent") parser.next()
        val intent = Intent(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "action"))
        // setup runs create, start and resume with the shortcut intent; newIntent below delivers
        // the same intent a second time to the running activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        compose.waitForIdle()
        assertEquals("Listening…", status())
        recognize("hello")
        assertEquals("Transcribed.", status())
        controller.newIntent(intent)
        compose.waitForIdle()
        assertEquals("Listening…", status())
    }

    @Test
    fun micAsksForPermissionThenDictationFillsAndClassifiesTranscript() {
        addRecognitionService()
        val scenario = launchApp()
        // Without RECORD_AUDIO the first Mic click is expected only to request it; the check
        // requires exactly that one permission in the request.
        click("Mic")
        scenario.onActivity {
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Mic")
        recognize("buy milk and eggs")
        compose.onNodeWithTag("transcript").assertTextContains("buy milk and eggs")
        // The buy phrase is expected to select the Shop category chip.
        compose.onNodeWithText("Shop").assertIsSelected()
        click("Mic")
        // The status is expected to carry the recognizer's numeric error code.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        compose.waitForIdle()
        assertEquals("Dictation error ${SpeechRecognizer.ERROR_NO_MATCH}.", status())
    }

    @Test
    fun classifierFollowsKeywordsAndFlagsTies() {
        // Expected values: a shopping phrase scores 1 and is certain, "a poem about rain" is
        // IdeaNote at 0.6, and "call the store" comes out uncertain.
        assertEquals(ClassificationResult(CaptureCategory.Shopping, 1f, false), classifyCapture("Buy bread, milk"))
        assertEquals(CaptureCategory.Task, classifyCapture("call the dentist").category)
        assertEquals(ClassificationResult(CaptureCategory.IdeaNote, 0.6f, false), classifyCapture("a poem about rain"))
        assertTrue(classifyCapture("call the store").uncertain)
        launchApp()
        // The same uncertain text typed into the UI must show the uncertainty label.
        type("call the store")
        compose.onNodeWithText("Category uncertain").assertExists()
    }

    @Test
    fun swipePastHalfOpensActionsPageAndShortSwipeDoesNot() {
        launchApp()
        // A right swipe over 30% of the width stays under half, so no Back button may appear; the
        // default swipeRight spans from the left edge to the right edge.
        compose.onNodeWithTag("capture").performTouchInput { swipeRight(startX = left, endX = left + width * 0.3f) }
        compose.waitForIdle()
        compose.onAllNodesWithText("Back").assertCountEquals(0)
        compose.onNodeWithTag("capture").performTouchInput { swipeRight() }
        compose.onNodeWithText("Back").assertExists()
        compose.onNodeWithText("Clipboard").assertExists()
    }

    /** The README's start command: the launcher opens MainActivity, which prints the Capture screen. */
    @Test
    fun launcherOpensCaptureScreen() {
        launchApp()
        // Dumps the full semantics tree to test output, which helps when a node lookup below
        // fails.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        compose.onNodeWithTag("transcript").assertExists()
        assertEquals("Dictation is unavailable on this device.", status())
    }

    @Test
    fun themeSwitchIsSavedAndShownAfterRestart() {
        // use closes the scenario and destroys the activity, so the second launch must read the
        // theme back from preferences.
        launchApp().use {
            click("Settings")
            compose.onNodeWithText("Plan: Free").assertExists()
            click("LiteLight")
        }
        assertEquals("lite_light", prefs.getString("theme_mode", null))
        launchApp()
        click("Settings")
        compose.onNodeWithText("LiteLight").assertIsSelected()
    }

    /**
     * Removes and returns the oldest activity start the app recorded, or null if there is none, so
     * each call checks one start.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Switches a destination on by writing true under the key enabledKey builds; it must run
     * before launchApp for the app to see it.
     */
    private fun enable(kind: DestinationKind) = prefs.edit().putBoolean(enabledKey(kind), true).apply()

    @Test
    fun specShareGoesToInstalledAppElseFallsBack() {
        installApp(ChatGPTDestinationSpec.packageName)
        enable(DestinationKind.Todoist)
        launchApp()
        type("draft an email")
        sendTo("ChatGPT")
        assertEquals(ChatGPTDestinationSpec.packageName, started().`package`)
        click("Back")
        type("pay rent")
        sendTo("Todoist")
        val fallback = started()
        assertEquals(Intent.ACTION_SEND to null, fallback.action to fallback.`package`)
        assertEquals("pay rent", fallback.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun clipboardCopiesAndClearsTranscript() {
        launchApp()
        type("remember the cake")
        sendTo("Clipboard")
        // Clipboard item 0 must hold the transcript, and no node may show the text afterwards,
        // meaning the field was cleared.
        assertEquals("remember the cake", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Sent to Clipboard.", status())
        compose.onAllNodesWithText("remember the cake").assertCountEquals(0)
    }

    @Test
    fun calendarSendsInsertWhenInstalledAndSaysSoWhenMissing() {
        enable(DestinationKind.GoogleCalendar)
        launchApp()
        type("dinner friday")
        sendTo("Google Calendar")
        // Before the calendar app exists, the send only reports it missing; once a filter for
        // ACTION_INSERT with the event MIME type is registered, clicking the still-visible
        // destination must start that package.
        assertEquals("Google Calendar is not installed.", status())
        installApp(CalendarDestinationSpec.packageName, Intent.ACTION_INSERT, "vnd.android.cursor.dir/event")
        click("Google Calendar")
        assertEquals(CalendarDestinationSpec.packageName, started().`package`)
    }

    @Test
    fun obsidianRouteBuildsAdvancedUriForEachSectionMode() {
        // The route is fixed except for its section mode; the loop expects none and after_heading
        // to give mode=prepend, end_of_section to give append, and the same data for the text x at
        // 09:05.
        val route = ObsidianRoute(
            ObsidianTargetType.DailyNote, "", ObsidianInsertMode.Prepend, "Inbox", ObsidianSectionMode.None, ObsidianLineFormat.Task, true
        )
        for ((sectionMode, mode) in listOf("none" to "prepend", "after_heading" to "prepend", "end_of_section" to "append")) {
            // Picks the enum entry by its stored value; single throws unless exactly one matches.
            val sent = route.copy(sectionMode = ObsidianSectionMode.entries.single { it.storageValue == sectionMode })
            assertEquals(
                "obsidian://advanced-uri?daily=true&data=-%20%5B%20%5D%2009%3A05%20x&heading=Inbox&mode=$mode",
                obsidianIntent(sent, "x", LocalTime.of(9, 5)).dataString
            )
        }
        launchApp()
        type("buy eggs")
        sendTo("Obsidian")
        // With no Obsidian settings stored, a shopping transcript is expected to append to
        // Shopping.md.
        assertEquals("obsidian://advanced-uri?filepath=Shopping.md&data=-%20buy%20eggs&mode=append", started().dataString)
    }

    @Test
    fun webhookPostsToReceiverAndRefusesPlainHttp() {
        enable(DestinationKind.Webhook)
        prefs.edit().putString("webhook_url", "https://localhost/webhook").putString("webhook_headers", "X-Key: 1").apply()
        launchApp().use {
            type("hook me")
            sendTo("Webhook")
            awaitStatus("Sent to Webhook (HTTP 200).")
            // The server records each webhook body, so the last one is this send, a JSON object
            // holding the text.
            assertEquals("{\"text\":\"hook me\"}", StandInServer.webhookBodies.last())
        }
        prefs.edit().putString("webhook_url", "http://localhost/webhook").apply()
        launchApp()
        sendTo("Webhook")
        // After the stored URL is switched to http and the app relaunched, the send must end in
        // the HTTPS message.
        awaitStatus("Webhook URL must use HTTPS.")
    }

    @Test
    fun switchedOffDestinationLeavesActionsPageAfterRestart() {
        launchApp().use {
            click("Destinations")
            // Scrolls first because the switch may sit below the visible part of the list.
            compose.onNodeWithTag("enabled Clipboard").performScrollTo().performClick()
        }
        launchApp()
        click("Send to…")
        compose.onAllNodesWithText("Clipboard").assertCountEquals(0)
    }

    @Before
    fun startStandIn() {
        // StandInServer is one object per JVM: start creates the server only once, and its lists,
        // documents and bodies carry over between tests. Adding the token again restores it if a
        // test removed it, and adding it twice has no effect because tokens is a set.
        StandInServer.start()
        StandInServer.tokens += "good-token"
    }

    /**
     * Registers a Google account and stores good-token as its auth token for the scope, a token
     * StandInServer accepts.
     */
    private fun addGoogleAccount(scope: String) {
        val account = Account("me@example.com", "com.google")
        val accountManager = AccountManager.get(app)
        shadowOf(accountManager).addAccount(account)
        accountManager.setAuthToken(account, scope, "good-token")
    }

    /**
     * Builds a dynamic proxy whose every method returns answer applied to the method name,
     * ignoring arguments; a null answer for a method with a primitive return type would throw
     * NullPointerException.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun googleTasksConnectThenSendLandsTaskAndHttpErrorShows() {
        StandInServer.googleLists["errands"] = TaskList("Errands")
        addGoogleAccount(GOOGLE_TASKS_SCOPE)
        launchApp()
        click("Destinations")
        click("Connect Google Tasks")
        // Connecting is expected to find the preloaded list by name and report it in the status.
        awaitStatus("Google Tasks list: Errands")
        click("Back")
        type("call the plumber")
        sendTo("Google Tasks")
        awaitStatus("Sent to Google Tasks.")
        assertEquals("call the plumber", StandInServer.googleLists.getValue("errands").tasks.single().getString("title"))
        // Removing the token makes the server answer 401, which the next send must report; the
        // actions page is still open, so the destination is clicked directly.
        StandInServer.tokens -= "good-token"
        click("Google Tasks")
        awaitStatus("Google Tasks failed: Google Tasks returned HTTP 401")
    }

    @Test
    fun googleDocsAppendsToNewDocumentThenReusesItAndPrepends() {
        addGoogleAccount(GOOGLE_DOCS_SCOPE)
        enable(DestinationKind.GoogleDocs)
        launchApp()
        // The first send is expected to create a document and the second to reuse it, both
        // appending.
        for (text in listOf("first", "second")) {
            type(text)
            sendTo("Google Docs")
            awaitStatus("Sent to Google Docs.")
            click("Back")
        }
        click("Destinations")
        compose.onAllNodesWithText("Prepend").onLast().performScrollTo().performClick()
        click("Back")
        type("zero")
        sendTo("Google Docs")
        awaitStatus("Sent to Google Docs.")
        val document = StandInServer.documents.values.single()
        assertEquals("ValdeMex notes" to "zero\nfirst\nsecond\n\n", document.title to document.body.toString())
        // The created document's id must be stored for reuse.
        assertEquals(StandInServer.documents.keys.single(), prefs.getString("google_docs_document_id", null))
    }

    @Test
    fun microsoftToDoSilentSuccessLoadsListsThenSendsTask() {
        StandInServer.microsoftLists["inbox"] = TaskList("Inbox")
        // The callback takes the state holders directly, so the test owns them and can watch
        // pendingAction, enabled and transcript change.
        val pendingAction = mutableStateOf(MicrosoftToDoPendingAction.LoadLists)
        val (status, listId, transcript) = List(3) { mutableStateOf("") }
        val enabled = mutableStateOf(false)
        lateinit var activity: MainActivity
        // onActivity runs synchronously, so activity is assigned before the callback is built.
        launchApp().onActivity { activity = it }
        val callback = MicrosoftToDoSilentAuthCallback(
            MainScope(), pendingAction, status, mutableStateOf(emptyList()), listId, mutableStateOf(""), prefs, enabled,
            transcript, mutableStateOf(CaptureCategory.Task), proxy<IMultipleAccountPublicClientApplication> { null }, activity
        )
        // Only getAccessToken answers; every other method of the result returns null.
        val result = proxy<IAuthenticationResult> { if (it == "getAccessToken") "good-token" else null }
        for (action in listOf(MicrosoftToDoPendingAction.LoadLists, MicrosoftToDoPendingAction.SendTask)) {
            pendingAction.value = action
            transcript.value = "file taxes"
            callback.onSuccess(result)
            // The callback finishes asynchronously; each pass advances the paused main looper 10
            // ms until pendingAction is back to None.
            while (pendingAction.value != MicrosoftToDoPendingAction.None) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        // Loading lists is expected to store the only list's id and enable the destination;
        // sending the task is expected to clear the transcript.
        assertEquals(listOf("inbox", true, ""), listOf(prefs.getString(MICROSOFT_TO_DO_LIST_ID, null), enabled.value, transcript.value))
        assertEquals("file taxes", StandInServer.microsoftLists.getValue("inbox").tasks.single().getString("title"))
    }

    @Test
    fun signedAppConnectsToMsalAndEndsInStatusWithoutSignInService() {
        // Puts signing info on the app's own package before launch; the connect attempt is then
        // expected to end in a status starting with the Microsoft sign-in failure text.
        val signingInfo = SigningInfo()
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("06060606")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
        launchApp()
        click("Destinations")
        click("Connect Microsoft To Do")
        awaitStatus("Microsoft sign-in failed")
    }
}
