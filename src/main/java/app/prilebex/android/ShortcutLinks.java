/*
 * Opens a bare https homepage of one host from a fixed list, trying a dedicated app for two of the
 * hosts and otherwise sending it to a general browser, not to an app registered for that domain.
 * open returns false without acting for any other URI. Once a URI passes, it returns true or
 * throws ActivityNotFoundException when no browser is installed.
 */
package app.prilebex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class ShortcutLinks {
	private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
		"www.youtube.com", "www.twitch.tv", "www.facebook.com", "www.reddit.com",
		"www.pinterest.com", "www.thisiswhyimbroke.com", "store.steampowered.com",
		"www.xbox.com", "www.roblox.com"
	));

	static boolean open(Activity activity, Uri target) {
		if (!"https".equals(target.getScheme()) || target.getUserInfo() != null || target.getPort() != -1
			|| target.getQuery() != null || target.getFragment() != null || !"/".equals(target.getPath())
			|| !HOSTS.contains(target.getHost())) return false;
		if ("www.twitch.tv".equals(target.getHost())) {
			try {
				// The app is targeted by package; if it is missing or refuses, the code falls
				// through to the browser path.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitch://open"))
					.setPackage("tv.twitch.android.app"));
				return true;
			} catch (ActivityNotFoundException | SecurityException unavailable) { }
		}
		if ("www.xbox.com".equals(target.getHost())) {
			try {
				Intent xbox = activity.getPackageManager().getLaunchIntentForPackage("com.microsoft.xboxone.smartglass");
				// getLaunchIntentForPackage returns null when the package is not installed, and
				// the code then falls through to the browser path.
				if (xbox != null) { activity.startActivity(xbox); return true; }
			} catch (ActivityNotFoundException | SecurityException unavailable) { }
		}
		// A generic https intent is used only to find apps that handle any https link.
		Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
			.addCategory(Intent.CATEGORY_BROWSABLE);
		PackageManager packageManager = activity.getPackageManager();
		ResolveInfo preferred = packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
		ArrayList<Intent> browsers = new ArrayList<>();
		Set<String> packages = new HashSet<>();
		for (ResolveInfo entry : packageManager.queryIntentActivities(probe,
			PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER)) {
			// Filters that name data authorities belong to apps registered for particular domains,
			// so skipping them leaves general browsers; each package is kept once.
			if (entry.filter == null || entry.filter.countDataAuthorities() != 0
				|| !packages.add(entry.activityInfo.packageName)) continue;
			browsers.add(new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE)
				.setPackage(entry.activityInfo.packageName));
		}
		if (browsers.isEmpty()) throw new ActivityNotFoundException("No browser installed");
		// If the default handler is one of these browsers, it opens the link directly; if that
		// fails, the loop breaks and the chooser below is used.
		if (preferred != null) for (Intent browser : browsers) {
			if (browser.getPackage().equals(preferred.activityInfo.packageName)) {
				try { activity.startActivity(browser); return true; }
				catch (ActivityNotFoundException | SecurityException unavailable) { break; }
			}
		}
		Intent first = browsers.remove(0);
		// A single browser is launched directly; with more than one, a chooser opens with the
		// first as its target and the rest as extra choices.
		activity.startActivity(browsers.isEmpty() ? first : Intent.createChooser(first, "Open in browser")
			.putExtra(Intent.EXTRA_INITIAL_INTENTS, browsers.toArray(new Intent[0])));
		return true;
	}
}
