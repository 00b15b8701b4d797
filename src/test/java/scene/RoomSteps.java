package scene;

import static game.GameDriver.*;

import game.GameContext;

/** Steps shared by the room, investigate, move, map, bag and save tests (not a test itself). */
final class RoomSteps {
	private RoomSteps() {
	}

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
		playEventToHub();
	}

	/**
	 * Presses Select through the event on screen (the second option at a choice) until the room hub
	 * shows, then waits until it takes keys.
	 */
	static void playEventToHub() throws Exception {
		EventPlayer ev = EventPlayer.getInstance();
		long end = System.currentTimeMillis() + 40000;
		while (!shown(RoomMapScene.getInstance(), "background")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the event did not lead to the room hub");
			}
			press(intField(ev, "state") == 70 && intField(ev, "choiceIndex") != 1 ? DOWN : SELECT);
		}
		waitFor("the hub to take keys", 10, RoomSteps::inHub);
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
		waitFor("room " + stage, 15, () -> ctx().gameLogic.getStage() == stage && inHub());
	}
}
