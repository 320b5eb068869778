/*
 * Answers an incoming call from a push intent, lets the inherited web runtime run the call out of
 * sight, and draws a native call panel over it. onCreate first checks the intent, reports the
 * answer and marks the intent with an answer action before the inherited setup runs. It then
 * builds the panel and starts a polling loop that reads the page's script state every 500 ms. Each
 * poll updates the name, avatar, timer, mute and speaker controls, and closes the activity when
 * the call disappears or never connects. Button actions are sent back into the page as scripts
 * tied to the call id, and the shared ending and disposed flags stop later callbacks once the call
 * is closing.
 */
package app.prilebex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

// Keeps the WebRTC runtime alive in a hidden WebView and renders a native call overlay on top of it.
public class LockedCallActivity extends MainActivity {
	/**
	 * Cap on downloaded avatar bytes, 2 * 1024 * 1024 = 2097152; loadAvatar drops any download
	 * that would grow past it.
	 */
	private static final int avatarLimitBytes = 2 * 1024 * 1024;
	private TextView status, name, initials;
	private ImageView portrait;
	private CallIconButton mute, speaker, end;
	private AudioManager audio;
	private String callId, avatarUrl = "";
	/**
	 * connectedOnce turns true on the first accepted poll, after which a vanished call ends the
	 * activity; ending blocks further actions; mutePending keeps polls from overwriting a mute
	 * toggle that is still in flight.
	 */
	private boolean connectedOnce, ending, speakerOn, routeInitialized, mutePending;
	/**
	 * muteRevision goes up with each toggle, so only the newest toggle's script result is applied.
	 */
	private int previousAudioMode, muteRevision;
	/**
	 * started is the elapsedRealtime at creation; connectedAt stays 0 until a peer connection is
	 * first seen connected.
	 */
	private long started, connectedAt;
	private final Runnable callStatus = new Runnable() {
		public void run() {
			if (disposed || ending || web == null) return;
			if (trusted(web.getUrl())) {
				// Returns null until the page has a signed-in user and a directCall variable;
				// callId goes through JSONObject.quote so it is embedded as a valid JavaScript
				// string literal.
				String probe =
					"(()=>{if(typeof state==='undefined'||!state?.me||" +
					"typeof directCall==='undefined')return null;" +
					"const c=directCall;const same=c?.id===" +
					JSONObject.quote(callId) + ";" +
					"const u=same?state.users.find(u=>u.id===" +
					"(c.from===state.me.id?c.to:c.from)):null;" +
					"return {same,accepted:same&&c.status==='accepted',connected:same&&" +
					"[...peers.values()].some(p=>p.pc.connectionState==='connected')," +
					"muted:typeof muted!=='undefined'&&muted," +
					"name:u?.displayName||u?.name,avatar:u?.avatar||''," +
					"ready:typeof signalingReady!=='undefined'&&signalingReady}" +"})()";
				// The result arrives later on the UI thread as JSON text, so a script null comes
				// back as the string "null".
				web.evaluateJavascript(probe, raw -> {
					if (disposed || ending || raw == null) return;
					try {
						if (raw.equals("null")) return;
						JSONObject state = new JSONObject(raw);
						boolean accepted = state.optBoolean("accepted");
						boolean connected = state.optBoolean("connected");
						if (accepted) {
							connectedOnce = true;
							mute.setEnabled(true);
							speaker.setEnabled(true);
							routeInitialized = true;
						}
						// The speaker state is read again on every poll, so route changes made
						// outside this screen still show on the button.
						speakerOn = TelecomCalls.isSpeaker();
						speaker.setSelected(speakerOn);
						speaker.label(speakerOn ? "Use headset or phone" : "Turn speaker on");
						// Only the first connected poll sets connectedAt and stabilizes the route,
						// because connectedAt is nonzero after that.
						if (connected && connectedAt == 0) {
							connectedAt = SystemClock.elapsedRealtime();
							CallAudioRoute.stabilize();
						}
						if (connectedAt > 0 && connected) {
							// Elapsed time since connection, for example 125 seconds shows as
							// "02:05".
							long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
							status.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
						} else status.setText(accepted ? "Connecting audio…" : "Connecting…");
						if (!mutePending) showMuted(state.optBoolean("muted"));
						if (!state.optString("name").isEmpty() && !state.optString("name")
							.contentEquals(name.getText())) updateName(state.optString("name"));
						String avatar = state.optString("avatar");
						// The avatar is reloaded only when its URL changes; an empty URL just
						// clears the portrait.
						if (!avatar.equals(avatarUrl)) {
							avatarUrl = avatar;
							loadAvatar(avatar);
						}
						// The call is gone after it was accepted, or never showed up within 30 seconds.
						if (!state.optBoolean("same") && (connectedOnce || SystemClock.elapsedRealtime()
							- started > 30000)) {
							// ending is set before the delayed close so later polls and callbacks
							// return early; the 900 ms delay keeps "Call ended" visible.
							ending = true;
							status.setText("Call ended");
							handler.postDelayed(() -> {
								leaveVoice();
								finish();
							}, 900);
						}
					} catch (Exception ignored) {}
				});
			}
			// Runs even when the page URL is not trusted, so a call never accepted within 45
			// seconds always closes; the return stops the loop from being scheduled again.
			if (SystemClock.elapsedRealtime() - started > 45000 && !connectedOnce) {
				ending = true;
				status.setText("Could not connect");
				handler.postDelayed(() -> {
					leaveVoice();
					finish();
				}, 1500);
				return;
			}
			handler.postDelayed(this, 500);
		}
	};

	public void onCreate(Bundle saved) {
		// A missing pushExpires reads as 0 and is treated as expired.
		if (!PushService.validTarget(this, getIntent()) || getIntent().getLongExtra("pushExpires", 0)
			< System.currentTimeMillis()) {
			// super.onCreate is still required here, and it sets up the web and root views that
			// are hidden below.
			super.onCreate(saved);
			// Invalid or expired call: hide the application UI and close.
			web.setAlpha(0);
			root.setVisibility(View.INVISIBLE);
			finish();
			return;
		}
		callId = getIntent().getStringExtra("pushId");
		// Report the answer before the web session starts.
		TelecomCalls.answerRequested(callId);
		// The answer action goes on the intent before super.onCreate, where the inherited setup
		// runs.
		getIntent().putExtra("pushAction", "answer");
		super.onCreate(saved);
		// Lets the call screen show over the lock screen and wake the display.
		setShowWhenLocked(true);
		setTurnScreenOn(true);
		// The hidden web runtime runs the call; this overlay is the accessible call interface.
		web.setAlpha(0);
		web.setFocusable(false);
		web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		offline.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		audio = getSystemService(AudioManager.class);
		// The audio mode in effect before the call is saved in previousAudioMode.
		previousAudioMode = audio.getMode();
		// Volume keys adjust the voice call stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setPadding(dp(24), dp(40), dp(24), dp(40));
		panel.setBackgroundColor(Color.rgb(19, 23, 11));
		// A clickable panel takes the touches, so none reach the hidden WebView beneath it.
		panel.setClickable(true);
		panel.addView(label("PRILEBEX CALL", 15, CallIconButton.ACCENT));
		FrameLayout picture = new FrameLayout(this);
		GradientDrawable avatar = new GradientDrawable();
		avatar.setShape(GradientDrawable.OVAL);
		avatar.setColor(Color.rgb(40, 45, 24));
		avatar.setStroke(dp(3), CallIconButton.ACCENT);
		picture.setBackground(avatar);
		picture.setClipToOutline(true);
		initials = label("?", 48, CallIconButton.ACCENT);
		picture.addView(initials, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		portrait = new ImageView(this);
		portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
		picture.addView(portrait, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(dp(144), dp(144));
		pictureParams.setMargins(0, dp(36), 0, dp(24));
		panel.addView(picture, pictureParams);
		name = label(getIntent().getStringExtra("pushCaller"), 26, 0xffffffff);
		name.setTypeface(null, Typeface.BOLD);
		panel.addView(name);
		status = label("Connecting…", 17, 0xffcccccc);
		status.setPadding(0, dp(12), 0, dp(28));
		panel.addView(status);
		LinearLayout controls = new LinearLayout(this);
		controls.setGravity(Gravity.CENTER);
		mute = new CallIconButton(this, "mic", "Mute microphone");
		speaker = new CallIconButton(this, "speaker", "Turn speaker on");
		end = new CallIconButton(this, "end", "End call");
		for (CallIconButton item : new CallIconButton[]{mute, speaker, end}) {
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(dp(72), dp(72));
			itemParams.setMargins(dp(8), 0, dp(8), 0);
			controls.addView(item, itemParams);
		}
		panel.addView(controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Mute and speaker stay disabled until the call is accepted.
		mute.setEnabled(false);
		speaker.setEnabled(false);
		started = SystemClock.elapsedRealtime();
		// Fills in the initials from the caller name in the intent, or from the placeholder when
		// that name is missing.
		updateName(name.getText().toString());
		mute.setOnClickListener(view -> toggleMute());
		speaker.setOnClickListener(view -> setSpeaker(!speakerOn));
		end.setOnClickListener(view -> endCall());
		// Starts the polling loop; it schedules itself again every 500 ms.
		handler.post(callStatus);
	}

	/**
	 * Converts dp to pixels, for example 24 dp at density 2.75 gives 66 px.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private TextView label(String value, int size, int color) {
		TextView item = new TextView(this);
		// A null text becomes the placeholder caller name, which also covers a missing pushCaller
		// extra.
		item.setText(value == null ? "PRILEBEX caller" : value);
		item.setTextSize(size);
		item.setTextColor(color);
		item.setGravity(Gravity.CENTER);
		return item;
	}

	private void updateName(String value) {
		name.setText(value);
		initials.setText(initials(value));
		portrait.setContentDescription(value + " profile picture");
	}

	/**
	 * "Ana Maria Lopez" gives "AL" and "ana" gives "A"; a blank name splits into one empty part
	 * and gives "?".
	 */
	static String initials(String value) {
		String[] parts = value.trim().split("\\s+");
		String start = parts.length > 0 && !parts[0].isEmpty() ? parts[0].substring(0, 1) : "?";
		if (parts.length > 1) start += parts[parts.length - 1].substring(0, 1);
		return start.toUpperCase(Locale.ROOT);
	}

	private void runCallScript(String script) {
		// The command is wrapped so the script runs only while the page's current call still has
		// this callId.
		if (web == null || !trusted(web.getUrl())) return;
		String command = "if(typeof directCall!=='undefined'&&directCall?.id===" +
			JSONObject.quote(callId) + "){" + script + ";}";
		web.evaluateJavascript(command, null);
	}

	private void showMuted(boolean value) {
		mute.label(value ? "Unmute microphone" : "Mute microphone");
		mute.setSelected(value);
	}

	private void toggleMute() {
		if (web == null || !trusted(web.getUrl()) || ending) return;
		final boolean previous = mute.isSelected();
		final boolean requested = !previous;
		// The result is shown at once and confirmed or reverted by the script result.
		final int revision = ++muteRevision;
		// Show the requested state at once; the script result confirms or reverts it.
		mutePending = true;
		showMuted(requested);
		final String toggle = "(()=>{if(typeof directCall==='undefined'" +
			"||directCall?.id!==" + JSONObject.quote(callId) + "||!localStream)return null;" +
			"muted=" + requested + ";updateMicGate();syncDesktopCall();return muted;})()";
		web.evaluateJavascript(toggle, value -> {
			// Results from older toggles are ignored, and mutePending stays true until the newest
			// toggle answers.
			if (disposed || revision != muteRevision) return;
			mutePending = false;
			// Any other result, such as null for a different call or no local stream, puts back
			// the state from before the toggle.
			if ("true".equals(value) || "false".equals(value)) showMuted("true".equals(value));
			else showMuted(previous);
		});
	}

	/**
	 * Disables every control and asks the page to end the call, falling back to leaveCall if that
	 * promise rejects; after 700 ms the activity leaves voice and finishes either way.
	 */
	private void endCall() {
		if (ending) return;
		ending = true;
		status.setText("Ending call…");
		mute.setEnabled(false);
		speaker.setEnabled(false);
		end.setEnabled(false);
		runCallScript("directAction('end').catch(()=>leaveCall())");
		handler.postDelayed(() -> {
			leaveVoice();
			finish();
		}, 700);
	}

	protected void onNewIntent(Intent intent) {
		// A notification for a different call replaces the current one.
		if (PushService.validTarget(this, intent) && !Objects.equals(
				callId, intent.getStringExtra("pushId"))) {
			// recreate runs onCreate again with the new intent, so it is checked and its answer
			// reported; an invalid intent or the same call goes to the parent.
			setIntent(intent);
			recreate();
			return;
		}
		super.onNewIntent(intent);
	}

	private void setSpeaker(boolean on) {
		// The button changes only when CallAudioRoute reports that the route switch succeeded;
		// otherwise a toast reports the failure.
		if (CallAudioRoute.speaker(this, on)) {
			speakerOn = on;
			speaker.label(on ? "Use headset or phone" : "Turn speaker on");
			speaker.setSelected(on);
		} else Toast.makeText(this, "Audio output unavailable", Toast.LENGTH_SHORT).show();
	}

	private void loadAvatar(String url) {
		// The old picture is cleared first, so an unloadable new URL falls back to the initials
		// underneath.
		portrait.setImageDrawable(null);
		if (url.isEmpty()) return;
		// Relative paths are resolved against HOME, and only URLs passing trusted are fetched.
		String absolute = url.startsWith("/") ? MainActivity.HOME + url : url;
		if (!trusted(absolute)) return;
		// The WebView's cookies are read on the UI thread and sent with the request so it uses the
		// same session.
		String cookie = CookieManager.getInstance().getCookie(absolute);
		new Thread(() -> {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(absolute).openConnection();
				// Redirects are not followed, so the request stays on the checked URL; any status
				// other than 200 ends the download.
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(4000);
				connection.setReadTimeout(4000);
				if (cookie != null) connection.setRequestProperty("Cookie", cookie);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int read;
				try (InputStream input = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					while ((read = input.read(buffer)) != -1) {
						// Stops as soon as the next chunk would take the total past the limit.
						if (output.size() + read > avatarLimitBytes) return;
						output.write(buffer, 0, read);
					}
				}
				byte[] bytes = output.toByteArray();
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
				// Samples large images down toward 384 px; a 1200x900 image gives 1200 / 384 = 3,
				// and anything under 768 px keeps 1.
				bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 384);
				bounds.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
				runOnUiThread(() -> {
					// Applied only if the URL is still current, since a later poll may have
					// switched to another avatar.
					if (!disposed && url.equals(avatarUrl)) portrait.setImageBitmap(bitmap);
				});
			} catch (Exception ignored) {} finally {
				if (connection != null) connection.disconnect();
			}
		}, "prilebex-call-avatar").start();
	}

	void requestMedia(PermissionRequest request) {
		// Only microphone capture is allowed from the locked-screen call.
		for (String resource : request.getResources())
			if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
				request.deny();
				return;
			}
		super.requestMedia(request);
	}

	public void onBackPressed() {
		// Keep the call session alive instead of destroying the activity.
		moveTaskToBack(true);
	}

	protected void onDestroy() {
		// Stops the polling loop so it does not run against a destroyed activity.
		handler.removeCallbacks(callStatus);
		super.onDestroy();
	}
}
