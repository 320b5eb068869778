/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * One peer: the offer lists the added tracks, and once the local description is set the peer
 * reports one local host candidate. Remote candidates are kept only after a remote description,
 * as WebRTC refuses them before it.
 */
public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }
  public enum IceConnectionState { FAILED }
  public enum SignalingState {}
  public enum IceGatheringState {}
  public static class IceServer {}
  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }
  public interface Observer {
    void onIceCandidate(IceCandidate candidate);
  }

  private final Observer observer;
  private final List<MediaStreamTrack> tracks = new ArrayList<>();
  private SessionDescription local, remote;
  private boolean closed;
  /** The remote candidates applied so far, oldest first. */
  public final List<IceCandidate> remoteCandidates = new ArrayList<>();

  PeerConnection(Observer observer) { this.observer = observer; }

  public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (closed) throw new IllegalStateException("PeerConnection is closed");
    tracks.add(track); return new RtpSender();
  }

  public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
    StringBuilder offer = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    synchronized (this) {
      if (closed) { sdp.onCreateFailure("PeerConnection is closed"); return; }
      for (int i = 0; i < tracks.size(); i++) {
        MediaStreamTrack track = tracks.get(i);
        offer.append("m=").append(track.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(track.kind.equals("video") ? 96 : 111)
          .append("\r\na=mid:").append(i).append("\r\na=sendonly\r\na=msid:- ").append(track.id).append("\r\n");
      }
    }
    sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer.toString()));
  }

  public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
    synchronized (this) { if (closed) { sdp.onSetFailure("PeerConnection is closed"); return; } local = description; }
    sdp.onSetSuccess();
    observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
  }

  public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
    synchronized (this) {
      if (closed || local == null) { sdp.onSetFailure("No local description to answer"); return; }
      remote = description;
    }
    sdp.onSetSuccess();
  }

  public synchronized SessionDescription getRemoteDescription() { return remote; }

  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remote == null) return false;
    remoteCandidates.add(candidate); return true;
  }

  public synchronized void close() { closed = true; }
  public void dispose() { close(); }
}
