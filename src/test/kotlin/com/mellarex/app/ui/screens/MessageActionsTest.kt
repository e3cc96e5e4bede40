/*
 * Runs message-menu actions inside a real MainActivity, with the other people on raw OkHttp
 * WebSockets that queue every Frame they receive. start must run first in each test: it starts the
 * server, writes its URL into Prefs, registers Cat, joins Bob and waits for Bob's first message
 * before launching the activity. Checks go three ways: gets reads what a peer received, the
 * server's maps are read under its lock, and onScreen reads the screen with the hidden chat list
 * left out. down closes the activity and the sockets and resets the Repo and Nav singletons, which
 * outlive a test.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Api
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Media
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Session
import com.mellarex.app.data.json
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.server.Server
import com.mellarex.server.online
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Reply, edit, react, forward, mentions and link previews from a chat's message menu, with the other side on plain sockets.
 *  The chat is opened in MainActivity (App from the manifest), as the program runs it. */
@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    /**
     * The empty rule creates no activity; start launches MainActivity, and the rule's queries find
     * the content that activity shows.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    // On a fixed port, so a test can stop it and start it again where the app looks.
    private val server = Server(port = java.net.ServerSocket(0).use { it.localPort })
    /**
     * Every peer socket is kept here so that down can close each one with code 1000.
     */
    private val sockets = mutableListOf<WebSocket>()
    /**
     * Null until start launches the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Someone on a plain socket: their id, the socket, and the frames they get. */
    private class Peer(val id: String, val ws: WebSocket, val got: LinkedBlockingQueue<Frame>)

    @After fun down() {
        scenario?.close()
        sockets.forEach { it.close(1000, null) }
        /**
         * The app's own live link is stopped and its session cleared by hand: the user and the API
         * token.
         */
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        // Repo outlives the test: the next one starts without these chats.
        Repo.msgs.value = emptyMap(); Repo.chats.value = emptyMap()
        Nav.stack.clear()
        server.stop()
    }

    /**
     * On timeout the semantics tree is printed first, then the label names what never came.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) {
                println(rule.onAllNodes(isRoot()).printToString(100))
                error("timed out waiting for $what")
            }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    /** [text] outside the chat list: Root keeps the tabs, hidden, under a stacked screen, and their rows show the last messages. */
    private fun onScreen(text: String) = rule.onNode(hasText(text) and !hasAnyAncestor(hasTestTag("chats")))

    /**
     * assertExists needs exactly one match, so shown is false both when the text is missing and
     * when two nodes carry it.
     */
    private fun shown(text: String) = runCatching { onScreen(text).assertExists() }.isSuccess

    /**
     * Registers over the REST endpoint directly rather than through Repo, so the app stays signed
     * in as Cat.
     */
    private fun join(username: String, name: String): Peer {
        val body = """{"username":"$username","name":"$name","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        val s = json.decodeFromString(Session.serializer(),
            Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute().body!!.string())
        val got = LinkedBlockingQueue<Frame>()
        // Swapping "http" for "ws" also turns https into wss; the token travels in the subprotocol
        // header next to "mellarex".
        val ws = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.${s.token}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got += json.decodeFromString(Frame.serializer(), text) }
            })
        sockets += ws
        // A frame sent to this peer before the server counts them online could be missed, so join
        // waits for that.
        waitFor("$name's link") { synchronized(server.lock) { server.online(s.user.id) } }
        return Peer(s.user.id, ws, got)
    }

    /**
     * A text msg frame addressed to Cat, the signed-in user.
     */
    private fun Peer.says(text: String) = ws.send(json.encodeToString(Frame.serializer(), Frame("msg", to = Repo.myId, kind = "text", text = text)))

    /** Waits until [p] gets a frame that [ok] accepts, and returns it. */
    private fun gets(p: Peer, ok: (Frame) -> Boolean): Frame {
        var hit: Frame? = null
        // Each round polls for up to 10 ms; any frame that ok rejects is dropped from the queue,
        // so it cannot be matched by a later call.
        waitFor("a frame") { p.got.poll(10, TimeUnit.MILLISECONDS)?.takeIf(ok)?.also { hit = it } != null }
        return hit!!
    }

    /** Cat signed in on the phone with Bob's chat open; Bob, on a plain socket, has written first. */
    private fun start(): Peer {
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        // With setupShown set, the delivery checklist is not opened over the chat.
        Repo.prefs.update { it.copy(setupShown = true) }
        runBlocking { Repo.register("cat", "Cat", "secret1") }
        val bob = join("bob", "Bob")
        // Cat's link must be up before Bob writes, and the chat row must exist before the activity
        // opens the chat.
        waitFor("the live link") { Repo.socket.isOnline }
        bob.says("are you there?")
        waitFor("the chat row") { Repo.chats.value[bob.id] != null }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        Nav.openChat(bob.id)
        waitFor("the history") { shown("are you there?") }
        return bob
    }

    private fun menu(text: String, item: String) {
        // A long press opens the menu, and the item is tapped once it shows.
        onScreen(text).performTouchInput { longClick() }
        waitFor("the menu") { shown(item) }
        onScreen(item).performClick()
    }

    private fun send(text: String) {
        // Replacement sets the field's whole content rather than adding to what is already there.
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun replyIsTiedToItsMessageAndAnEditReachesBob() {
        val bob = start()
        // single() holds because Bob's greeting is the only message so far.
        val asked = Repo.msgs.value[bob.id]!!.single()
        menu("are you there?", "Reply")
        waitFor("the reply bar") { shown("Reply to Bob") }
        send("yes, here")
        // The reply reaches Bob carrying both the id and the text of the message it answers.
        val sent = gets(bob) { it.t == "msg" && it.msg?.text == "yes, here" }.msg!!
        assertEquals(asked.id, sent.replyTo?.id)
        assertEquals("are you there?", sent.replyTo?.text)

        // Editing waits until Cat's copy of the sent message has the id Bob received and is no
        // longer pending.
        waitFor("the echo") { Repo.msgs.value[bob.id]?.any { it.id == sent.id && !it.pending } == true }
        menu("yes, here", "Edit")
        waitFor("the edit bar") { shown("Edit message") }
        send("yes, right here")
        // The edit frame keeps the message's id, brings the new text and sets editedAt.
        val edited = gets(bob) { it.t == "edit" }.msg!!
        assertEquals(sent.id, edited.id)
        assertEquals("yes, right here", edited.text)
        assertNotNull(edited.editedAt)
        // The mark shown on screen begins with "edited · ".
        waitFor("the edited mark") { shown("yes, right here") && shown("edited · ") }
    }

    @Test fun reactionReachesBobAndForwardArrivesInDansChat() {
        val bob = start()
        val dan = join("dan", "Dan")
        dan.says("hi cat")
        waitFor("dan's chat") { Repo.chats.value[dan.id] != null }
        val asked = Repo.msgs.value[bob.id]!!.single()

        menu("are you there?", "👍")
        val reacted = gets(bob) { it.t == "react" }.msg!!
        assertEquals(asked.id, reacted.id)
        // Reactions map an emoji to the ids of those who gave it; only Cat's id is expected, in
        // the frame and in the server's store alike.
        assertEquals(listOf(Repo.myId), reacted.reactions["👍"])
        synchronized(server.lock) { assertEquals(listOf(Repo.myId), server.msgs[asked.id]!!.reactions["👍"]) }

        menu("are you there?", "Forward")
        waitFor("the forward sheet") { shown("Forward to") && shown("Dan") }
        onScreen("Dan").performClick()
        // Filtering on the sender passes over frames that did not come from Cat.
        val fwd = gets(dan) { it.t == "msg" && it.msg?.from == Repo.myId }.msg!!
        assertEquals("are you there?", fwd.text)
        assertEquals(dan.id, fwd.to)

        // A file goes on under its own name.
        waitFor("the sheet gone") { !shown("Forward to") }
        // A file message with its own FileRef: id f1, the name notes.pdf, a PDF type and 2048
        // bytes.
        bob.ws.send(json.encodeToString(Frame.serializer(), Frame("msg", to = Repo.myId, kind = "file", text = "the notes",
            file = FileRef("f1", "notes.pdf", "application/pdf", 2048))))
        waitFor("bob's file") { shown("the notes") }
        // Held still: under longClick's steady moves a file's bubble opens no menu.
        onScreen("the notes").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1000)
        onScreen("the notes").performTouchInput { up() }
        waitFor("the menu") { shown("Forward") }
        onScreen("Forward").performClick()
        waitFor("the forward sheet") { shown("Forward to") && shown("Dan") }
        onScreen("Dan").performClick()
        val file = gets(dan) { it.t == "msg" && it.msg?.kind == "file" }.msg!!
        // The forwarded file keeps the name it arrived with.
        assertEquals("notes.pdf", file.file?.name)
    }

    /** Copy twice in a row: both "Copied" toasts go in their time. */
    @Test fun twoEqualToastsBothGo() {
        start()
        menu("are you there?", "Copy")
        // The first menu must have closed before the second long press.
        waitFor("the menu gone") { !shown("Copy") }
        menu("are you there?", "Copy")
        // Because shown needs a single match, this also waits out any moment when two "Copied"
        // toasts are on screen together.
        waitFor("the toast") { shown("Copied") }
        waitFor("both toasts gone") { !shown("Copied") }
    }

    @Test fun mentionOpensTheProfileAndALinkGetsItsCard() {
        val bob = start()
        val dan = join("dan", "Dan")
        bob.says("ask @dan, see https://example.com/cheap-flights")
        // The card's title and domain come from the link in Bob's text.
        waitFor("the link card") { shown("Cheap flights") && shown("example.com") }
        // The first link that is a LinkAnnotation.Clickable is clicked; the test expects it to be
        // the @dan mention, opening Dan's profile.
        onScreen("ask @dan, see https://example.com/cheap-flights").performFirstLinkClick { it.item is androidx.compose.ui.text.LinkAnnotation.Clickable }
        waitFor("dan's profile") { Nav.stack.lastOrNull() == Route.Profile(dan.id) }
    }

    @Test fun pickedMentionPutsTheCursorAfterTheName() {
        start()
        val dan = join("dan", "Dan Park")
        // createGroup returns the group's id, which then serves as the chat's id.
        Nav.openChat(runBlocking { Repo.createGroup("Crew", listOf(dan.id)) })
        rule.onNode(hasSetTextAction()).performTextInput("@da")
        // The suggestion row shows the display name, two spaces, then the handle.
        waitFor("the suggestion") { shown("Dan Park  @dan") }
        rule.onNodeWithText("Dan Park  @dan").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("bring snacks")
        // Picking replaced "@da" with "@dan " and left the cursor at its end, so the typed text
        // follows the name.
        waitFor("the name, then the text") { runCatching { rule.onNode(hasSetTextAction() and hasText("@dan bring snacks")).assertExists() }.isSuccess }
    }

    /** A photo whose upload failed while the server was down goes again from its menu once the server is back. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun failedPhotoIsSentAgainFromItsMenu() {
        val bob = start()
        // With the server stopped while Cat stays signed in, the photo's upload has to fail.
        server.stop()
        val f = File(ctx.cacheDir, "shot.jpg")
        // A blank 64x48 JPEG picked through Media.pick, as the attach sheet's pick would be.
        f.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        runBlocking { Repo.sendPicked(bob.id, Media.pick(ctx, Uri.fromFile(f))!!, null, null) }
        val notSent = { runCatching { rule.onNodeWithContentDescription("Not sent").assertExists() }.isSuccess }
        waitFor("the failed mark") { notSent() }
        server.dir.mkdirs(); server.start()   // back on its port; stop took its file folder with it
        // Runs the main looper's tasks that fall due within the next two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        waitFor("the live link back") { Repo.socket.isOnline }
        // Scrolls to the first item of the list tagged "messages" before the long press.
        rule.onNodeWithTag("messages").performScrollToIndex(0)
        rule.onNodeWithContentDescription("Not sent").performTouchInput { longClick() }
        waitFor("the menu") { shown("Send again") }
        rule.onNodeWithText("Send again").performClick()
        // The server now holds an image message to Bob.
        waitFor("bob's photo") { synchronized(server.lock) { server.msgs.values.any { it.to == bob.id && it.kind == "image" } } }
        // On the phone the failed mark is gone, and no message to Bob is still failed or pending.
        waitFor("the mark gone") { !notSent() && Repo.msgs.value[bob.id]!!.none { it.failed || it.pending } }
    }
}
