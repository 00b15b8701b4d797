package scene;

import static game.GameDriver.*;

import game.GameContext;

/** Steps shared by the story event tests (not a test itself). */
final class EventSteps {
	private EventSteps() {
	}

	static GameContext ctx() {
		return GameContext.getInstance();
	}

	static final EventPlayer EV = EventPlayer.getInstance();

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

	/** The room hub is on screen and takes keys. */
	static boolean inHub() {
		RoomMapScene hub = RoomMapScene.getInstance();
		return field(hub, "background") != null && intField(hub, "sceneState") == 3;
	}

	/** From the boot: New game on the title, then event 0 (second option) into the hub of room 1. */
	static void newGameToHub() throws Exception {
		toTitleMenu();
		press(SELECT);
		long end = System.currentTimeMillis() + 40000;
		while (field(RoomMapScene.getInstance(), "background") == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("event 0 did not lead to the room hub");
			}
			press(evState() == 70 && intField(EV, "choiceIndex") != 1 ? DOWN : SELECT);
		}
		waitFor("the hub", 10, EventSteps::inHub);
	}

	/** From the hub of room 1, through the move screen's first exit into the hub of room 2. */
	static void toRoom2() throws Exception {
		waitFor("the hub", 10, EventSteps::inHub);
		press(2);
		waitFor("the move screen", 10, () -> intField(PuzzleScene.getInstance(), "state") == 1);
		press(SELECT);
		waitFor("room 2", 15, () -> ctx().gameLogic.getStage() == 2 && inHub());
	}

	/** From the hub: investigate, walk the cursor to the spot of the event and play it. */
	static void playSpot(int event) throws Exception {
		waitFor("the hub", 10, EventSteps::inHub);
		press(1);
		EpisodeScene ep = EpisodeScene.getInstance();
		waitFor("investigate", 10, () -> field(ep, "background") != null && intField(ep, "state") == 1);
		int[] xs = ctx().saveData.getItemXs(), ys = ctx().saveData.getItemYs();
		int target = -1;
		for (int i = 0; i < ctx().saveData.getItemCount(); i++) {
			int kind = ctx().saveData.getItemKind(i);
			if ((kind == 0 || kind == 5) && ctx().saveData.getItemId(i) == event) {
				target = i;
			}
		}
		for (int n = 0; n < 8 && intField(ep, "selectedIndex") != target; n++) {
			int at = intField(ep, "selectedIndex");
			press(xs[target] > xs[at] ? RIGHT : xs[target] < xs[at] ? LEFT : ys[target] > ys[at] ? DOWN : UP);
		}
		press(SELECT);
		waitFor("event " + event, 15, () -> ctx().saveData.getMark() == event && field(EV, "background") != null);
	}
}
