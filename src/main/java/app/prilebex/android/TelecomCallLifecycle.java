/*
 * Tracks a call through RINGING, CONNECTING, ACTIVE and ENDED, driven by a local answer, remote
 * acceptance, media start and end signals; answer, accepted and media leave ENDED unchanged.
 */
package app.prilebex.android;

final class TelecomCallLifecycle {
	enum Phase { RINGING, CONNECTING, ACTIVE, ENDED }

	final boolean incoming;
	Phase phase = Phase.RINGING;
	boolean answerRequested;

	TelecomCallLifecycle(boolean incoming) { this.incoming = incoming; }

	void answer() {
		if (phase != Phase.ENDED) {
			answerRequested = true;
			if (phase != Phase.ACTIVE) phase = Phase.CONNECTING;
		}
	}

	void accepted() { if (phase != Phase.ENDED && phase != Phase.ACTIVE) phase = Phase.CONNECTING; }
	void media() { if (phase != Phase.ENDED) phase = Phase.ACTIVE; }

	/** "answered" keeps the call alive unless an incoming call is still ringing without a local answer. */
	boolean signalEnd(String reason) {
		if ("answered".equals(reason) && phase != Phase.ENDED && (!incoming || answerRequested || phase != Phase.RINGING)) {
			if (phase != Phase.ACTIVE) phase = Phase.CONNECTING;
			return false;
		}
		phase = Phase.ENDED;
		return true;
	}

	void end() { phase = Phase.ENDED; }
	boolean live() { return phase != Phase.ENDED; }

	static boolean ownsMedia(String activeRoom, String callRoom, boolean accepted) {
		// True only when the call was accepted and its room matches a non-empty active room.
		return accepted && !activeRoom.isEmpty() && activeRoom.equals(callRoom);
	}
}
