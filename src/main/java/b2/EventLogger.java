package b2;

import c2.Logger;

/**
 * Logs a numbered app event.
 */
public class EventLogger {
	private final int eventId;

	public EventLogger(int eventId) {
		this.eventId = eventId;
	}

	public void log() {
		Logger.log("EventLogger", "event " + eventId);
	}
}
