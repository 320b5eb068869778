/*
 * Shares the device screen, and optionally the phone's playback audio, over a WebRTC peer
 * connection whose signalling travels as JSON messages to and from MainActivity. onStartCommand
 * shows the ongoing notification, enters the foreground and queues startCapture on a single-thread
 * worker, which creates and calls every WebRTC object. The offer, local candidates and errors go
 * out through emit, tagged with the session id. Answers and remote candidates come in through
 * receive and are queued on the same worker, with candidates held back until the answer is
 * applied. Once onDestroy sets the volatile ending flag, queued tasks and emits do nothing, and
 * teardown runs as the worker's last task.
 */
package app.prilebex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public class ScreenShareService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
	 * newer service is not cleared by an older one.
	 */
	static volatile ScreenShareService active;
	/**
	 * One thread runs every WebRTC call in order, which is why remoteReady and candidates are used
	 * without locks.
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor();
	final Handler main = new Handler(Looper.getMainLooper());
	ScreenCapturerAndroid capture;
	PeerConnectionFactory factory;
	VideoSource source;
	VideoTrack track;
	AudioSource audioSource;
	AudioTrack audioTrack;
	JavaAudioDeviceModule audioDevice;
	ScreenPlaybackAudio playback;
	PeerConnection peer;
	EglBase egl;
	SurfaceTextureHelper texture;
	/**
	 * Empty until the first start command, so later start commands for a running share are
	 * ignored.
	 */
	String session = "";
	volatile boolean ending = false;
	boolean remoteReady = false;
	boolean shareAudio = false;
	/**
	 * Remote candidates that arrive before the answer is applied wait here.
	 */
	final ArrayList<IceCandidate> candidates = new ArrayList<>();

	@Override public void onCreate() { super.onCreate(); active = this; }

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes from a system restart; with START_NOT_STICKY the share is not
		// resumed and the service just ends.
		if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
		if (!session.isEmpty()) return START_NOT_STICKY;
		session = intent.getStringExtra("session");
		try {
			NotificationChannel channel = new NotificationChannel("screen-share", "Screen sharing", NotificationManager.IMPORTANCE_LOW);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
			// The two PendingIntents use different request codes, so they stay separate and
			// neither replaces the other.
			PendingIntent stopIntent = PendingIntent.getService(this, 71, new Intent(this, ScreenShareService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent activityIntent = PendingIntent.getActivity(this, 72, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(this, "screen-share").setSmallIcon(android.R.drawable.ic_menu_view)
				.setContentTitle("Sharing your screen in PRILEBEX").setContentText("Tap Stop sharing to end the broadcast")
				.setContentIntent(activityIntent).setOngoing(true).addAction(new Notification.Action.Builder(null, "Stop sharing", stopIntent).build()).build();
			// The service enters the foreground with the media projection type before capture is
			// queued, so startCapture runs only afterwards.
			startForeground(70, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
			Intent permission = intent.getParcelableExtra("permission");
			shareAudio = intent.getBooleanExtra("audio", false);
			enqueue(() -> {
				try { startCapture(permission); }
				catch (Exception e) { fail("Screen capture could not start: " + e.getMessage()); }
			});
		} catch (RuntimeException error) {
			CrashDiagnostics.record(this, "Screen foreground service failed: " + error);
			fail("Android could not keep screen sharing active. Return to PRILEBEX and try again.");
		}
		return START_NOT_STICKY;
	}

	void enqueue(Runnable task) {
		// ending is checked when a task is queued and again when it runs, so work queued before
		// onDestroy is skipped; a rejection after worker.shutdown is dropped.
		if (ending) return;
		try {
			worker.execute(() -> {
				if (ending) return;
				try { task.run(); } catch (RuntimeException error) { CrashDiagnostics.record(this, "Screen worker: " + error); fail("Screen sharing stopped. Please try again."); }
			});
		} catch (RejectedExecutionException ignored) {}
	}

	void emit(String type, String key, Object value) {
		if (ending) return;
		try {
			// The result has the form {"id": session, "type": type, key: value}; with a null key,
			// as for "stopped", only id and type are sent. The message is dropped when no activity
			// is current.
			JSONObject message = new JSONObject().put("id", session).put("type", type);
			if (key != null) message.put(key, value);
			MainActivity activity = MainActivity.current.get();
			if (activity != null) activity.screenEvent(message);
		} catch (Exception ignored) {}
	}

	/**
	 * stopSelf is posted to the main looper because fail is also called from the worker and from
	 * WebRTC callback threads.
	 */
	void fail(String message) { emit("error", "message", message); main.post(this::stopSelf); }

	void startCapture(Intent permission) {
		if (ending) return;
		PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
			.createInitializationOptions());
		egl = EglBase.create();
		playback = new ScreenPlaybackAudio();
		audioDevice = JavaAudioDeviceModule.builder(getApplicationContext()).setSampleRate(48000).setUseStereoInput(true)
			.setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false)
			.setAudioBufferCallback(playback::fill).createAudioDeviceModule();
		audioDevice.setAudioRecordEnabled(false);
		factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDevice)
			.setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
			.setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
			.createPeerConnectionFactory();
		// true marks the source as a screencast.
		source = factory.createVideoSource(true);
		texture = SurfaceTextureHelper.create("PRILEBEX-Screen", egl.getEglBaseContext());
		capture = new ScreenCapturerAndroid(permission, new MediaProjection.Callback() {
			// When the projection ends outside this service, the whole share stops.
			@Override public void onStop() { main.post(() -> stopSelf()); }
			@Override public void onCapturedContentResize(int width, int height) {
				if (!ending) enqueue(() -> resize(width, height));
			}
		});
		// initialize must come before startCapture, because it wires the projection's frames into
		// the video source through the texture helper.
		capture.initialize(texture, getApplicationContext(), source.getCapturerObserver());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int[] dimensions = dimensions(metrics.widthPixels, metrics.heightPixels);
		capture.startCapture(dimensions[0], dimensions[1], 30);
		if (shareAudio) {
			try { playback.start(getApplicationContext(), capture.getMediaProjection()); }
			catch (RuntimeException audioError) {
				// If audio fails, playback is released and shareAudio is cleared so that no audio
				// track is added and video goes on alone.
				playback.stop();
				playback.release();
				shareAudio = false;
				emit("warning", "message", "Phone audio could not start. Screen sharing will continue without audio.");
			}
		}
		// No ICE servers are set, so gathered candidates come only from local interfaces.
		PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(Collections.emptyList());
		configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
		peer = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
			public void onIceCandidate(IceCandidate candidate) {
				// Each candidate is sent with the same three fields that receive reads back from
				// the other side.
				try { emit("candidate", "candidate", new JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex)); }
				catch (Exception ignored) {}
			}
			public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
				if (state == PeerConnection.IceConnectionState.FAILED) fail("Screen connection failed. Try sharing again.");
			}
			public void onSignalingChange(PeerConnection.SignalingState state) {}
			public void onIceConnectionReceivingChange(boolean receiving) {}
			public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
			public void onAddStream(MediaStream stream) {}
			public void onIceCandidatesRemoved(IceCandidate[] candidate) {}
			public void onRemoveStream(MediaStream stream) {}
			public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
			public void onDataChannel(DataChannel channel) {}
			public void onRenegotiationNeeded() {}
		});
		// The exception reaches the catch in onStartCommand's queued task, which reports it
		// through fail.
		if (peer == null) throw new IllegalStateException("Could not create screen connection");
		track = factory.createVideoTrack("prilebex-phone-screen", source);
		peer.addTrack(track, Collections.singletonList("prilebex-phone-screen"));
		if (shareAudio) {
			// Turn off voice processing for the captured phone audio.
			MediaConstraints constraints = new MediaConstraints();
			for (String key : new String[] { "googEchoCancellation", "googAutoGainControl", "googNoiseSuppression", "googHighpassFilter" })
				constraints.mandatory.add(new MediaConstraints.KeyValuePair(key, "false"));
			audioSource = factory.createAudioSource(constraints);
			audioTrack = factory.createAudioTrack("prilebex-phone-audio", audioSource);
			// The audio track uses the video track's stream id, so the remote side groups both
			// into one stream.
			peer.addTrack(audioTrack, Collections.singletonList("prilebex-phone-screen"));
		}
		peer.createOffer(new SDP() {
			public void onCreateSuccess(SessionDescription offer) {
				if (ending) return;
				// onCreateSuccess runs on a WebRTC thread, so setLocalDescription is moved onto
				// the worker, and the offer is emitted only once it has been applied.
				enqueue(() -> {
					if (ending) return;
					peer.setLocalDescription(new SDP() { public void onSetSuccess() { emit("offer", "sdp", offer.description); } }, offer);
				});
			}
		}, new MediaConstraints());
	}

	/**
	 * Scales the longer side down to at most 1280 and keeps the aspect ratio, rounds each side
	 * down to an even number and never goes below 2. For example 2560×1442 gives scale 0.5 and
	 * 1280×721, then 1280×720; 1001×800 keeps scale 1 and becomes 1000×800.
	 */
	static int[] dimensions(int width, int height) {
		double scale = Math.min(1d, 1280d / Math.max(width, height));
		return new int[] { Math.max(2, ((int) (width * scale) / 2) * 2), Math.max(2, ((int) (height * scale) / 2) * 2) };
	}

	void resize(int width, int height) {
		if (capture == null || ending || width < 1 || height < 1) return;
		int[] dimensions = dimensions(width, height);
		capture.changeCaptureFormat(dimensions[0], dimensions[1], 30);
	}

	void receive(JSONObject message) {
		// Messages for another session id are ignored.
		if (ending || !session.equals(message.optString("id"))) return;
		enqueue(() -> {
			try {
				if (ending || peer == null) return;
				String type = message.optString("type");
				if ("answer".equals(type)) peer.setRemoteDescription(new SDP() {
					// Buffered candidates are flushed on the worker in the order they came in, and
					// only after the answer is set, since adding a candidate earlier would fail.
					public void onSetSuccess() { enqueue(() -> {
						if (ending) return;
						remoteReady = true;
						for (IceCandidate candidate : candidates) peer.addIceCandidate(candidate);
						candidates.clear();
					}); }
				}, new SessionDescription(SessionDescription.Type.ANSWER, message.getString("sdp")));
				else if ("candidate".equals(type)) {
					JSONObject candidate = message.getJSONObject("candidate");
					// A missing sdpMid becomes an empty string, but a missing index or candidate
					// string throws, and the share ends through fail.
					IceCandidate value = new IceCandidate(candidate.optString("sdpMid"), candidate.getInt("sdpMLineIndex"), candidate.getString("candidate"));
					if (remoteReady) peer.addIceCandidate(value);
					else candidates.add(value);
				}
			} catch (Exception error) { fail("Screen connection: " + error.getMessage()); }
		});
	}

	@Override public void onDestroy() {
		// Sent before ending is set, because emit does nothing once ending is true.
		emit("stopped", null, null);
		ending = true;
		if (active == this) active = null;
		// Teardown goes through worker.execute and not enqueue, which would drop it once ending is
		// set; it runs after tasks already queued, and those then do nothing.
		worker.execute(() -> {
			if (playback != null) playback.stop();
			// Capture stops before the peer closes, tracks and sources are disposed before the
			// factory that made them, and the EGL context is released last. Each step goes through
			// cleanup, so one failure does not skip the rest.
			if (capture != null) { cleanup(() -> capture.stopCapture()); cleanup(() -> capture.dispose()); }
			if (peer != null) { cleanup(() -> peer.close()); cleanup(() -> peer.dispose()); }
			if (track != null) cleanup(() -> track.dispose());
			if (source != null) cleanup(() -> source.dispose());
			if (audioTrack != null) cleanup(() -> audioTrack.dispose());
			if (audioSource != null) cleanup(() -> audioSource.dispose());
			if (texture != null) cleanup(() -> texture.dispose());
			if (factory != null) cleanup(() -> factory.dispose());
			if (audioDevice != null) cleanup(() -> audioDevice.release());
			if (playback != null) cleanup(() -> playback.release());
			if (egl != null) cleanup(() -> egl.release());
		});
		// shutdown lets the queued teardown finish but refuses new tasks.
		worker.shutdown();
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	void cleanup(Runnable action) { try { action.run(); } catch (Exception ignored) {} }

	/**
	 * Swiping the app out of recents ends the share.
	 */
	@Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); }
	@Override public IBinder onBind(Intent intent) { return null; }

	/**
	 * Callbacks default to doing nothing, and any create or set failure ends the share through
	 * fail.
	 */
	abstract class SDP implements SdpObserver {
		public void onCreateSuccess(SessionDescription description) {}
		public void onSetSuccess() {}
		public void onCreateFailure(String error) { fail(error); }
		public void onSetFailure(String error) { fail(error); }
	}
}
