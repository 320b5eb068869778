/*
 * Chooses an audio route from those available, trying an explicit speaker request, then Bluetooth,
 * wired, the phone route and its fallback, and returning null when none is available.
 */
package app.prilebex.android;

import java.util.Set;

final class TelecomRoutePolicy {
    enum Route { BLUETOOTH, WIRED, EARPIECE, SPEAKER, OTHER }
    static Route choose(Set<Route> available, boolean speaker) {
        return choose(available, speaker, false);
    }
    static Route choose(Set<Route> available, Boolean speaker, boolean preferSpeaker) {
        if (Boolean.TRUE.equals(speaker) && available.contains(Route.SPEAKER)) return Route.SPEAKER;
        // A null speaker means no explicit choice. preferSpeaker then makes the speaker the phone
        // route, with the earpiece as fallback.
        Route phone = speaker == null && preferSpeaker ? Route.SPEAKER : Route.EARPIECE;
        Route phoneFallback = phone == Route.SPEAKER ? Route.EARPIECE : Route.SPEAKER;
        for (Route route : new Route[] { Route.BLUETOOTH, Route.WIRED, phone, phoneFallback })
            if (available.contains(route)) return route;
        return null;
    }
}
