package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.BagTest.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

/** The bag's storeroom item: locked until event 6 hands the pieces, then it opens the storeroom. */
class BagStoreroomTest {
	static final LightPuzzleScene STORE = LightPuzzleScene.getInstance();

	@Test
	void theStoreroomOpensOnceItsPiecesAreGiven() throws Exception {
		newGameToHub();
		// the discovery spot plays event 6: it hands the pieces and opens the storeroom
		toInvestigate();
		press(DOWN);
		press(RIGHT);
		waitFor("the discovery spot", 5, () -> intField(EpisodeScene.getInstance(), "selectedIndex") == 4);
		press(SELECT);
		long end = System.currentTimeMillis() + 40000;
		while (!(intField(STORE, "state") == 1 && ctx().layer.fadeState == 0)) {
			assertTrue(System.currentTimeMillis() < end, "event 6 did not open the storeroom");
			press(SELECT);
		}
		// key 2 leaves the storeroom into the bag, where the storeroom is now an item
		press(2);
		waitBag();
		assertNotEquals(0, ctx().saveData.getPower());
		cursorTo(RIGHT, 1);
		press(SELECT);
		waitFor("the storeroom", 10, () -> !shown(BAG, "bagData") && intField(STORE, "state") == 1
				&& ctx().layer.fadeState == 0);
		press(2);
		waitBag();
	}
}
