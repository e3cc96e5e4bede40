/*
 * Runs the real MainActivity, with the application declared in the manifest, against an in-process
 * Server. Cat is signed in on the phone through Repo, while Bob talks to the server directly over
 * OkHttp: he registers by HTTP and uses his own WebSocket, and every frame he receives is queued
 * in got. start() builds this in a fixed order and only then launches the activity. Tests drive
 * the UI and check the result in Repo, in the server's Api answers, or in Bob's queue. Because the
 * chat list stays composed under an open chat, text lookups made while a chat is open skip the
 * "chats"-tagged subtree.
 */
package com.mellarex.app.ui.screens

import android.app.Notification
import android.app.NotificationManager
import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.swipeDown
import com.mellarex.app.data.FileRef
import okhttp3.MultipartBody
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Api
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Session
import com.mellarex.app.data.Toast
import com.mellarex.app.data.json
import com.mellarex.app.ui.Nav
import com.mellarex.server.Server
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat list and a chat, as MainActivity's tabs and Route.Chat show them (App from the manifest), against the
 *  replacement server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * An empty compose rule launches no activity. start() launches MainActivity through
     * ActivityScenario once the data is ready.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = Server()
    /**
     * Frames arriving on Bob's socket, queued in order from OkHttp's listener thread so the test
     * thread can poll them.
     */
    private val got = LinkedBlockingQueue<Frame>()
    private lateinit var bob: WebSocket
    private lateinit var bobToken: String
    /**
     * Null until start() launches the activity; down() closes it only if it was launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closes the activity first, then Bob's socket with the WebSocket normal-closure code 1000,
     * and stops the server last.
     */
    @After fun down() {
        scenario?.close()
        bob.close(1000, null)
        // Repo outlives the test: the next one starts signed out, without these chats.
        Repo.logout()
        Nav.stack.clear(); Nav.tab.value = 0
        server.stop()
    }

    /**
     * Polls for up to 60 seconds, running the main looper's queued work and sleeping 20 ms between
     * tries so the server and socket threads can move on.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Root keeps the chat list composed, hidden, under an open chat: there, text is looked for outside the list. */
    private fun text(t: String) = rule.onNode(if (Nav.stack.isEmpty()) hasText(t) else hasText(t) and !hasAnyAncestor(hasTestTag("chats")))
    private fun shown(text: String) = runCatching { text(text).assertExists() }.isSuccess
    /**
     * shown only needs the node to exist in the tree, while onScreen needs it displayed in the
     * viewport, which matters in the scrolling tests.
     */
    private fun onScreen(text: String) = runCatching { text(text).assertIsDisplayed() }.isSuccess
    /**
     * The node's top edge in root coordinates; a smaller value is higher on the screen.
     */
    private fun top(text: String) = text(text).fetchSemanticsNode().boundsInRoot.top

    /** Cat signed in on the phone, Bob on a plain socket; Bob has written first. Returns Bob's id. */
    private fun start(): String {
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.prefs.update { it.copy(setupShown = true) }   // no first-run checklist over the tabs
        runBlocking { Repo.register("cat", "Cat", "secret1") }
        // Bob is registered with a plain POST, and the reply is decoded as a Session for his token
        // and user id.
        val body = """{"username":"bob","name":"Bob","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        val s = json.decodeFromString(Session.serializer(),
            Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute().body!!.string())
        bobToken = s.token
        bob = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.${s.token}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got += json.decodeFromString(Frame.serializer(), text) }
            })
        // The session's first chat list, still on its way when Bob writes, would drop his new row.
        waitFor("the live link and the chat list") { Repo.socket.isOnline && Repo.chatsLoaded.value }
        bobSays("are you there?")
        // The activity launches only after Repo holds Bob's row, so the list has him from the
        // first frame.
        waitFor("the chat row") { Repo.chats.value[s.user.id] != null }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return s.user.id
    }

    private fun bobSays(text: String) {
        // A text message addressed to Cat's id.
        bob.send(json.encodeToString(Frame.serializer(), Frame("msg", to = Repo.myId, kind = "text", text = text)))
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun openFromListSendAndReceive() {
        val bobId = start()
        waitFor("the row") { shown("Bob") }
        rule.onNodeWithText("Bob").performClick()
        waitFor("the history") { shown("are you there?") }

        send("hello bob")
        waitFor("my bubble") { shown("hello bob") }
        // Each poll waits up to 10 ms and removes the frame it takes, so frames other than Bob's
        // copy of "hello bob" are dropped.
        waitFor("bob's copy") { got.poll(10, TimeUnit.MILLISECONDS)?.msg?.text == "hello bob" }
        // The wait ends when Repo holds a non-pending "hello bob" in Bob's chat.
        waitFor("the echo") { Repo.msgs.value[bobId]?.any { it.text == "hello bob" && !it.pending } == true }

        // A "typing" frame carries no text, only the recipient.
        bob.send(json.encodeToString(Frame.serializer(), Frame("typing", to = Repo.myId)))
        waitFor("bob typing") { shown("typing…") }
        bobSays("fine, thanks")
        waitFor("bob's reply") { shown("fine, thanks") }
    }

    @Test fun emptyMessageIsNotSent() {
        val bobId = start()
        // Opens the chat through Nav directly, without tapping the list.
        Nav.openChat(bobId)
        waitFor("the history") { shown("are you there?") }
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.waitForIdle()
        // With only spaces typed, the Send button is absent, and Repo still holds only Bob's
        // single message.
        rule.onNodeWithContentDescription("Send").assertDoesNotExist()
        assertEquals(1, Repo.msgs.value[bobId]?.size)
    }

    @Test fun deleteUndoneKeepsTheMessage() {
        val bobId = start()
        val toasts = mutableListOf<Toast>()
        // Collects the toasts that Repo emits, so the test can reach the Undo action's onTap.
        Repo.scope.launch { Repo.toasts.collect { toasts += it } }
        Nav.openChat(bobId)
        send("keep me")
        waitFor("the echo") { Repo.msgs.value[bobId]?.any { it.text == "keep me" && !it.pending } == true }
        text("keep me").performTouchInput { longClick() }
        waitFor("the menu") { shown("Delete") }
        rule.onNodeWithText("Delete").performClick()
        waitFor("the undo toast") { toasts.any { it.action == "Undo" } }
        // The toast says it too: the note is looked for among the messages.
        waitFor("the deleted note") { runCatching { rule.onNode(hasText("Message deleted") and hasAnyAncestor(hasTestTag("messages"))).assertExists() }.isSuccess }
        toasts.first { it.action == "Undo" }.onTap!!()
        waitFor("the message back") { shown("keep me") }
        // Past the five seconds the delete would have gone out; the server still has it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        Thread.sleep(500)
        val page = runBlocking { Api.messages(bobId, null) }
        assertFalse(page.first { it.text == "keep me" }.deleted)
        assertFalse(Repo.msgs.value[bobId]!!.first { it.text == "keep me" }.deleted)
    }

    @Test fun newestChatIsListedFirst() {
        start()
        // A group made long ago, held ahead of Bob's chat: the list still puts Bob's newer message first.
        // A refresh from the server drops the made-up group, so it is put back in front each time.
        val old = com.mellarex.app.data.ChatRow(group = com.mellarex.app.data.Group("g-old", "Old group", createdAt = "2020-01-01T00:00:00Z"))
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        waitFor("Bob's chat above the old group") {
            // linkedMapOf followed by plus keeps insertion order, so g-old is first in the map and
            // Bob's row must still be drawn above it.
            if ("g-old" !in Repo.chats.value) Repo.chats.value = linkedMapOf("g-old" to old) + Repo.chats.value
            // Stays false until both rows are composed, because a missing node makes top() throw.
            runCatching { top("Bob") < top("Old group") }.getOrDefault(false)
        }
    }

    /** A group Bob makes with Cat in it shows in her list as its frame arrives, without a refresh. */
    @Test fun groupSomeoneElseMakesIsListed() {
        start()
        waitFor("the list") { shown("Bob") }
        // Bob creates the group with his bearer token and lists Cat as its only member.
        val body = """{"name":"Bob's crew","members":["${Repo.myId}"]}""".toRequestBody("application/json".toMediaType())
        Api.http.newCall(Request.Builder().url(Api.base + "/api/groups").header("Authorization", "Bearer $bobToken").post(body).build()).execute().close()
        waitFor("the group's row") { shown("Bob's crew") }
    }

    /** Bob's first message, before the phone knows him, is notified under his name. */
    @Test fun firstMessageIsNotifiedUnderTheSendersName() {
        // Earlier tests' servers gave other people the same ids.
        Repo.users.value = emptyMap()
        start()
        // The shadow of NotificationManager records every notification the app posts.
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitFor("the notification") { nm.allNotifications.isNotEmpty() }
        // single() needs exactly one notification, and its title must be Bob's display name.
        assertEquals("Bob", nm.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test fun messageMenuClosesOnATapBeside() {
        val bobId = start()
        Nav.openChat(bobId)
        waitFor("the history") { shown("are you there?") }
        text("are you there?").performTouchInput { longClick() }
        waitFor("the menu") { shown("Reply") }
        // "Chat menu" is a control outside the message menu, so tapping it is the tap beside the
        // menu.
        rule.onNodeWithContentDescription("Chat menu").performClick()
        waitFor("the menu gone") { !shown("Reply") }
        // The tap must not have opened a reply to Bob either.
        assertFalse(shown("Reply to Bob"))
    }

    @Test fun latestButtonScrollsBackDown() {
        val bobId = start()
        repeat(30) { bobSays("line $it") }
        // 30 lines plus the first "are you there?" make 31 messages.
        waitFor("his lines") { Repo.msgs.value[bobId]?.size == 31 }
        Nav.openChat(bobId)
        waitFor("the newest") { shown("line 29") }
        rule.onNodeWithTag("messages").performScrollToIndex(30)
        waitFor("the oldest") { shown("are you there?") && !shown("line 29") }
        rule.onNodeWithContentDescription("Latest").performClick()
        waitFor("the newest again") { shown("line 29") }
    }

    @Test fun pinAndUnpinFromTheRowMenuReachTheServer() {
        val bobId = start()
        for (item in listOf("Pin", "Unpin")) {
            val pin = item == "Pin"
            waitFor("the row") { shown("Bob") }
            rule.onNodeWithText("Bob").performTouchInput { longClick() }
            waitFor("the menu") { shown(item) }
            // As over a slow network, the server answers only once the sheet has gone.
            val holding = CountDownLatch(1); val gone = CountDownLatch(1)
            // The thread holds server.lock until gone is counted down or 20 seconds pass, so the
            // server's locked work waits. holding.await makes sure the lock is held before the
            // click.
            thread { synchronized(server.lock) { holding.countDown(); gone.await(20, TimeUnit.SECONDS) } }
            holding.await()
            rule.onNodeWithText(item).performClick()
            waitFor("the sheet gone") { !shown(item) }
            gone.countDown()
            // For "Pin", the Pinned marker must exist and the server's pinned list must be exactly
            // [bobId]. For "Unpin", both must be false.
            waitFor("the app and the server agreeing") {
                runCatching { rule.onNodeWithContentDescription("Pinned").assertExists() }.isSuccess == pin &&
                    (runBlocking { Api.me() }.pinned == listOf(bobId)) == pin
            }
        }
    }

    @Test fun pullStopsSpinningAndBringsNewStories() {
        start()
        waitFor("the row") { shown("Bob") }
        // Bob uploads 16 zero bytes as s.jpg in a multipart form. The reply is decoded as a
        // FileRef, whose id is then posted as his story.
        val file = Api.http.newCall(Request.Builder().url(Api.base + "/api/files").header("Authorization", "Bearer $bobToken")
            .post(MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "s.jpg",
                ByteArray(16).toRequestBody("image/jpeg".toMediaType())).build()).build()).execute().body!!.string()
        Api.http.newCall(Request.Builder().url(Api.base + "/api/stories").header("Authorization", "Bearer $bobToken")
            .post("""{"file":"${json.decodeFromString(FileRef.serializer(), file).id}"}""".toRequestBody("application/json".toMediaType()))
            .build()).execute().close()
        // A swipe down on the chats list is the pull that starts the refresh.
        rule.onNodeWithTag("chats").performTouchInput { swipeDown() }
        // Matches any indeterminate progress indicator, which is the pull spinner.
        val spinning = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
        // Two "Bob" nodes means his story now shows next to his chat row.
        waitFor("bob's story in the row") { rule.onAllNodesWithText("Bob").fetchSemanticsNodes().size == 2 }
        waitFor("the spinner gone") { rule.onAllNodes(spinning).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aNewMessageAtTheNewestEndComesIntoView() {
        val bobId = start()
        repeat(30) { bobSays("line $it") }
        waitFor("his lines") { Repo.msgs.value[bobId]?.size == 31 }
        Nav.openChat(bobId)
        // onScreen is used because these lines must be visible, not merely composed.
        waitFor("the newest") { onScreen("line 29") }
        bobSays("line 30")
        waitFor("his new line") { onScreen("line 30") }
        send("mine")
        waitFor("my new line") { onScreen("mine") }
    }

    @Test fun unreadLineStaysAboveTheFirstUnread() {
        val bobId = start()
        // Emptied so the wait below sees the value that this chat's latest page sets.
        Repo.more.value = emptyMap()   // set again once the chat's latest page is in (ids repeat from test to test)
        Nav.openChat(bobId)
        // "1 new message" is the unread divider for Bob's one message.
        waitFor("the latest page") { shown("1 new message") && Repo.more.value[bobId] != null }
        bobSays("and now?")
        send("here")
        waitFor("both lines") { shown("and now?") && shown("here") }
        // The divider must sit above Bob's first unread message even after newer lines arrive.
        assertTrue(top("1 new message") < top("are you there?"))
    }

    /** A tap on the idle mic switches it to video notes and a hold opens the note camera, which CameraX can't find
     *  here: the opening fails and the mic is idle again. */
    @Test fun micTapSwitchesToVideoAndAHoldTriesTheCamera() {
        // Both permissions are granted so that the hold gets as far as opening the camera.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val toasts = mutableListOf<String>()
        Repo.scope.launch { Repo.toasts.collect { toasts += it.msg } }
        Nav.openChat(start())
        val mic = { d: String -> runCatching { rule.onNodeWithContentDescription(d).assertExists() }.isSuccess }
        val videoMic = "Hold to record a video message, tap for voice"
        rule.onNodeWithContentDescription("Hold to record, tap for video").performClick()
        waitFor("the video mic") { mic(videoMic) }
        rule.onNodeWithContentDescription(videoMic).performTouchInput { down(center) }
        // Advancing the clock 500 ms with the pointer down turns the touch into a hold instead of
        // a tap.
        rule.mainClock.advanceTimeBy(500)
        // The toast text uses a curly apostrophe, and it must match exactly.
        waitFor("the camera's failure") { "Couldn’t open the camera." in toasts }
        rule.onNodeWithContentDescription(videoMic).performTouchInput { up() }
        // Idle again: a tap switches back to voice.
        rule.onNodeWithContentDescription(videoMic).performClick()
        waitFor("the voice mic") { mic("Hold to record, tap for video") }
    }
}
