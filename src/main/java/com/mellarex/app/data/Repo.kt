package com.mellarex.app.data

import com.mellarex.app.Sfx
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import java.io.File
import kotlinx.coroutines.flow.update

/** Voice: uses the pre-recorded file instead of text. */
suspend fun sendVoice(file: File, chat: String, reply: Message?, secs: Double) {
  val cid = newCid()
  val ref = FileRef(cid, file.name, "audio/mp4", file.length(), localPath = file.path)
  val message = placeholder(chat, kind = "voice", text = "", cid = cid, reply = reply, file = ref, durationSec = secs)
  upsert(chat, message)
  bumpRow(chat, message, false)
  Sfx.play(Sfx.S.Send, Sfx.H.Click)
  try {
    val up = Api.upload(file, file.name, "audio/mp4")
    val group = isGroup(chat)
    // Swap in the server file ref but keep the local path, so the sender's copy still plays from
    // disk.
    mapMsg(chat) { if (it.cid == cid) it.copy(file = up.copy(localPath = file.path)) else it }
    track(Frame(type = "msg", cid = cid, to = if (group) null else peerOf(chat),
      group = if (group) chat else null, kind = "voice", file = up, replyTo = reply?.id,
      durationSec = secs, secret = if (isSecretChat(chat)) true else null))
  } catch (e: Exception) {
    // The placeholder stays in the chat, marked failed.
    mapMsg(chat) { if (it.cid == cid) it.copy(failed = true) else it }
    Sfx.play(Sfx.S.Error, Sfx.H.Error); toast(e.message ?: "Couldn’t send the voice message.")
  }
}

/** Server-side translation; a 402 opens the Premium screen. */
private suspend fun serverTranslate(list: List<Message>) {
  // Send at most 40 messages per request, skipping encrypted, deleted, blank or already translated
  // ones.
  val pending = list.filter { it.kind == "text" && it.text.isNotBlank() && it.enc == null && !it.deleted && !translated.value.containsKey(it.id) }.take(40)
  if (pending.isEmpty()) return
  // Results pair with messages by position, so any message left without a result is picked up
  // again next call.
  runCatching { Api.translate(pending.map { it.text }, language()) }
    .onSuccess { texts ->
      translated.update { it + pending.zip(texts.texts).associate { (m, t) -> m.id to t } }
      // Keep only the newest 4000 translations by insertion order before saving.
      val keep = translated.value.entries.toList().takeLast(4000).associate { it.key to it.value }
      local.saveObj("translated", Local.stringMap, keep)
    }
    .onFailure { e ->
      if (e is ApiError && e.status == 402) Nav.push(Route.Premium) else toast(e.message ?: "Couldn’t translate.")
    }
}

// Pins
suspend fun setPinned(on: Boolean, chat: String) {
  try {
    val cur = me.value?.pinned ?: emptyList()
    // The five-chat limit applies only to pinning. Unpinning always goes through.
    if (on && cur.size >= 5) return toast("You can pin up to 5 chats.")
    setMe(Api.setPinned(if (on) (cur + chat).distinct() else cur - chat)); toast(if (on) "Pinned" else "Unpinned")
  } catch (e: ApiError) {
    if (e.status == 401) logout() else toast(e.message ?: "Something went wrong.")
  } catch (e: Exception) {
    toast(e.message ?: "Something went wrong.")
  }
}

// Privacy
suspend fun setPrivacy(vararg fields: Pair<String, Any?>) {
  try {
    setMe(Api.setPrivacy(*fields))
  } catch (e: ApiError) {
    if (e.status == 401) logout() else toast(e.message ?: "Something went wrong.")
  } catch (e: Exception) {
    toast(e.message ?: "Something went wrong.")
  }
}
