package scene;

import static game.GameDriver.*;

import game.GameContext;

/**
 * Player steps shared by the scene tests (not a test itself): the new game, events, the hub,
 * investigate and move.
 */
final class RoomSteps {
	private RoomSteps() {
	}

	static final EventPlayer EV = EventPlayer.getInstance();

	static GameContext ctx() {
		return GameContext.getInstance();
	}

	/** A scene singleton is on screen while the node its onShow builds and onHide drops is set. */
	static boolean shown(Object scene, String node) {
		return field(scene, node) != null;
	}

	/** The room hub is on screen and takes keys. */
	static boolean inHub() {
		RoomMapScene hub = RoomMapScene.getInstance();
		return shown(hub, "background") && intField(hub, "sceneState") == 3;
	}

	/** From the boot: New game on the title, then through event 0 into the hub of room 1. */
	static void newGameToHub() throws Exception {
		toTitleMenu();
		press(SELECT);
		playEventToHub("event 0");
	}

	/** {@link #playEventToHub(String)} for the event on screen. */
	static void playEventToHub() throws Exception {
		playEventToHub("the event");
	}

	/**
	 * Presses Select through the event on screen (the second option at a choice) until the room hub
	 * shows, then waits, without keys, until it takes keys.
	 */
	static void playEventToHub(String what) throws Exception {
		long end = System.currentTimeMillis() + 50000;
		while (!inHub()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + " did not lead to the room hub");
			}
			if (shown(RoomMapScene.getInstance(), "background")) {
				Thread.sleep(50);
			} else {
				press(intField(EV, "state") == 70 && intField(EV, "choiceIndex") != 1 ? DOWN : SELECT);
			}
		}
	}

	/** In the hub, presses a direct key (1 investigate, 2 move, 3 bag, 4 map) and waits for it. */
	static void hubKey(int key, Object scene, String node) throws Exception {
		waitFor("the hub", 10, RoomSteps::inHub);
		press(key);
		waitFor(scene.getClass().getSimpleName(), 10, () -> shown(scene, node));
	}

	/** From the hub to investigate, once it takes keys. */
	static void toInvestigate() throws Exception {
		EpisodeScene ep = EpisodeScene.getInstance();
		hubKey(1, ep, "background");
		waitFor("investigate to take keys", 10, () -> intField(ep, "state") == 1);
	}

	/** From the hub to the move screen, once it takes keys. */
	static void toMove() throws Exception {
		PuzzleScene mv = PuzzleScene.getInstance();
		hubKey(2, mv, "boardSprite");
		waitFor("move to take keys", 10, () -> intField(mv, "state") == 1);
	}

	/** From the hub through the move screen's first exit into the hub of the given room. */
	static void moveTo(int stage) throws Exception {
		toMove();
		press(SELECT);
		waitFor("room " + stage, 15, () -> ctx().saveData.getStage() == stage && inHub());
	}

	/**
	 * From the hub: investigate, the cursor to the spot (kind 0 or 5) that plays the event, Select,
	 * until the event is on screen.
	 */
	static void playSpot(int event) throws Exception {
		EpisodeScene ep = EpisodeScene.getInstance();
		toInvestigate();
		int[] xs = ctx().stateBuffer.getItemXs(), ys = ctx().stateBuffer.getItemYs();
		int spot = -1;
		for (int i = 0; i < ctx().stateBuffer.getItemCount(); i++) {
			int kind = ctx().stateBuffer.getItemKind(i);
			if ((kind == 0 || kind == 5) && ctx().stateBuffer.getItemId(i) == event) {
				spot = i;
			}
		}
		for (int n = 0; n < 8 && intField(ep, "selectedIndex") != spot; n++) {
			int at = intField(ep, "selectedIndex");
			press(xs[spot] > xs[at] ? RIGHT : xs[spot] < xs[at] ? LEFT : ys[spot] > ys[at] ? DOWN : UP);
		}
		press(SELECT);
		waitFor("event " + event, 15, () -> ctx().stateBuffer.getMark() == event && shown(EV, "background"));
	}
}
