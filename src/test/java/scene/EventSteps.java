package scene;

import static game.GameDriver.*;
import static scene.RoomSteps.*;

/** Steps shared by the story event tests (not a test itself); the player's steps are in RoomSteps. */
final class EventSteps {
	private EventSteps() {
	}

	static int evState() {
		return intField(EV, "state");
	}

	/**
	 * The event shows a text window with this text, drawn once: a Select before the first drawing
	 * turns a page that the text may not have.
	 */
	static void waitText(String part) throws Exception {
		waitFor("text '" + part + "'", 20, () -> field(EV, "background") != null && evState() == 12
				&& field(field(EV, "messageText"), "segments").toString().contains(part)
				&& intField(field(EV, "messageText"), "charsDrawn") > 0);
	}
}
