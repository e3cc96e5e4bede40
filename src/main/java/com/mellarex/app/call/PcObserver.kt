/*
 * Gives ten PeerConnection.Observer callbacks empty bodies; because the class is abstract, a
 * subclass must still implement any Observer callback that has no body here.
 */
package com.mellarex.app.call

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/** Default no-op overrides for [PeerConnection.Observer], so subclasses override
 *  only the callbacks they use. */
abstract class PcObserver : PeerConnection.Observer {
    override fun onSignalingChange(s: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(b: Boolean) {}
    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
    override fun onAddStream(s: MediaStream) {}
    override fun onRemoveStream(s: MediaStream) {}
    override fun onDataChannel(dc: DataChannel) {}
    /**
     * Ignored by default; in Calls, a new offer is sent explicitly by renegotiate() when a screen
     * sender is added or emptied.
     */
    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(r: RtpReceiver, m: Array<out MediaStream>) {}
}
