package com.mellarex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

// End-to-end encryption. The relay only ever sees ciphertext. Each device has its own P-256
// identity (kept in shared prefs, on-device); a message is AES-GCM encrypted under a key derived
// by ECDH between my identity and the contact's.
class E2ee(context: Context) {
    @Serializable private data class Key(val pub: String, val priv: String, val at: Long)

    private val prefs = context.getSharedPreferences("wp.e2ee", Context.MODE_PRIVATE)
    // Derived AES keys, by version, private key and peer pub.
    private val cache = hashMapOf<String, SecretKeySpec>()
    private val rnd = SecureRandom()
    private val params by lazy {
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public.let { (it as ECPublicKey).params }
    }
    private val seen = context.getSharedPreferences("wp.e2ee.seen", Context.MODE_PRIVATE)

    private fun loadKeys(uid: String): List<Key> = try {
        json.decodeFromString(ListSerializer(Key.serializer()), prefs.getString(uid, "[]")!!)
    } catch (e: Throwable) { emptyList() }

    fun hasKey(uid: String): Boolean = loadKeys(uid).isNotEmpty()

    /** This device's identity public key (newest), creating one if needed. */
    fun ensure(uid: String): String {
        val keys = loadKeys(uid)
        if (keys.isNotEmpty()) return keys.last().pub
        val g = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val kp = g.generateKeyPair()
        val k = Key(
            b64((kp.public as ECPublicKey).rawPub()), b64(kp.private.encoded), System.currentTimeMillis(),
        )
        prefs.edit().putString(uid, json.encodeToString(ListSerializer(Key.serializer()), keys + k)).apply()
        return k.pub
    }

    // Raw uncompressed P-256 point 0x04‖X‖Y.
    private fun ECPublicKey.rawPub(): ByteArray {
        val out = ByteArray(65); out[0] = 4
        fixed(w.affineX).copyInto(out, 1); fixed(w.affineY).copyInto(out, 33)
        return out
    }
    private fun fixed(x: BigInteger): ByteArray {  // 32-byte big-endian
        val b = x.toByteArray()
        return when { b.size == 32 -> b; b.size > 32 -> b.copyOfRange(b.size - 32, b.size); else -> ByteArray(32 - b.size) + b }
    }
    private fun pubFrom(b64: String): PublicKey {
        val b = unb64(b64)
        require(b.size == 65 && b[0].toInt() == 4) { "bad key" }
        val point = ECPoint(BigInteger(1, b.copyOfRange(1, 33)), BigInteger(1, b.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
    }
    private fun privFrom(b64: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64(b64)))

    // HKDF-SHA256: extract then one expand block.
    private fun hkdf(salt: ByteArray, ikm: ByteArray, info: ByteArray): ByteArray {
        fun hmac(k: ByteArray, d: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(k, "HmacSHA256")) }.doFinal(d)
        val prk = hmac(salt, ikm)
        return hmac(prk, info + byteArrayOf(1)).copyOf(32)
    }

    // AES-GCM key for a device pair. v2: HKDF(IKM=ECDH secret, SALT="mellarex-e2ee",
    // INFO="mellarex secret chat v2|" + order-independent "pub1|pub2"). v1: raw ECDH secret.
    private fun aes(myPriv: String, pa: String, pb: String, v: Int): SecretKeySpec = synchronized(cache) {
        val k = "$v|$myPriv|$pb"
        cache[k]?.let { return it }
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(privFrom(myPriv)); ka.doPhase(pubFrom(pb), true)
        val z = ka.generateSecret().copyOf(32)                 // 32-byte ECDH shared secret
        val s = if (v == 2) {
            SecretKeySpec(hkdf("mellarex-e2ee".toByteArray(), z, "mellarex secret chat v2|${listOf(pa, pb).sorted().joinToString("|")}".toByteArray()), "AES")
        } else SecretKeySpec(z, "AES")
        cache[k] = s; s
    }

    companion object {
        fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
        fun unb64(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)
    }

    // AAD binds each ciphertext to its sender/recipient pubs → no cut-and-paste, reflection, or
    // forwarding between conversations (even ones sharing a key).
    private fun aad(fromPub: String, toPub: String) = "$fromPub>$toPub".toByteArray()

    /** Encrypt → (ciphertextB64, EncInfo). */
    fun seal(uid: String, peerPub: String, text: String): Pair<String, EncInfo> {
        val mine = loadKeys(uid).lastOrNull()
            ?: error("Your encryption key isn\u2019t ready yet.")
        val myPub = mine.pub
        val peer = peerPub.takeIf { it.isNotBlank() } ?: error("This person can\u2019t receive encrypted messages yet.")
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, aes(mine.priv, myPub, peer, 2), GCMParameterSpec(128, iv))
        c.updateAAD(aad(myPub, peer))
        val ct = c.doFinal(text.toByteArray())
        return b64(ct) to EncInfo(b64(iv), myPub, peer, 2)
    }

    /** Decrypt one incoming message, or null if we don't hold the right key. */
    fun open(uid: String, m: Message): String? {
        val e = m.enc ?: return null
        val iAmFrom = m.from == uid
        val myPub = if (iAmFrom) e.spub else e.rpub           // my pub in this message
        val peerPub = if (iAmFrom) e.rpub else e.spub         // the contact's pub
        val mine = loadKeys(uid).firstOrNull { it.pub == myPub } ?: return null  // no private key for this?
        return try {
            val v = if (e.v == 2) 2 else 1
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, aes(mine.priv, myPub, peerPub, v), GCMParameterSpec(128, unb64(e.iv)))
            if (v == 2) c.updateAAD(aad(e.spub, e.rpub)) // must match what the sender bound
            String(c.doFinal(unb64(m.text)))
        } catch (ex: Throwable) { null }
    }

    fun myPub(uid: String): String = loadKeys(uid).lastOrNull()?.pub ?: ""

    /**
     * Derives a simple verification code from both parties' public keys. Both devices derive the
     * same value from the same pair, so you can read it aloud to confirm there's no interception.
     * 12 × 5-digit groups from five chained SHA-256 rounds.
     */
    fun securityCode(myPub: String, theirPub: String): String {
        if (myPub.isEmpty() || theirPub.isEmpty()) return ""
        val sorted = listOf(myPub, theirPub).sorted()
        val ikm = sorted.joinToString("|").toByteArray()
        var h: ByteArray = MessageDigest.getInstance("SHA-256").digest(ikm)
        repeat(4) { _ ->
            h = MessageDigest.getInstance("SHA-256").digest(h + ikm)
        }
        fun b(i: Int) = h[i].toInt() and 0xff
        return (0..11).joinToString(" ") { i ->
            val n = (b(i * 2) shl 16) or (b(i * 2 + 1) shl 8) or b((i + 12) % 32)
            (n % 100000).toString().padStart(5, '0')
        }
    }

    fun keyChanged(uid: String, peerId: String, pub: String): Boolean {
        if (pub.isEmpty()) return false
        val known = seen.getString("$uid|$peerId", null)
        return known != null && known != pub
    }

    fun rememberKey(uid: String, peerId: String, pub: String) {
        if (pub.isNotEmpty()) seen.edit().putString("$uid|$peerId", pub).apply()
    }
}
