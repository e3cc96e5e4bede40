package com.mellarex.app.call

import com.mellarex.app.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

// Peer connection callbacks are forwarded to the main thread before touching call state.
class CallPeerObserver : PcObserver() {
    override fun onIceCandidate(c: IceCandidate) {
        // Each local ICE candidate goes to the peer as an "ice" frame.
        Repo.scope.launch(Dispatchers.Main) { Calls.send("ice", Rtc.iceJson(c)) }
    }
    override fun onTrack(t: RtpTransceiver) {
        // Non-video tracks are ignored, so only a video track sets remoteVideoOn.
        val track = t.receiver.track() as? VideoTrack ?: return
        Repo.scope.launch(Dispatchers.Main) {
            Calls.patch { copy(remote = track, remoteVideoOn = true) }
        }
    }
    override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
        Repo.scope.launch(Dispatchers.Main) { Calls.onConnection(s) }
    }
}
