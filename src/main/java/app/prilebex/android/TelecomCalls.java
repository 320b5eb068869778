/*
 * Keeps a static map of app calls keyed by call id and mirrors each one as a self-managed Android
 * Telecom call. Calls arrive through push data in incoming or through sync, which reads the
 * activity's state JSON. register asks Telecom to add or place the call, create attaches a
 * PrilebexConnection when the connection service calls back, and finish tears everything down.
 * Each entry is bound to the stored user and binding and stops being valid once they change or the
 * entry leaves the map. Ended ids go into a bounded closed set that later pushes and syncs check
 * before registering, and one entry at a time holds the media role through mediaId and a weak
 * reference to its activity.
 */
package app.prilebex.android;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class TelecomCalls {
    static final class Entry {
        final Context app;
        /**
         * The nonce is random for each entry and travels in the Telecom extras, so find rejects a
         * request whose nonce belongs to an earlier entry with the same id.
         */
        final String id, nonce = UUID.randomUUID().toString(), title, user, binding;
        final Map<String, String> data;
        final TelecomCallLifecycle life;
        /**
         * Epoch milliseconds from the "expires" value. It stays 0 when the value is missing or
         * unparsable, and incoming then drops the call because 0 is never after the current time.
         */
        long expires;
        boolean shown;
        PrilebexConnection connection;
        /**
         * Set only by client after its pattern check, and forwarded as pushClient in intent.
         */
        String client = "";
        /**
         * Ensures connectTimeout arms at most one 30-second timer per entry.
         */
        boolean connectTimeoutArmed;
        Entry(Context c, String i, String t, boolean incoming, Map<String, String> m) {
            app = c.getApplicationContext(); id = i; title = t; data = new HashMap<>(m);
            life = new TelecomCallLifecycle(incoming);
            user = PushService.prefs(app).getString("user", "");
            binding = PushService.prefs(app).getString("binding", "");
            try { expires = Long.parseLong(m.getOrDefault("expires", "0")); } catch (Exception ignored) {}
        }
        /**
         * The "!" default means a missing preference can never equal a stored value, even an empty
         * one, so the entry turns invalid when the user or binding is cleared or changed.
         */
        boolean valid() { return life.live() && entries.get(id) == this
            && user.equals(PushService.prefs(app).getString("user", "!"))
            && binding.equals(PushService.prefs(app).getString("binding", "!")); }
    }
    /**
     * Runs every delayed watchdog and expiry timer on the main looper.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Insertion-ordered so rememberClosed can evict the oldest id once more than 64 are held.
     */
    private static final Set<String> closed = new LinkedHashSet<>();
    private static PhoneAccountHandle account;
    private static WeakReference<MainActivity> mediaOwner = new WeakReference<>(null);
    private static String mediaId = "";

    /**
     * Runs inline on the main thread and posts from any other thread, so the static maps are
     * changed from the main looper.
     */
    static void run(Runnable r) { if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else main.post(r); }
    /**
     * The handle is built once, but the phone account is registered again on every call.
     */
    private static PhoneAccountHandle account(Context c) {
        if (account == null) account = new PhoneAccountHandle(new ComponentName(c,
            PrilebexConnectionService.class), "prilebex-self-managed-v1");
        TelecomManager tm = c.getSystemService(TelecomManager.class);
        tm.registerPhoneAccount(PhoneAccount.builder(account, "PRILEBEX")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .setSupportedUriSchemes(Collections.singletonList("prilebex")).build());
        return account;
    }
    static void incoming(Context c, Map<String, String> m) {
        Map<String, String> data = new HashMap<>(m);
        // The push data is copied before posting, so the posted code works on a snapshot.
        run(() -> {
            // A push addressed to a different user or binding than the stored preferences is
            // dropped.
            if (!data.getOrDefault("user", "").equals(PushService.prefs(c).getString("user", "!"))
                || !data.getOrDefault("binding", "").equals(PushService.prefs(c).getString("binding", "!"))) return;
            String id = data.getOrDefault("id", ""); Entry old = entries.get(id);
            // A repeated push for a shown, still-ringing call re-raises the alert. Any other
            // duplicate of a known id is ignored.
            if (old != null) { if (old.valid() && old.shown && old.life.phase == TelecomCallLifecycle.Phase.RINGING) PushService.telecomAlert(old.app, old.data); return; }
            if (closed.contains(id)) return;
            Entry e = new Entry(c, id, data.getOrDefault("title", "PRILEBEX caller"), true, data);
            if (e.expires <= System.currentTimeMillis()) return; register(e);
        });
    }
    private static void register(Entry e) {
        // The entry goes into the map before Telecom is called, so find can resolve it when the
        // connection service asks for a connection.
        if (entries.containsKey(e.id) || closed.contains(e.id)) return; entries.put(e.id, e);
        try {
            PhoneAccountHandle handle = account(e.app); Bundle extras = new Bundle(); extras.putString("prilebexId", e.id); extras.putString("prilebexNonce", e.nonce);
            TelecomManager tm = e.app.getSystemService(TelecomManager.class);
            // Outgoing calls nest the id and nonce under EXTRA_OUTGOING_CALL_EXTRAS, which find
            // unwraps.
            if (e.life.incoming) tm.addNewIncomingCall(handle, extras);
            else { Bundle outgoing = new Bundle(); outgoing.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
                outgoing.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras); tm.placeCall(Uri.fromParts("prilebex", e.id, null), outgoing); }
            // Watchdog: when no connection has been attached after 10 seconds, the call is failed.
            main.postDelayed(() -> { if (e.valid() && e.connection == null) fail(e); }, 10_000);
            // Missed-call timer. With expires 5 s in the future the delay is 5000 ms; a past
            // expiry clamps to 0 and fires at once.
            if (e.expires > 0) main.postDelayed(() -> { if (e.valid() && e.life.phase == TelecomCallLifecycle.Phase.RINGING)
                finish(e, DisconnectCause.MISSED); }, Math.max(0, e.expires - System.currentTimeMillis()));
        } catch (RuntimeException ex) { fail(e); }
    }
    /**
     * Returns null unless the id maps to a valid entry whose nonce matches the one in the request.
     */
    private static Entry find(ConnectionRequest r) {
        Bundle raw = r.getExtras(); if (raw == null) return null;
        Bundle nested = raw.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        Bundle bundle = nested == null ? raw : nested;
        Entry e = entries.get(bundle.getString("prilebexId", "")); return e == null || !e.valid() || !e.nonce.equals(bundle.getString("prilebexNonce")) ? null : e;
    }
    static Connection create(Context c, ConnectionRequest r, boolean incoming) {
        // Refuses a request that matches no entry, one that already has a connection, or one whose
        // direction differs from the entry.
        Entry e = find(r); if (e == null || e.connection != null || e.life.incoming != incoming)
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
        if (e.life.phase == TelecomCallLifecycle.Phase.RINGING && e.expires > 0
            && e.expires <= System.currentTimeMillis()) {
            finish(e, DisconnectCause.MISSED);
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.MISSED));
        }
        e.connection = new PrilebexConnection(c, e); PushService.diagnostic(e.app, e.id, "telecom-created");
        // An entry that sync already made active gets its connection set active at once. It
        // surfaces only when the media owner is an activity that is not a LockedCallActivity.
        if (e.life.phase == TelecomCallLifecycle.Phase.ACTIVE) {
            e.connection.setActive();
            MainActivity owner = mediaOwner.get();
            e.connection.surface(owner != null && !(owner instanceof LockedCallActivity));
        }
        return e.connection;
    }
    static void failed(ConnectionRequest r) { Entry e = find(r); if (e != null) fail(e); }
    /**
     * Outgoing failures show a toast only while an activity is resumed. Both directions then go
     * through disconnect.
     */
    private static void fail(Entry e) {
        if (!e.valid()) return; PushService.diagnostic(e.app, e.id, "telecom-failed");
        MainActivity activity = MainActivity.current.get();
        if (!e.life.incoming && activity != null && activity.resumed) Toast.makeText(activity, "Android could not start this call.", Toast.LENGTH_LONG).show(); disconnect(e);
    }
    static void showIncoming(Entry e) {
        // shown is set once, so the UI report and the alert happen a single time per entry.
        if (!e.valid() || e.life.phase != TelecomCallLifecycle.Phase.RINGING || e.shown) return;
        e.shown = true; reportUi(e);
        PushService.telecomAlert(e.app, e.data);
    }
    private static void reportUi(Entry e) {
        MainActivity activity = MainActivity.current.get();
        if (activity == null) return;
        try {
            activity.pushEvent(new JSONObject().put("type", "telecom-ui")
                .put("id", e.id));
        } catch (Exception ignored) {}
    }
    static Intent intent(Entry e) {
        // The action carries the call id, so intents for different calls differ by action.
        return new Intent(e.app, CallAnswerActivity.class).setAction("prilebex.answer." + e.id)
            .putExtra("pushUser", e.user).putExtra("pushBinding", e.binding)
            .putExtra("pushId", e.id).putExtra("pushType", "call").putExtra("pushChannel", e.data.get("channel"))
            .putExtra("pushCaller", e.title).putExtra("pushExpires", e.expires).putExtra("pushAction", "answer")
            .putExtra("pushClient", e.client);
    }

    /**
     * A code outside 1 to 80 letters, digits or dashes is ignored and the previous client is kept.
     */
    static void client(String id, String code) { Entry e = entries.get(id); if (e != null && e.valid() && code.matches("[a-zA-Z0-9-]{1,80}")) e.client = code; }
    /**
     * Advances the lifecycle, cancels the notification tagged "push:" plus the id with id 0, and
     * arms the connect timeout.
     */
    static void answerRequested(String id) { run(() -> { Entry e = entries.get(id); if (e != null && e.valid()) { e.life.answer(); e.app.getSystemService(NotificationManager.class).cancel("push:" + id, 0); connectTimeout(e); } }); }
    private static void connectTimeout(Entry e) {
        // Only a call in CONNECTING gets the timeout. After 30 s still in that phase, it is
        // disconnected.
        if (e.connectTimeoutArmed || e.life.phase != TelecomCallLifecycle.Phase.CONNECTING) return;
        e.connectTimeoutArmed = true;
        main.postDelayed(() -> { if (e.valid() && e.life.phase == TelecomCallLifecycle.Phase.CONNECTING) disconnect(e); },
            30_000);
    }
    static void answer(Entry e) {
        if (!e.valid()) return;
        if (e.life.phase != TelecomCallLifecycle.Phase.RINGING) return;
        // An answer that arrives after expiry ends the call as missed instead of opening the
        // answer screen.
        if (e.expires <= System.currentTimeMillis()) { finish(e, DisconnectCause.MISSED); return; }
        answerRequested(e.id);
        try { e.app.startActivity(intent(e).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)); }
        catch (RuntimeException ex) { fail(e); }
    }
    static void reject(Entry e) {
        if (!e.valid()) return;
        // The receiver gets the same extras as the answer intent, with only the target class
        // changed.
        Intent i = intent(e).setClass(e.app, CallNotificationReceiver.class); finish(e, DisconnectCause.REJECTED); e.app.sendBroadcast(i);
    }
    static void disconnect(Entry e) {
        if (!e.valid()) return;
        MainActivity activity = mediaOwner.get();
        if (activity == null) activity = MainActivity.current.get();
        // The page is told to end the call only when it belongs to an activity that is not
        // disposed and its URL passes MainActivity.trusted.
        if (activity != null && !activity.disposed && activity.web != null
            && MainActivity.trusted(activity.web.getUrl())) {
            // Ids are quoted with JSONObject.quote so they land in the script as string literals.
            // The room- test is spliced in as a literal true or false.
            String id = JSONObject.quote(e.id);
            activity.web.evaluateJavascript("(()=>{if(typeof directCall!=='undefined'&&directCall?.id==="
                + id + "){directVersion++;directCall=null;paintDirectCall();void api('/direct-call/end',{id:"
                + id + "}).catch(()=>{});void leaveCall();}else if(" + e.id.startsWith("room-")
                + "&&typeof room!=='undefined'&&room===" + JSONObject.quote(e.data.getOrDefault("channel", ""))
                + "&&typeof leaveCall==='function'){void leaveCall();}})()", null);
        }
        // Synthetic room entries end locally with no broadcast to CallNotificationReceiver.
        if (e.id.startsWith("room-")) { finish(e, DisconnectCause.LOCAL); return; }
        Intent i = intent(e).setClass(e.app, CallNotificationReceiver.class); finish(e, DisconnectCause.LOCAL); e.app.sendBroadcast(i);
    }
    static void localEnd(String id) { run(() -> { Entry e = entries.get(id); if (e != null) finish(e, DisconnectCause.LOCAL); }); }
    static void signalEnd(String id, String reason) {
        run(() -> {
            // An unknown id is still remembered as closed so a later push cannot ring it, except
            // when the reason is "answered".
            Entry e = entries.get(id); if (e == null && !"answered".equals(reason)) rememberClosed(id);
            if (e != null && e.life.signalEnd(reason)) {
                // The owner is read before finish, because finish clears mediaId and mediaOwner.
                MainActivity owner = mediaId.equals(id) ? mediaOwner.get() : null;
                finish(e, DisconnectCause.REMOTE);
                if (owner != null) owner.leaveVoice();
            } else if (e != null) connectTimeout(e);
        });
    }
    private static void finish(Entry e, int reason) {
        // The identity check makes finish run once per entry and ignores a stale entry whose id
        // was reused.
        if (entries.get(e.id) != e) return; entries.remove(e.id); e.life.end(); rememberClosed(e.id);
        e.app.getSystemService(NotificationManager.class).cancel("push:" + e.id, 0);
        // The last ended id is stored in preferences, where sync checks it before recreating a
        // ringing call.
        PushService.prefs(e.app).edit().putString("ended", e.id).apply();
        if (e.connection != null) { e.connection.setDisconnected(new DisconnectCause(reason)); e.connection.destroy(); }
        if (mediaId.equals(e.id)) { mediaId = ""; mediaOwner.clear(); }
        PushService.diagnostic(e.app, e.id, "telecom-ended");
    }

    private static void rememberClosed(String id) {
        // For example, adding a 65th id evicts the oldest one, keeping the set at 64.
        closed.add(id); while (closed.size() > 64) closed.remove(closed.iterator().next());
    }
    /**
     * The owner is captured first, since finishing its entry clears mediaOwner.
     */
    static void clear() { run(() -> { MainActivity owner = mediaOwner.get(); for (Entry e : new ArrayList<>(entries.values())) finish(e, DisconnectCause.LOCAL); if (owner != null) owner.leaveVoice(); }); }

    static void sync(MainActivity a, JSONObject s) {
        // Only the current, non-disposed activity with both a stored user and binding may sync.
        if (a.disposed || MainActivity.current.get() != a
            || PushService.prefs(a).getString("user", "").isEmpty()
            || PushService.prefs(a).getString("binding", "").isEmpty()) return;
        // Entries that lost validity, for example after an account change, are ended before the
        // new state is applied.
        for (Entry old : new ArrayList<>(entries.values())) if (!old.valid()) finish(old, DisconnectCause.LOCAL);
        JSONObject direct = s.optJSONObject("direct"); String id = direct == null ? "" : direct.optString("id");
        boolean active = s.optBoolean("active");
        // The direct call id must be 1 to 80 letters, digits or dashes and not recently closed.
        if (direct != null && id.matches("[a-zA-Z0-9-]{1,80}") && !closed.contains(id)) {
            // A direct call for another user stops the whole sync, including the media handling
            // below.
            if (!direct.optString("user").equals(PushService.prefs(a).getString("user", "!"))) return;
            Entry e = entries.get(id);
            if (e == null) {
                // An incoming call under do-not-disturb is not registered unless it has already
                // been accepted.
                if (direct.optBoolean("incoming") && direct.optBoolean("dnd")
                    && !"accepted".equals(direct.optString("status"))) return;
                // A ringing incoming call that this device already ended is not recreated.
                if (direct.optBoolean("incoming") && "ringing".equals(direct.optString("status"))
                    && (id.equals(PushService.prefs(a).getString("ended", ""))
                        || PushService.prefs(a).getStringSet("endedCalls", Collections.emptySet()).contains(id))) return;
                Map<String, String> data = new HashMap<>();
                for (String key : new String[] { "id", "expires", "title", "channel", "user", "binding" })
                    data.put(key, direct.optString(key));
                data.put("type", "call"); data.put("silent", String.valueOf(direct.optBoolean("silent")));
                // The stored binding replaces any binding from the state JSON.
                data.put("binding", PushService.prefs(a).getString("binding", ""));
                e = new Entry(a, id, direct.optString("title", "PRILEBEX call"), direct.optBoolean("incoming"), data);
                if ("accepted".equals(direct.optString("status"))) e.life.answer();
                register(e);
            }
            // A call the server reports as accepted moves its lifecycle forward unless it is
            // already active.
            if ("accepted".equals(direct.optString("status")) && e.life.phase != TelecomCallLifecycle.Phase.ACTIVE)
                e.life.accepted();
            connectTimeout(e);
            client(id, s.optString("client"));
            if (e.shown && e.life.phase == TelecomCallLifecycle.Phase.RINGING) reportUi(e);
        }
        if (active) {
            String room = s.optString("room");
            // ownsMedia decides whether the active room belongs to the direct call. If not, the
            // room gets its own entry.
            boolean ownsDirect = direct != null && TelecomCallLifecycle.ownsMedia(room,
                direct.optString("channel"), "accepted".equals(direct.optString("status")));
            if (!ownsDirect) {
                // An empty room or a "dm:" room creates no synthetic entry.
                if (room.isEmpty() || room.startsWith("dm:")) return;
                // Room voice gets a synthetic entry, reused while the same room stays active.
                Entry synthetic = entries.get(mediaId);
                id = synthetic != null && mediaId.startsWith("room-") && room.equals(synthetic.data.get("channel"))
                    ? mediaId : "room-" + UUID.randomUUID();
            }
            if (!entries.containsKey(id) && !closed.contains(id))
                register(new Entry(a, id, "PRILEBEX voice", false, Collections.singletonMap("channel", room)));
            Entry e = entries.get(id); if (e == null || !e.valid()) return;
            // Only one entry holds media, so a previous media entry is ended when a different id
            // takes over.
            if (!mediaId.isEmpty() && !mediaId.equals(id)) {
                Entry replaced = entries.get(mediaId); if (replaced != null) finish(replaced, DisconnectCause.LOCAL);
            }
            mediaId = id; mediaOwner = new WeakReference<>(a);
            // A LockedCallActivity owner keeps the connection from surfacing.
            if (e.connection != null) e.connection.surface(!(a instanceof LockedCallActivity));
            if (e.life.phase != TelecomCallLifecycle.Phase.ACTIVE) {
                // Media start makes the lifecycle active and pushes the current system mute state
                // to the page.
                e.life.media(); if (e.connection != null) { e.connection.setActive(); e.connection.applySystemMute(); }
            }
        } else if (mediaOwner.get() == a && !mediaId.isEmpty()) {
            // When the state reports no active media and this activity owned it, the media entry
            // is ended.
            Entry e = entries.get(mediaId); if (e != null) finish(e, DisconnectCause.LOCAL);
        }
    }
    static boolean ringing(String id) {
        Entry e = entries.get(id); return e != null && e.valid() && e.life.phase == TelecomCallLifecycle.Phase.RINGING;
    }
    static boolean ownedElsewhere(MainActivity a) {
        return mediaOwner.get() != null && mediaOwner.get() != a;
    }
    static void mediaStopped() {
        run(() -> { Entry e = entries.get(mediaId); if (e != null) finish(e, DisconnectCause.LOCAL); });
    }
    static boolean speaker(boolean on) {
        // Returns false when no entry holds media or it has no connection yet.
        Entry e = entries.get(mediaId); return e != null && e.connection != null && e.connection.speaker(on);
    }
    static boolean isSpeaker() {
        Entry e = entries.get(mediaId); return e != null && e.connection != null && e.connection.isSpeaker();
    }
    static void route() {
        Entry e = entries.get(mediaId); if (e != null && e.connection != null) e.connection.route();
    }
    static void systemMute(Entry e, boolean muted) {
        MainActivity a = mediaOwner.get();
        // Mute changes reach the page only for the media entry, and only through a live WebView
        // whose URL passes MainActivity.trusted.
        if (a == null || !mediaId.equals(e.id) || a.disposed || a.web == null
            || !MainActivity.trusted(a.web.getUrl())) return;
        a.web.evaluateJavascript(
            "if(typeof localStream!=='undefined'&&localStream){muted=" + muted + ";updateMicGate();syncDesktopCall();}",
            null);
    }
}
