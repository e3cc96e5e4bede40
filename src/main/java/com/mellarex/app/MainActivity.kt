package com.mellarex.app

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.IntentCompat
import com.mellarex.app.call.Calls
import com.mellarex.app.call.Phase
import com.mellarex.app.ui.Lock
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Root
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Secure
import com.mellarex.app.ui.VeepTheme

/** The one activity: hosts Root, takes share, call and invite intents, asks for permissions. */
class MainActivity : ComponentActivity() {

    /** Files and text shared into the app from another one. */
    class Shared(val uris: List<Uri>, val text: String)

    companion object {
        /** A share waiting for the user to pick chats; Root shows the sheet while it is set. */
        val shared = mutableStateOf<Shared?>(null)

        private val inPip = mutableStateOf(false)

        /** True while the activity is in picture-in-picture (a call's video only). */
        val pip: State<Boolean> = inPip
    }

    private var permsDone: ((Boolean) -> Unit)? = null
    private val permsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        permsDone?.invoke(r.values.all { it }); permsDone = null
    }

    private var projectionDone: ((Intent) -> Unit)? = null
    private val projectionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == RESULT_OK && data != null) projectionDone?.invoke(data)
        projectionDone = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Perms.requester = { perms, done -> permsDone = done; permsLauncher.launch(perms) }
        // Screen share: the system's capture consent, handed to the call as its permission intent.
        Calls.projection = { granted ->
            projectionDone = granted
            projectionLauncher.launch(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
        }
        Secure.apply(this)
        Lock.startup()
        if (savedInstanceState == null) handle(intent)
        // A newer release shows UpdateDialog; one put off with "Later" waits its turn.
        com.mellarex.app.update.Updater.check(false)
        setContent { VeepTheme { Root() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        Secure.apply(this)
    }

    /** Leaving the app during a live call shrinks it to picture-in-picture. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val c = Calls.state.value ?: return
        if (c.phase == Phase.Ended || Build.VERSION.SDK_INT < 26) return
        runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip.value = isInPictureInPictureMode
    }

    private fun handle(i: Intent?) {
        i ?: return
        when (i.action) {
            Intent.ACTION_SEND -> shared.value = Shared(
                listOfNotNull(IntentCompat.getParcelableExtra(i, Intent.EXTRA_STREAM, Uri::class.java)),
                i.getStringExtra(Intent.EXTRA_TEXT).orEmpty(),
            )
            Intent.ACTION_SEND_MULTIPLE -> shared.value = Shared(
                IntentCompat.getParcelableArrayListExtra(i, Intent.EXTRA_STREAM, Uri::class.java).orEmpty(),
                i.getStringExtra(Intent.EXTRA_TEXT).orEmpty(),
            )
            // The incoming-call notification: open the call screen, or answer it.
            "com.mellarex.app.CALL" -> if (Calls.state.value != null) Calls.minimize(false)
            "com.mellarex.app.ANSWER" -> if (Calls.state.value?.id == i.getStringExtra("callId"))
                Perms.forCall(Calls.state.value?.video == true) { Calls.accept() }
            else -> {
                // An invite link (…?join=<code>) or a message notification (the chat it came from).
                i.data?.getQueryParameter("join")?.takeIf { it.isNotBlank() }?.let { Nav.push(Route.Join(it)); return }
                i.getStringExtra("from")?.takeIf { it.isNotBlank() }?.let { Nav.push(Route.Chat(it)) }
            }
        }
    }
}
