package com.mellarex.app.call

import android.Manifest
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Perms
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.MediaStreamTrack
import org.webrtc.RtpTransceiver

/**
 * Mesh group calls: one PeerConnection per other participant, signalled through "gcall" socket frames.
 */
object GroupCalls {
  val state = MutableStateFlow<GroupCallState?>(null)
  private val ctx get() = Repo.app
  /** uid → speaking level 0‥1 ("live" sound-bars). Refreshed only while a call is up. */
  val levels = MutableStateFlow<Map<String, Float>>(emptyMap())
  private var meter: Job? = null
  private var media: Rtc.Local? = null
  private val peers = HashMap<String, Peer>()
  private var config: org.webrtc.PeerConnection.RTCConfiguration? = null

  private class Peer(val pc: org.webrtc.PeerConnection) {
    var making = false
    val pendingIce = ArrayList<org.webrtc.IceCandidate>()
  }

  private fun patch(f: (GroupCallState) -> GroupCallState) {
    // Retries until no other writer slipped in between the read and the write; while no call is up
    // the state stays null and f is never run.
    while (true) { val cur = state.value; if (state.compareAndSet(cur, cur?.let(f))) return }
  }

  private fun signal(to: String, data: kotlinx.serialization.json.JsonObject) {
    val c = state.value ?: return
    Repo.socket.send(Frame("gcall", to = to, action = "signal", data = data, group = c.group))
  }

  fun join(group: String, video: Boolean) {
    if (Calls.state.value != null) { Repo.toast("Finish your current call first."); return }
    if (state.value != null) return
    state.value = GroupCallState(group, video)
    CallService.start(ctx)
    Repo.scope.launch {
      try {
        media = Rtc.localMedia(ctx, video, false)
        config = Rtc.config()
        // Walked away before it came back: don't join by reflex.
        if (state.value?.group != group) { media?.dispose(); media = null; return@launch }
        Rtc.audioMode(ctx, true, true)
        patch { it.copy(localVideo = media?.video) }
        Repo.socket.send(Frame("gcall", action = "join", video = video, group = group))
        startMeter()
      } catch (e: Exception) { Repo.toast("Couldn’t join the call."); leave() }
    }
  }

  fun invite(uid: String) {
    val c = state.value ?: return
    Repo.socket.send(Frame("gcall", to = uid, action = "invite", video = c.video, group = c.group))
  }

  fun leave() {
    val c = state.value ?: return
    Repo.socket.send(Frame("gcall", action = "leave", group = c.group))
    peers.keys.toList().forEach { drop(it) }
    media?.dispose(); media = null
    Rtc.audioMode(ctx, false, false)
    meter?.cancel(); meter = null; levels.value = emptyMap()
    state.value = null
    CallService.stop(ctx)
  }

  fun toggleMute() {
    val c = state.value ?: return
    // Uses the old muted flag: while muted this enables the track, then the flag flips.
    media?.audio?.setEnabled(c.muted)
    patch { it.copy(muted = !c.muted) }
    peers.keys.forEach { camSignal(it) }
  }

  /**
   * Level = loudest audio level per participant, read from WebRTC stats every 200 ms. While muted our
   * own level is forced to zero, so the user sees what the far end hears.
   */
  private fun startMeter() {
    meter?.cancel()
    meter = Repo.scope.launch {
      while (true) {
        delay(200)
        val local = state.value ?: break
        val next = java.util.concurrent.ConcurrentHashMap<String, Float>()
        val snapshot = peers.toList()
        val done = CompletableDeferred<Unit>()
        // Every peer callback and every failure counts down once; done completes when all are in.
        var pending = snapshot.size
        if (pending == 0) done.complete(Unit)
        snapshot.forEach { (uid, peer) ->
          try {
            peer.pc.getStats { rep ->
              for (s in rep.statsMap.values) {
                val kind = (s.members["kind"] ?: s.members["mediaType"]) as? String ?: continue
                val lvl = (s.members["audioLevel"] as? Number)?.toFloat() ?: continue
                if (kind != "audio") continue
                when (s.type) {
                  // Inbound is what this device hears; media-source is this device's own microphone.
                  "inbound-rtp" -> next[uid] = maxOf(next[uid] ?: 0f, lvl)
                  "media-source" -> next[Repo.myId] = maxOf(next[Repo.myId] ?: 0f, lvl)
                }
              }
              // Stats callbacks may arrive on other threads, so the count is changed under the
              // lock.
              synchronized(next) { pending--; if (pending == 0) done.complete(Unit) }
            }
          } catch (_: Throwable) { synchronized(next) { pending--; if (pending == 0) done.complete(Unit) } }
        }
        // A callback that never fires cannot stall the loop; after 400 ms the levels read so far
        // are used.
        withTimeoutOrNull(400) { done.await() }
        if (local.muted) next[Repo.myId] = 0f
        val now = levels.value
        val merged = (now.keys + next.keys).associateWith { uid ->
          // Decays instead of snapping to zero, and reflects loudness with an easing curve.
          val raw = next[uid] ?: 0f
          // Example: raw 0.09 gives sqrt 0.3 × 1.6 = 0.48; raw 0.4 or more is clamped to 1.
          val lifted = (sqrt(raw.toDouble()) * 1.6).toFloat().coerceIn(0f, 1f)
          // Example: a silent 0.5 fades to 0.3, 0.18, 0.108… each 200 ms tick.
          val keep = (now[uid] ?: 0f) * 0.6f
          maxOf(lifted, keep)
        }.filterValues { it > 0.01f }
        levels.value = merged
      }
    }
  }

  fun toggleCam() {
    val c = state.value ?: return
    val m = media ?: return
    // Stops a second press from starting the camera twice while the permission or startup is
    // pending.
    if (camBusy) return
    val track = m.video ?: run {
      // No camera yet: ask for the permission at the press that wanted it, then start the camera.
      Perms.ask(arrayOf(Manifest.permission.CAMERA)) {
        camBusy = true
        Repo.scope.launch { try {
          // They may have walked away while the permission was being asked.
          if (state.value == null || media !== m) return@launch
          // A null track is turned into an exception so the catch shows the camera message.
          val t = m.startCamera(ctx, false) ?: throw IllegalStateException()
          patch { it.copy(camOff = false, localVideo = t) }
          // Existing mesh peers: attach into their video slot, else add the track, then offer.
          peers.toList().forEach { (peerId, peer) ->
            // A leg dropped while an earlier offer was awaited is skipped.
            if (peers[peerId] !== peer) return@forEach
            val slot = peer.pc.transceivers.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && !it.isStopped }
            // Reuses the receive-only slot from connect instead of adding a second video
            // transceiver.
            if (slot != null) { slot.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV); slot.sender.setTrack(t, false); slot.sender.setStreams(listOf("s0")) }
            else peer.pc.addTrack(t, listOf("s0"))
            runCatching { offerTo(peerId, peer) }
          }
        } catch (e: Exception) { Repo.toast("Allow the camera to turn it on.") } finally { camBusy = false } }
      }
      return
    }
    // Camera already started: just enable or pause it.
    track.setEnabled(c.camOff)
    if (c.camOff) m.resume(false) else m.pause()
    patch { it.copy(camOff = !c.camOff) }
    peers.keys.forEach { camSignal(it) }
  }

  private var camBusy = false

  /** Tell one peer what you've turned on/off. */
  private fun camSignal(to: String) {
    val c = state.value
    // With no call, both flags are sent as false.
    signal(to, buildJsonObject { put("cam", JsonPrimitive(c != null && !c.camOff)); put("mic", JsonPrimitive(c != null && !c.muted)) })
  }
  fun toggleSpeaker() {
    val c = state.value ?: return
    Rtc.setSpeaker(ctx, !c.speaker); patch { it.copy(speaker = !c.speaker) }
  }
  fun flip() = media?.flip { }
  /** Minimizes or restores the call screen; the call itself stays joined. */
  fun minimize(on: Boolean) = patch { it.copy(minimized = on) }

  /** Returns the existing peer or creates one, adding our local media to the new connection. */
  private fun connect(uid: String): Peer {
    peers[uid]?.let { return it }
    val f = Rtc.factory(ctx)
    // Without a stored config, the connection is made with no ICE servers.
    val p = f.createPeerConnection(config ?: org.webrtc.PeerConnection.RTCConfiguration(emptyList()), object : PcObserver() {
      override fun onIceCandidate(c: org.webrtc.IceCandidate) {
        Repo.scope.launch(Dispatchers.Main) { signal(uid, buildJsonObject { put("ice", Rtc.iceJson(c)) }) }
      }
      override fun onTrack(t: org.webrtc.RtpTransceiver) {
        val track = t.receiver.track()
        if (track is org.webrtc.VideoTrack) Repo.scope.launch(Dispatchers.Main) { patch { it.copy(peers = it.peers + (uid to track)) } }
      }
      override fun onConnectionChange(s: org.webrtc.PeerConnection.PeerConnectionState) {
        // A group call carries on without one leg: drop that leg and keep going.
        if (s == org.webrtc.PeerConnection.PeerConnectionState.FAILED ||
            s == org.webrtc.PeerConnection.PeerConnectionState.CLOSED)
          Repo.scope.launch(Dispatchers.Main) {
            drop(uid)
            // After a failure the lower id re-dials, if they're still meant to be in the call.
            if (s != org.webrtc.PeerConnection.PeerConnectionState.FAILED) return@launch
            val c = state.value ?: return@launch
            // Only the lower id re-dials, so both ends never offer at once; CLOSED (our own drop)
            // never re-dials.
            if (c.room?.contains(uid) != true || Repo.myId >= uid) return@launch
            kotlinx.coroutines.delay(1_200)
            // Re-checked after the wait: they may have left, or a fresh offer may have reconnected
            // them meanwhile.
            if (state.value?.room?.contains(uid) != true || peers.containsKey(uid)) return@launch
            runCatching { offerTo(uid, connect(uid)) }
          }
      }
    })!!
    val peer = Peer(p); peers[uid] = peer
    // Add media before negotiation; without a camera, still receive theirs.
    media?.let { m ->
      p.addTrack(m.audio, listOf("s0"))
      val v = m.video
      // Without a local camera a receive-only slot still lets their video through; toggleCam later
      // reuses it.
      if (v != null) p.addTrack(v, listOf("s0"))
      else p.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
    }
    // Puts the uid in with its video if it has one, else null, so a tile appears before any video
    // arrives.
    patch { it.copy(peers = it.peers + (uid to it.peers[uid])) }
    return peer
  }

  private fun drop(uid: String) {
    // Removed before closing, so a CLOSED callback from close() finds no peer and returns early.
    val peer = peers.remove(uid) ?: return
    peer.pc.close(); peer.pc.dispose()
    patch { it.copy(peers = it.peers - uid, cams = it.cams - uid, mics = it.mics - uid) }
    levels.value = levels.value - uid
  }

  private suspend fun offerTo(uid: String, peer: Peer) {
    peer.making = true
    try {
      val o = Rtc.offer(peer.pc); Rtc.setLocal(peer.pc, o)
      signal(uid, kotlinx.serialization.json.buildJsonObject { put("sdp", Rtc.sdpJson(o)) })
      // Let them know our camera and mic state.
      camSignal(uid)
    }
    finally { peer.making = false }
  }

  fun onFrame(f: Frame) {
    when (f.action) {
      "ring" -> {
        val g = f.group ?: return
        if (state.value?.group == g) return // already in this group's call
        val from = f.from ?: return
        Repo.ensureUser(from)
        val who = Repo.users.value[from]?.name ?: "Someone"
        val kind = if (f.video == true) "video" else "voice"
        Repo.toast("${who.substringBefore(' ')} started a $kind call. Tap to join.", Repo.groups.value[g]?.name ?: "Group call", "Join", 9000) {
          Nav.openChat(g)
          // Ask for the call permissions before joining.
          Perms.forCall(f.video == true) { join(g, f.video == true) }
        }
      }
      "state" -> {
        val c = state.value ?: return
        if (c.group != f.group) return
        // A snapshot without ids is an empty room, which drops every peer.
        val room = f.ids ?: emptyList()
        room.forEach { com.mellarex.app.data.Repo.ensureUser(it) }
        patch { it.copy(room = room.filter { id -> id != com.mellarex.app.data.Repo.myId }) }
        // Someone left between a disconnect and this snapshot — don't keep their black tile.
        peers.keys.filterNot { room.contains(it) }.forEach { drop(it) }
        // Just joined: offer to everyone already in the room.
        if (c.joining) {
          patch { it.copy(joining = false) }
          Repo.scope.launch {
            for (uid in room) { if (uid == com.mellarex.app.data.Repo.myId) continue; runCatching { offerTo(uid, connect(uid)) } }
          }
        }
      }
      "signal" -> {
        val c = state.value ?: return
        if (c.group != f.group) return
        val from = f.from ?: return
        val data = f.data as? kotlinx.serialization.json.JsonObject ?: return
        // A mic/camera change is metadata, not WebRTC signalling — don't hand it to the negotiator.
        data["cam"]?.jsonPrimitive?.booleanOrNull?.let { cam ->
          patch { it.copy(cams = it.cams + (from to cam), mics = data["mic"]?.jsonPrimitive?.booleanOrNull?.let { m -> it.mics + (from to m) } ?: it.mics) }
          return
        }
        Repo.scope.launch { runCatching {
          // The first signal from an unknown sender creates the connection, so the joiner's offer
          // can be answered.
          val peer = connect(from)
          val d = Rtc.sdpFrom(data["sdp"])
          if (d == null) {
            val cand = Rtc.iceFrom(data["ice"]) ?: return@launch
            // Hold candidates that arrive before the remote description.
            if (peer.pc.remoteDescription != null) peer.pc.addIceCandidate(cand) else peer.pendingIce.add(cand)
            return@launch
          }
          val offer = d.type == org.webrtc.SessionDescription.Type.OFFER
          // Perfect negotiation: on an offer collision the side with the higher id ignores the incoming
          // offer, the other rolls back its own and takes theirs.
          val clash = offer && (peer.making || peer.pc.signalingState() != org.webrtc.PeerConnection.SignalingState.STABLE)
          // On a clash the higher id keeps its own offer; the lower id answers it when it arrives.
          if (clash && com.mellarex.app.data.Repo.myId > from) return@launch
          // A failed rollback is ignored and the remote offer is still applied.
          if (clash) runCatching { Rtc.setLocal(peer.pc, org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ROLLBACK, "")) }
          Rtc.setRemote(peer.pc, d)
          // Queued candidates only become usable once the remote description is set.
          for (cand in peer.pendingIce) { peer.pc.addIceCandidate(cand) }
          peer.pendingIce.clear()
          // Only an offer needs an answer; an incoming answer just completes our own offer.
          if (offer) { val a = Rtc.answer(peer.pc); Rtc.setLocal(peer.pc, a)
            signal(from, kotlinx.serialization.json.buildJsonObject { put("sdp", Rtc.sdpJson(a)) }); camSignal(from)
          }
        } }
      }
    }
  }
}
