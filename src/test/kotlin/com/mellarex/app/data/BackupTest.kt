package com.mellarex.app.data

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Backup and restore (Local's WPBK1 file) through Repo.backup and Repo.restore. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun down() { Repo.me.value = null }

    @Test fun restoresIntoFreshStoreAndRefusesWrongPassword() {
        Repo.init(ctx)
        Repo.msgs.value = emptyMap() // Repo is one object for the whole run: no chats of earlier tests
        Repo.setMe(User("u1", "ann", "Ann"))
        val chat = "u2"
        Repo.merge(chat, listOf(
            Message("m1", "u1", chat, text = "hello", createdAt = "2025-01-01T10:00:00Z"),
            Message("m2", chat, "u1", text = "hi ann", createdAt = "2025-01-01T10:01:00Z"),
        ))
        Thread.sleep(600) // the store writes a chat's file 400 ms after its last change
        val out = Uri.parse("content://test/backup")
        val file = ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).registerOutputStream(out, file)
        assertEquals(2, runBlocking { Repo.backup("correct horse", out) })
        assertTrue(String(file.toByteArray(), 0, 5) == "WPBK1")

        // A fresh store: this phone's copy wiped and nothing in memory.
        Repo.local.wipe()
        Repo.msgs.value = emptyMap()
        val input = Uri.parse("content://test/restore")
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(input) { ByteArrayInputStream(file.toByteArray()) }

        val wrong = restore("wrong", input)
        assertEquals("Wrong password for this backup.", (wrong as IllegalArgumentException).message)
        assertTrue(Repo.msgs.value.isEmpty())

        assertEquals(2, restore("correct horse", input))
        assertEquals(listOf("hello", "hi ann"), Repo.msgs.value[chat]!!.map { it.text })
        assertEquals(2, Repo.local.loadMessages(chat).size)

        // A new chat's first message, its file not yet written, is in a backup made at once.
        Repo.merge("u3", listOf(Message("m3", "u3", "u1", text = "just in", createdAt = "2025-01-01T10:02:00Z")))
        val out2 = Uri.parse("content://test/backup2")
        val file2 = ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).registerOutputStream(out2, file2)
        assertEquals(3, runBlocking { Repo.backup("correct horse", out2) })
        Repo.local.wipe()
        Repo.msgs.value = emptyMap()
        val input2 = Uri.parse("content://test/restore2")
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(input2) { ByteArrayInputStream(file2.toByteArray()) }
        assertEquals(3, restore("correct horse", input2))
        assertEquals(listOf("just in"), Repo.msgs.value["u3"]!!.map { it.text })
    }

    /** Restores on Repo's scope (its merge runs on the main thread), idling the main looper until done; the count or the error. */
    private fun restore(password: String, input: Uri): Any {
        var result: Any? = null
        Repo.scope.launch { result = try { Repo.restore(password, input) } catch (e: Exception) { e } }
        while (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return result!!
    }
}
