package com.mellarex.app

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.mellarex.app.data.Repo

/** The launcher's long-press shortcuts: the most recent chats. */
object Shortcuts {
    fun update(context: Context) {
        // The launcher shows only a few; recent first, by the time of the last message.
        val recent = Repo.chats.value.entries
            .sortedByDescending { it.value.last?.createdAt ?: "" }
            .take(minOf(4, ShortcutManagerCompat.getMaxShortcutCountPerActivity(context)))
        val shortcuts = recent.map { (chat, row) ->
            val name = row.group?.name ?: row.peer?.name ?: chat
            ShortcutInfoCompat.Builder(context, "chat:$chat")
                .setShortLabel(name.ifBlank { "Chat" })
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_notification))
                .setIntent(Intent().setClassName(context, "com.mellarex.app.MainActivity").setAction(Intent.ACTION_VIEW).putExtra("from", chat))
                .build()
        }
        runCatching { ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts) }
    }
}
