/*
 * Represents one self-managed Telecom call. It forwards answer, reject and disconnect to
 * TelecomCalls, tracks system mute, and keeps audio on the route TelecomRoutePolicy chooses. From
 * API 34 it picks among CallEndpoints with asynchronous change requests; below that it uses the
 * CallAudioState route mask and setAudioRoute. routeRevision counts input changes, so a request
 * that finishes after a newer change routes again.
 */
package app.prilebex.android;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PrilebexConnection extends Connection {
  final TelecomCalls.Entry entry;
private final Context appContext;
/**
 * Empty until the first availability callback, so route finds nothing to select before then.
 */
private List<CallEndpoint> endpoints = Collections.emptyList();

private CallEndpoint endpoint;
/**
 * routePending allows one endpoint request in flight; a null speakerOverride leaves the choice to
 * the policy.
 */
private boolean routePending, inApp; private int routeRevision; private Boolean speakerOverride;

/**
 * Null until the first mute report, so an initial unmuted state is not forwarded.
 */
private Boolean systemMuted;
/**
 * Mirrors of CallAudioState, read only below API 34.
 */
private int legacySupported, legacyRoute;

  PrilebexConnection(Context context, TelecomCalls.Entry entry) {
    appContext = context.getApplicationContext();
    this.entry = entry;
    setConnectionProperties(PROPERTY_SELF_MANAGED);
    setAudioModeIsVoip(true);
    setCallerDisplayName(entry.title, TelecomManager.PRESENTATION_ALLOWED);
    setAddress(Uri.fromParts("prilebex", entry.id, null), TelecomManager.PRESENTATION_ALLOWED);
  setConnectionCapabilities(Connection.CAPABILITY_MUTE);
  // Ringing lets Telecom call onShowIncomingCallUi; outgoing entries start dialing.
  if (entry.life.incoming) {
    setRinging();
} else {
    setDialing();
}
  }

  @Override
  public void onShowIncomingCallUi() { TelecomCalls.showIncoming(entry); }
  @Override
  public void onAnswer() { TelecomCalls.answer(entry); }
  /**
   * Every answer and reject variant collapses to one TelecomCalls call, ignoring video state,
   * reason and reply text.
   */
  @Override
  public void onAnswer(int videoState) { onAnswer(); }
  @Override
  public void onReject() { TelecomCalls.reject(entry); }
  @Override
  public void onReject(int rejectReason) { onReject(); }
  @Override
  public void onReject(String replyMessage) { onReject(); }
  @Override
  public void onDisconnect() { TelecomCalls.disconnect(entry); }
  @Override
  public void onAbort() { onDisconnect(); }

@Override
public void onCallAudioStateChanged(CallAudioState state) {
  // From API 34, endpoint and mute callbacks supply this state instead.
  if (Build.VERSION.SDK_INT >= 34) return;
  boolean routesChanged = legacySupported != state.getSupportedRouteMask();
  legacySupported = state.getSupportedRouteMask();
  legacyRoute = state.getRoute();
  muteChanged(state.isMuted());
  // Re-evaluate the route only when the set of supported devices changed.
  if (routesChanged) {
    route();
}
}

@Override
public void onAvailableCallEndpointsChanged(List<CallEndpoint> available) {
  endpoints = new ArrayList<>(available);
  routeRevision++;
  route();
}

@Override
public void onCallEndpointChanged(CallEndpoint current) {
    endpoint = current;
}

@Override
public void onMuteStateChanged(boolean muted) { muteChanged(muted); }

private void muteChanged(boolean muted) {
  // The first report is stored and forwarded only if muted; later ones only when changed, so
  // false, false, true forwards once, with true.
  if (systemMuted == null) { systemMuted = muted; if (!muted) return; }
  else if (systemMuted == muted) return;
  systemMuted = muted; TelecomCalls.systemMute(entry, muted);
}

  boolean speaker(boolean enabled) {
    // Raising the revision makes any in-flight request route again once it completes, so the
    // newest override wins.
    speakerOverride = enabled; routeRevision++; return route();
  }
  void surface(boolean foreground) {
    if (inApp == foreground) return;
    inApp = foreground; routeRevision++; route();
  }

  /**
   * Replays a known system mute to TelecomCalls; unmuted or unknown does nothing.
   */
  void applySystemMute() { if (Boolean.TRUE.equals(systemMuted)) TelecomCalls.systemMute(entry, true); }

  boolean isSpeaker() {
    return Build.VERSION.SDK_INT >= 34
        ? endpoint != null && endpoint.getEndpointType()==CallEndpoint.TYPE_SPEAKER
        : legacyRoute == CallAudioState.ROUTE_SPEAKER;
  }
  /**
   * Any endpoint type without a case maps to OTHER.
   */
  private static TelecomRoutePolicy.Route kind(int type) {
    switch (type) {
  case CallEndpoint.TYPE_EARPIECE:
    return TelecomRoutePolicy.Route.EARPIECE;
  case CallEndpoint.TYPE_BLUETOOTH:
    return TelecomRoutePolicy.Route.BLUETOOTH;
  case CallEndpoint.TYPE_WIRED_HEADSET:
    return TelecomRoutePolicy.Route.WIRED;
  case CallEndpoint.TYPE_SPEAKER:
    return TelecomRoutePolicy.Route.SPEAKER;
  default:
    return TelecomRoutePolicy.Route.OTHER;
    }
  }

  boolean route() {
    // False when the entry is invalid, the policy has no choice, no endpoint matches, or the
    // request throws; true when already on or moving to the choice.
    if (!entry.valid()) return false; if (Build.VERSION.SDK_INT >= 34) {
      Set<TelecomRoutePolicy.Route> available = new HashSet<>();
      for (CallEndpoint e : endpoints) available.add(kind(e.getEndpointType()));
      TelecomRoutePolicy.Route preferred = TelecomRoutePolicy.choose(available, speakerOverride, inApp);
      if (preferred == null) return false;
      // An endpoint change is already in flight; its callback re-routes if needed.
      if (routePending) return true;
      // Already on the chosen kind and that endpoint is still listed, so nothing is requested.
      if (endpoint != null && kind(endpoint.getEndpointType()) == preferred &&
        endpoints.stream().anyMatch(e -> e.getIdentifier().equals(endpoint.getIdentifier()))) return true;
      // Takes the first endpoint of the chosen kind, such as the first of two Bluetooth devices.
      for (CallEndpoint e : endpoints) if (kind(e.getEndpointType()) == preferred) {
        routePending = true; final int requestedRevision = routeRevision;
        try {
          requestCallEndpointChange(e, appContext.getMainExecutor(), new OutcomeReceiver<Void, CallEndpointException>() {
            @Override public void onResult(Void result) { routePending = false; if (requestedRevision != routeRevision) route(); }
            // Errors clear the flag and log a diagnostic but retry only if inputs changed, so one
            // failing endpoint is not retried at the same revision.
            @Override public void onError(CallEndpointException error) { routePending = false; PushService.diagnostic(appContext, entry.id, "telecom-route-failed"); if (requestedRevision != routeRevision) route(); }
          });
          return true;
        } catch (RuntimeException failure) { routePending = false; PushService.diagnostic(appContext, entry.id, "telecom-route-failed"); return false; }
      }
      return false;
    }
    // A route is available when its bit is in the supported mask; mask EARPIECE|SPEAKER yields
    // exactly those two.
    Map<TelecomRoutePolicy.Route, Integer> routes = new EnumMap<>(TelecomRoutePolicy.Route.class);
    routes.put(TelecomRoutePolicy.Route.BLUETOOTH, CallAudioState.ROUTE_BLUETOOTH);
    routes.put(TelecomRoutePolicy.Route.WIRED, CallAudioState.ROUTE_WIRED_HEADSET);
    routes.put(TelecomRoutePolicy.Route.EARPIECE, CallAudioState.ROUTE_EARPIECE);
    routes.put(TelecomRoutePolicy.Route.SPEAKER, CallAudioState.ROUTE_SPEAKER);
    Set<TelecomRoutePolicy.Route> available = new HashSet<>();
    for (Map.Entry<TelecomRoutePolicy.Route, Integer> r : routes.entrySet()) {
      if ((legacySupported & r.getValue()) != 0) available.add(r.getKey());
    }
    TelecomRoutePolicy.Route preferred = TelecomRoutePolicy.choose(available, speakerOverride, inApp);
    if (preferred == null) return false; int desired = routes.get(preferred);
    if ((legacySupported & desired) == 0) return false;
    // Sets the route only when it differs from the current one.
    if (legacyRoute != desired) {
      setAudioRoute(desired);
    }
  return true;
  }
}
