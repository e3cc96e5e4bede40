package com.mellarex.app.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.mellarex.app.data.Api
import com.mellarex.app.data.DocVersion
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.p
import java.util.ArrayList

@Composable
private fun VersionsSheet(message: Message, onDismiss: () -> Unit, onPick: (DocVersion, DocVersion?) -> Unit) {
  val palette = p
  val users = Repo.users.collectAsState()
  val versionsState = remember { mutableStateOf<List<DocVersion>?>(null) }
  var versions by versionsState
  // Refetches when the message changes or its shared revision moves.
  LaunchedEffect(message.id, message.shared?.rev) {
    // A failed fetch shows as an empty list; null means the fetch is still loading.
    versions = runCatching { Api.docVersions(message.id) }.getOrDefault(emptyList())
  }
  Sheet(
    onDismiss,
    "Versions",
    content = {
      versionsSheetContent(versionsState, palette, onPick, users, this)
    },
  )
}

/** One past version, read-only, and restorable. */
@Composable
private fun VersionSheet(
  message: Message,
  version: DocVersion,
  prev: DocVersion?,
  legacy: Boolean,
  context: Context,
  onDismiss: () -> Unit,
  onRestore: () -> Unit,
) {
  val palette = p
  val restoreState = remember { mutableStateOf(false) }
  var askRestore by restoreState
  // Delta against the previous version, by words: removed text struck out, added
  // text highlighted, kept words unstyled.
  val body = remember(version.n, prev?.n) {
    if (prev == null) {
      // With no previous version there is nothing to compare, so the text is shown unstyled.
      androidx.compose.ui.text.AnnotatedString(version.text)
    } else {
      buildAnnotatedString {
        wordDiff(prev.text, version.text).forEach { (op, s) ->
          when (op) {
            -1 -> withStyle(
              SpanStyle(
                color = palette.danger,
                textDecoration = TextDecoration.LineThrough,
              ),
            ) { append(s) }
            1 -> withStyle(
              SpanStyle(
                color = palette.text,
                background = palette.ok.copy(alpha = 0.22f),
              ),
            ) { append(s) }
            else -> append(s)
          }
        }
      }
    }
  }
  Sheet(
    onDismiss,
    "Version ${version.n}",
    content = {
      versionSheetContent(prev, palette, body, context, version, legacy, message, restoreState, this)
    },
  )
  // The dialog only clears its own flag on dismiss, so the sheet stays open beneath it.
  if (askRestore) {
    Confirm(
      title = "Restore version ${version.n}?",
      body = "Its text becomes the current one. Nothing is lost: it's saved as a new version.",
      action = "Restore",
      danger = false,
      onDismiss = { askRestore = false },
      onConfirm = { onRestore() },
    )
  }
}

/**
 * Word-granularity diff: a list of (op, text) with op -1 = removed, 0 = kept,
 * 1 = added. Tokens are maximal runs of whitespace and of non-whitespace, so the
 * runs rejoin seamlessly: the parts concatenate back to each text exactly.
 */
fun wordDiff(old: String, new: String): List<Pair<Int, String>> {
  // Whitespace runs are tokens too, so "a  b" splits into "a", "  ", "b" and spacing changes show
  // up in the diff.
  val tokenRe = Regex("""\s+|[^\s]+""")
  val a = tokenRe.findAll(old).map { it.value }.toList()
  val b = tokenRe.findAll(new).map { it.value }.toList()
  // LCS table, rolled from the end: dp[i][j] = longest common subsequence of a[i..], b[j..].
  // The cap keeps the table ≤ ~1.5M cells; over it, degrade to a whole-text delete
  // plus insert.
  if (a.size.toLong() * b.size > 1_500_000) return listOf(-1 to old, 1 to new)
  // The extra row and column stay zero and act as the empty-suffix base case, so dp[i + 1] and [j
  // + 1] never go out of bounds.
  val dp = Array(a.size + 1) { IntArray(b.size + 1) }
  for (i in a.size - 1 downTo 0) for (j in b.size - 1 downTo 0) {
    dp[i][j] = if (a[i] == b[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
  }
  val result = ArrayList<Pair<Int, String>>()
  // Coalesce adjacent runs of the same op.
  fun emit(op: Int, s: String) {
    if (result.isNotEmpty() && result.last().first == op) {
      result[result.lastIndex] = op to (result.last().second + s)
    } else {
      result.add(op to s)
    }
  }
  var i = 0
  var j = 0
  while (i < a.size && j < b.size) {
    if (a[i] == b[j]) {
      emit(0, a[i]); i++; j++
    } else if (dp[i + 1][j] >= dp[i][j + 1]) {
      emit(-1, a[i]); i++
    } else {
      emit(1, b[j]); j++
    }
  }
  // Once one side runs out, the rest of the other side is purely removed or purely added.
  while (i < a.size) emit(-1, a[i++])
  while (j < b.size) emit(1, b[j++])
  return result
}
