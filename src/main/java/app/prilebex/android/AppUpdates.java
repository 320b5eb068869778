/*
 * Checks a release feed for a newer version, downloads and verifies the package, and hands it to
 * the system installer, all from a dialog on the owning activity. check fetches a small JSON
 * record on a background thread and, back on the UI thread, calls show when the announced version
 * beats the installed one. The dialog's positive button runs download, which streams the package
 * to a cache file while hashing it, runs verify, renames it and rewires the button to install. The
 * fields checking, downloading and dialog keep a second flow from starting, and cancelled is
 * volatile because worker threads poll it while UI listeners set it.
 */
package app.prilebex.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdates
{
	private final MainActivity activity;
	private AlertDialog dialog;
	private ProgressBar progress;
	private TextView status;
	/**
	 * checking and downloading block re-entry while a worker thread runs; permissionPending is set
	 * when install sends the user to settings and is consumed by onResume.
	 */
	private boolean checking, downloading, permissionPending;
	private volatile boolean cancelled;
	/**
	 * Assigned only after the hash and signer checks pass and the rename succeeds.
	 */
	private File apk;
	/**
	 * Stamped at the start of every attempt, so a failed automatic check also waits out the
	 * interval.
	 */
	private long lastCheck;

	AppUpdates(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Rechecked when worker results arrive on the UI thread, because the activity may have paused,
	 * or a call may have started, while the thread ran.
	 */
	private boolean available()
	{
		return !this.activity.disposed && this.activity.resumed && !(this.activity instanceof LockedCallActivity) &&
				!this.activity.callActive && this.activity.pushTarget == null && !this.activity.callSetup.isShowing();
	}

	/**
	 * Compares dotted versions numerically, part by part: "1.10.0" against "1.9.3" gives 1 = 1,
	 * then 10 > 9, so true; equal versions fall through to false.
	 */
	static boolean newer(String next, String current)
	{
		// Formats like "1.2" or "1.2.3-beta" return false, so a malformed feed never prompts; a
		// part too long for a long throws NumberFormatException, which check's catch absorbs.
		if (!next.matches("\\d+\\.\\d+\\.\\d+") || !current.matches("\\d+\\.\\d+\\.\\d+")) return false;
		String[] n = next.split("\\.");
		String[] c = current.split("\\.");
		for (int i = 0; i < 3; i++)
		{
			int cmp = Long.compare(Long.parseLong(n[i]), Long.parseLong(c[i]));
			if (cmp != 0) return cmp > 0;
		}
		return false;
	}

	void check(boolean manual)
	{
		if (!available() || this.checking || this.downloading || this.dialog != null) return;
		// Automatic checks run at most every six hours.
		if (!manual && System.currentTimeMillis() - this.lastCheck < 6 * 3600 * 1000L) return;
		this.lastCheck = System.currentTimeMillis();
		this.checking = true;
		// A previous dialog's dismissal left this true, which would make the result callback drop
		// the new result.
		this.cancelled = false;
		if (manual) Toast.makeText(this.activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
		new Thread(() ->
		{
			try
			{
				HttpURLConnection c = connection("/downloads/releases.json");
				JSONObject release;
				try (InputStream in = c.getInputStream())
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1)
					{
						// Caps the feed at 32000 bytes before writing, so an oversized response is
						// rejected.
						if (out.size() + n > 32000) throw new IOException("Release information is too large");
						out.write(buffer, 0, n);
					}
					// The feed must hold a top-level "android" object; missing keys throw
					// JSONException and end in the catch below.
					release = new JSONObject(out.toString("UTF-8")).getJSONObject("android");
				}
				finally
				{
					c.disconnect();
				}
				String version = release.getString("version");
				String hash = release.getString("sha256");
				String notes = release.optString("notes", "Improvements and fixes for PRILEBEX.");
				String current = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
				// Requires exactly 64 lowercase hex characters, the same form download computes
				// for comparison.
				if (!hash.matches("[a-f0-9]{64}")) throw new IOException("Invalid release information");
				boolean newer = newer(version, current);
				this.activity.runOnUiThread(() ->
				{
					// Cleared before the availability test so a dropped result never leaves later
					// checks blocked.
					this.checking = false;
					if (!available() || this.cancelled) return;
					if (!newer)
					{
						if (manual) Toast.makeText(this.activity, "You’re up to date · " + current, Toast.LENGTH_LONG).show();
						return;
					}
					// Automatic checks respect a "Later" choice for the same version.
					if (!manual && version.equals(PushService.prefs(this.activity).getString("updateLaterVersion", "")) &&
							System.currentTimeMillis() < PushService.prefs(this.activity).getLong("updateLaterUntil", 0L)) return;
					show(version, hash, notes);
				});
			}
			catch (Exception ignored)
			{
				// Every failure, whether HTTP status, I/O, JSON or number parsing, lands here;
				// only manual checks tell the user.
				this.activity.runOnUiThread(() ->
				{
					this.checking = false;
					if (manual && available())
						Toast.makeText(this.activity, "Couldn’t check for updates. Please try again.", Toast.LENGTH_LONG).show();
				});
			}
		}, "PRILEBEX-update-check").start();
	}

	private HttpURLConnection connection(String path) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("https://updates.example" + path).openConnection();
		// With redirects off, a 3xx response fails the status test below instead of being
		// followed.
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		c.setRequestProperty("Cache-Control", "no-cache");
		// getResponseCode sends the request, so callers receive a connection already known to be
		// 200.
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			c.disconnect();
			throw new IOException("Download unavailable");
		}
		return c;
	}

	private void show(String version, String hash, String notes)
	{
		LinearLayout panel = new LinearLayout(this.activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(24), dp(24), dp(24), dp(12));
		TextView brand = text("PRILEBEX UPDATE", 13);
		brand.setTextColor(CallIconButton.ACCENT);
		panel.addView(brand);
		TextView title = text("A fresh version is ready", 23);
		title.setTypeface(null, Typeface.BOLD);
		panel.addView(title);
		panel.addView(text("Version " + version, 15));
		panel.addView(text(notes.isEmpty() ? "Improvements and fixes for PRILEBEX." : notes, 16));
		this.status = text("Your account and settings stay with you.", 14);
		panel.addView(this.status);
		this.progress = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
		this.progress.setMax(100);
		this.progress.setProgressTintList(ColorStateList.valueOf(CallIconButton.ACCENT));
		this.progress.setVisibility(View.GONE);
		panel.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));
		ScrollView scroll = new ScrollView(this.activity);
		scroll.addView(panel);
		// The positive listener starts null and is replaced after show, because the builder's
		// listener would dismiss the dialog on click.
		this.dialog = new AlertDialog.Builder(this.activity)
				.setView(scroll)
				.setPositiveButton("Download update", null)
				.setNegativeButton("Later", (d, w) ->
				{
					// Choosing Later snoozes this version for 24 hours (86,400,000 ms); check
					// consults it only for automatic checks.
					this.cancelled = true;
					PushService.prefs(this.activity).edit()
							.putString("updateLaterVersion", version)
							.putLong("updateLaterUntil", System.currentTimeMillis() + 24 * 3600 * 1000L).apply();
				})
				.create();
		this.dialog.setOnCancelListener(d -> this.cancelled = true);
		// Nulling dialog here is what lets check run again and makes pending download callbacks
		// drop their UI updates.
		this.dialog.setOnDismissListener(d ->
		{
			this.cancelled = true;
			this.dialog = null;
		});
		this.dialog.show();
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.rgb(25, 29, 17));
		bg.setCornerRadius(dp(24));
		// getWindow and getButton are only usable after show has built the dialog.
		this.dialog.getWindow().setBackgroundDrawable(bg);
		this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(CallIconButton.ACCENT);
		this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.LTGRAY);
		this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> download(version, hash));
	}

	private void download(String version, String expected)
	{
		// A second click while a download runs is ignored; the button is also disabled below.
		if (this.downloading) return;
		this.downloading = true;
		this.cancelled = false;
		this.progress.setVisibility(View.VISIBLE);
		this.progress.setIndeterminate(true);
		this.status.setText("Downloading PRILEBEX…");
		this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		// The negative button now dismisses the dialog, whose listener sets cancelled; the worker
		// sees it on its next chunk.
		this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Cancel");
		new Thread(() ->
		{
			HttpURLConnection c = null;
			File partial = null;
			try
			{
				File dir = new File(this.activity.getCacheDir(), "updates");
				if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
				partial = new File(dir, "update.part");
				File ready = new File(dir, "PRILEBEX.apk");
				c = connection("/downloads/android");
				// total is -1 when the server sends no length, which switches progress to a
				// megabyte count.
				long total = c.getContentLengthLong(), count = 0, last = 0;
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(partial))
				{
					byte[] buffer = new byte[65536];
					int n;
					while ((n = in.read(buffer)) != -1)
					{
						if (this.cancelled) throw new IOException("Cancelled");
						count += n;
						// The limit, 419,430,400 bytes, is tested before the chunk is written.
						if (count > 400L * 1024 * 1024) throw new IOException("Update too large");
						out.write(buffer, 0, n);
						digest.update(buffer, 0, n);
						// Throttle progress updates to the UI.
						if (System.currentTimeMillis() - last > 200)
						{
							last = System.currentTimeMillis();
							// Copied because count keeps changing and the lambda needs an
							// effectively final value.
							long done = count;
							// Example: 5,242,880 of 20,971,520 bytes gives 25; with no length,
							// 3,145,728 bytes shows "3 MB".
							int percent = total > 0 ? (int) Math.min(100, count * 100 / total) : -1;
							this.activity.runOnUiThread(() ->
							{
								if (this.dialog == null || this.cancelled) return;
								this.progress.setIndeterminate(percent < 0);
								if (percent >= 0) this.progress.setProgress(percent);
								this.status.setText(percent >= 0 ? "Downloading · " + percent + "%" : "Downloading · " + (done / 1048576) + " MB");
							});
						}
					}
				}
				StringBuilder actual = new StringBuilder();
				// Masking with 255 turns signed bytes into 0–255, so byte -1 formats as "ff" and
				// every byte is two digits.
				for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 255));
				if (!expected.equals(actual.toString())) throw new IOException("Release changed. Check for updates again.");
				// The hash is checked before the package is parsed. Verification runs on the
				// partial file, so an invalid download is never renamed to PRILEBEX.apk.
				verify(partial, version);
				// A cancel during verification stops here, before anything replaces the earlier
				// package.
				if (this.cancelled) throw new IOException("Cancelled");
				// Clears any earlier package so the rename has a free target.
				if (ready.exists() && !ready.delete()) throw new IOException();
				if (!partial.renameTo(ready)) throw new IOException();
				this.apk = ready;
				this.activity.runOnUiThread(() ->
				{
					this.downloading = false;
					// downloading is cleared even when the dialog is gone, so a later dialog can
					// download again.
					if (this.dialog == null || this.cancelled) return;
					this.progress.setIndeterminate(false);
					this.progress.setProgress(100);
					this.status.setText("Ready to install. Android will ask you to confirm.");
					this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Install update");
					this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> install());
					this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Later");
				});
			}
			catch (Exception failure)
			{
				// Any failure, cancellation included, deletes the partial file, so only a verified
				// package stays in the cache.
				if (partial != null) partial.delete();
				this.activity.runOnUiThread(() ->
				{
					this.downloading = false;
					if (this.dialog == null || this.cancelled) return;
					this.status.setText("Download couldn’t be verified or completed. Check your connection and try again.");
					this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Retry download");
					this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					this.progress.setVisibility(View.GONE);
				});
			}
			finally
			{
				// Covers success and failure; connection already disconnects on a non-200 before c
				// is assigned.
				if (c != null) c.disconnect();
			}
		}, "PRILEBEX-update-download").start();
	}

	// The downloaded package must be this app, the announced version, newer, and signed by the same signers.
	private void verify(File file, String version) throws Exception
	{
		PackageManager pm = this.activity.getPackageManager();
		PackageInfo installed = pm.getPackageInfo(this.activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
		PackageInfo candidate = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
		// Rejects an archive PackageManager can't parse, another package name, a different version
		// name, a version code not strictly higher, or one without signing info.
		if (candidate == null || !this.activity.getPackageName().equals(candidate.packageName) ||
				!version.equals(candidate.versionName) || candidate.getLongVersionCode() <= installed.getLongVersionCode() ||
				candidate.signingInfo == null) throw new IOException("Invalid update");
		Signature[] old = installed.signingInfo.getApkContentsSigners();
		Signature[] next = candidate.signingInfo.getApkContentsSigners();
		// Equal counts plus each installed signer appearing among the candidate's signers require
		// both lists to name the same signers.
		if (old.length != next.length) throw new IOException("Signer mismatch");
		for (Signature signer : old) if (!Arrays.asList(next).contains(signer)) throw new IOException("Signer mismatch");
	}

	private void install()
	{
		// Returns silently if there is no verified package or the activity can't show UI now.
		if (this.apk == null || !this.apk.isFile() || !available()) return;
		try
		{
			// Without install permission, the user is sent to the per-app settings page; onResume
			// retries once they return.
			if (!this.activity.getPackageManager().canRequestPackageInstalls())
			{
				this.permissionPending = true;
				this.status.setText("Allow updates from PRILEBEX, then return here to install.");
				this.activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + this.activity.getPackageName())));
				return;
			}
			// A content URI lets the installer read a file in this app's private cache that it
			// couldn't open by path.
			Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".updates", this.apk);
			Intent intent = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(uri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The ClipData carries the URI so the read-permission flag reaches the installer.
			intent.setClipData(ClipData.newRawUri("PRILEBEX update", uri));
			this.activity.startActivity(intent);
		}
		catch (ActivityNotFoundException | SecurityException failure)
		{
			if (this.status != null) this.status.setText("Couldn’t open the installer. Try again from Android call and notification settings.");
		}
	}

	void onResume()
	{
		// Clearing the flag first means a user who returns without granting permission isn't sent
		// back to settings again.
		if (this.permissionPending)
		{
			this.permissionPending = false;
			if (this.activity.getPackageManager().canRequestPackageInstalls()) install();
		}
	}

	void close()
	{
		// Setting cancelled stops a running download even when no dialog is open; dismissal also
		// triggers the listener that clears dialog.
		this.cancelled = true;
		if (this.dialog != null) this.dialog.dismiss();
	}

	private int dp(int value)
	{
		// Converts dp to pixels: at density 2.75, dp(24) rounds 66.0 to 66.
		return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds the dialog's text rows with shared color and padding; size is in sp, the setTextSize
	 * default.
	 */
	private TextView text(String value, int size)
	{
		TextView t = new TextView(this.activity);
		t.setText(value);
		t.setTextSize(size);
		t.setTextColor(Color.rgb(229, 234, 213));
		t.setPadding(0, dp(5), 0, dp(10));
		return t;
	}
}
