/*
 * Shows a "Seen by" sheet for one message by collecting the repository's group-read and user state
 * flows and handing them, with the message, group and dismiss callback, to seenSheetContent, which
 * builds the sheet's body.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.mellarex.app.call.Calls
import com.mellarex.app.data.Api
import com.mellarex.app.data.CallInfo
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Poll
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Stills
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.p
import java.io.File
import kotlinx.coroutines.launch

// Sheet listing who has seen a message.
@Composable
fun SeenSheet(m: Message, group: Group?, onDismiss: () -> Unit) {
    val palette = p
    // collectAsState() with no initial value works only on StateFlow, so both sources always have
    // a current value on first composition.
    val groupReads = Repo.groupReads.collectAsState()
    val users = Repo.users.collectAsState()
    Sheet(onDismiss, "Seen by") {
        // The State holders, not their values, are passed down, so reads happen inside
        // seenSheetContent; this@Sheet hands over the lambda's receiver scope.
        seenSheetContent(group, m, palette, users, onDismiss, groupReads, this@Sheet)
    }
}
