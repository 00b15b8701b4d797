package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.Node;
import game.ScratchpadStorage;

/** The bag (BagMenu): items 0 memo list, 1 storeroom, 2 options, 3 save; 4 close; the return button. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BagTest {
	static final BagMenu BAG = BagMenu.getInstance();

	static void waitBag() throws Exception {
		waitFor("the bag to take keys", 10, () -> shown(BAG, "bagData") && intField(BAG, "state") == 2);
	}

	static void cursorTo(int key, int item) throws Exception {
		press(key);
		assertEquals(item, intField(BAG, "cursor"));
	}

	/** Select on the item, then waits until the scene it opens is on screen and back in the bag. */
	static void openAndLeave(Object scene, String node, String state, int leaveKey) throws Exception {
		press(SELECT);
		waitFor(scene.getClass().getSimpleName(), 10, () -> shown(scene, node) && intField(scene, state) == 1);
		press(leaveKey);
		waitBag();
	}

	@Test
	@Order(1)
	void eachItemOpensItsSceneAndComesBackAndCloseLeaves() throws Exception {
		newGameToHub();
		hubKey(3, BAG, "bagData");
		waitBag();
		// event 0 added memo 1: the memo list is new
		assertTrue(ctx().stateBuffer.hasBit(100));
		assertNotNull(field(((Object[]) field(BAG, "newIcons"))[0], "parent"));
		openAndLeave(MemoIndexScene.forMode(1), "resources", "state", SELECT);
		assertFalse(ctx().stateBuffer.hasBit(100));
		assertEquals(0, intField(BAG, "cursor"));
		// no storeroom pieces yet: right steps over the storeroom
		assertEquals(0, ctx().saveData.getPower());
		cursorTo(RIGHT, 2);
		openAndLeave(TitleScene.getInstance(BAG), "resourceLoader", "state", 2);
		assertEquals(2, intField(BAG, "cursor"));
		cursorTo(LEFT, 0);
		cursorTo(RIGHT, 2);
		cursorTo(RIGHT, 3);
		// the save screen starts on "no", which comes back without writing the slot
		openAndLeave(TitleScene3.forMode(0), "loader", "state", SELECT);
		assertEquals(0, ScratchpadStorage.readRecord(10, 16)[0]);
		cursorTo(DOWN, 4);
		press(SELECT);
		waitFor("the hub", 10, RoomSteps::inHub);
		assertFalse(shown(BAG, "bagData"));
	}

	@Test
	@Order(2)
	void theReturnButtonAsksFirstAndYesGoesToTheTitle() throws Exception {
		hubKey(3, BAG, "bagData");
		waitBag();
		press(UP);
		assertEquals(1, intField(BAG, "returnSelected"));
		press(SELECT);
		waitFor("the dialog", 5, () -> intField(BAG, "state") == 4);
		// the dialog starts on "no": it closes and the bag takes keys again
		press(SELECT);
		waitBag();
		assertFalse(((Node) ((Object[]) field(BAG, "dialogs"))[0]).isVisible());
		press(SELECT);
		waitFor("the dialog", 5, () -> intField(BAG, "state") == 4);
		press(LEFT);
		press(SELECT);
		waitFor("the title", 15, () -> shown(TitleScene2.getInstance(), "resourceLoader"));
		assertFalse(shown(BAG, "bagData"));
	}
}
