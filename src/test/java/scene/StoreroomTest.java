package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RoomSteps.*;
import static scene.StoreroomSteps.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import data.SaveData;

/**
 * The storeroom as a player meets it, one game from the title: event 6 hands the pieces and opens
 * the puzzle, leaving keeps the board, the bag opens it again, reset gives the pieces back, and
 * the shipped stage is solved with the keys (planks on the hole, a mirror on the planks, the
 * hammer on the block) into the event that follows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoreroomTest {
	@Test
	@Order(1)
	void eventSixHandsThePiecesAndOpensTheStoreroomWithItsTutorial() throws Exception {
		toTitleMenu();
		press(SELECT);
		playEvent("the room hub", RoomSteps::inHub);
		EpisodeScene look = EpisodeScene.getInstance();
		press(SELECT);
		waitFor("investigate", 10, () -> intField(look, "state") == 1);
		for (int key : new int[] { DOWN, RIGHT, RIGHT, DOWN }) {
			if (ctx().stateBuffer.getItemId(intField(look, "selectedIndex")) == 6) {
				break;
			}
			press(key);
		}
		assertEquals(6, ctx().stateBuffer.getItemId(intField(look, "selectedIndex")), "the storeroom spot");
		press(SELECT);
		playEvent("the storeroom tutorial", () -> state() == TUTORIAL);

		SaveData save = ctx().saveData;
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, savedPieces());
		assertEquals(1, save.getPower(), "a new piece");
		assertEquals(0, save.getTurns(), "the tutorial is shown once");
		pressUntil("the second page", SELECT, 3, () -> intField(STORE, "pressCount") == 1);
		pressUntil("the board", SELECT, 3, () -> intField(STORE, "pressCount") == 2);
		idle();
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, bar());
		assertEquals(7, cell(5, 1), "the stage's hole");
		assertArrayEquals(new int[] { 7, 1 }, beamHead(), "light through the hole to the floor");
	}

	@Test
	@Order(2)
	void leavingKeepsTheBoardTheBagReopensItAndResetGivesThePiecesBack() throws Exception {
		take(5);
		cursorTo(0, 2);
		key(SELECT);
		assertEquals(8, cell(5, 1), "planks on the hole");
		key(2);
		waitFor("the bag", 10, () -> state() == EXIT && field(STORE, "itemList") == null);
		SaveData save = ctx().saveData;
		assertEquals(2, save.getPower(), "visited, not cleared");
		assertEquals(8, save.getMapCell(5, 1));
		assertEquals(5 * 11 + 1, save.getPending(0));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 6 }, savedPieces());

		BagMenu bag = BagMenu.getInstance();
		waitFor("the bag", 10, () -> intField(bag, "state") == 2);
		pressUntil("the storeroom slot", RIGHT, 5, () -> intField(bag, "cursor") == 1);
		press(SELECT);
		waitFor("the storeroom", 10, () -> state() != EXIT);
		idle();
		assertEquals(8, cell(5, 1), "the saved board, no tutorial");

		key(1);
		assertEquals(RESET, state());
		press(SELECT);
		idle();
		assertEquals(8, cell(5, 1), "No leaves the board as it is");
		key(1);
		pressUntil("yes", LEFT, 3, () -> intField(STORE, "selectedOption") == 0);
		press(SELECT);
		waitFor("the reset", 5, () -> intField(STORE, "selectedOption") == 1);
		idle();
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, savedPieces());
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, bar());
		assertEquals(0, save.getPending(0), "no planks left");
		assertEquals(7, cell(5, 1), "the stage's hole again");
	}

	@Test
	@Order(3)
	void theShippedStageIsSolvedAndEventSixFollows() throws Exception {
		take(5);
		cursorTo(0, 2);
		key(SELECT);
		take(4);
		cursorTo(0, 2);
		key(SELECT);
		assertEquals(6, cell(5, 1), "the mirror on the planks");
		assertArrayEquals(new int[] { 5, 5 }, beamHead(), "turned right, stopped by the block");
		// A piece taken and put back with key 2 must not come back a second time at the clear.
		take(1);
		key(2);
		idle();
		take(6);
		assertEquals(HAMMER, state());
		pressUntil("the block's edge", DOWN, 3, () -> intField(STORE, "cursorRow") == 5);
		assertEquals(6, intField(STORE, "cursorCol"));
		press(SELECT);
		waitFor("the lamp", 10, StoreroomSteps::lampLit);
		waitFor("the event", 10, () -> state() == EXIT && field(STORE, "itemList") == null);

		SaveData save = ctx().saveData;
		assertTrue(ctx().stateBuffer.hasBit(256));
		assertEquals(3, save.getPower(), "cleared");
		assertEquals(3, save.getProgress(), "the bag's cleared icons");
		assertArrayEquals(new int[] { 1, 2, 3 }, savedPieces(), "the pieces left, once each");
		playEvent("the room hub", RoomSteps::inHub);
		assertTrue(ctx().stateBuffer.hasCellFlag(6, 2), "event 6 marked done");
	}

	/** From the hub: a saved board, not yet solved, opened past the hint panel the last clear left. */
	private static void open(String[] rows, int... pieces) throws Exception {
		waitFor("the hub", 10, RoomSteps::inHub);
		saveBoard(rows, pieces);
		ctx().saveData.setPower(2);
		ctx().setScene(STORE);
		waitFor("the hint panel", 10, () -> state() == HINT);
		pressUntil("the board", SELECT, 5, () -> state() == PLAY);
		idle();
	}

	/** The lamp lit, the storeroom left for its event; returns the pieces it saved. */
	private static int[] clearedPieces() throws Exception {
		waitFor("the lamp", 10, StoreroomSteps::lampLit);
		waitFor("the event", 10, () -> state() == EXIT && field(STORE, "itemList") == null);
		int[] saved = savedPieces();
		playEvent("the room hub", RoomSteps::inHub);
		return saved;
	}

	@Test
	@Order(4)
	void aMirrorInHandAsTheLampLightsIsKeptAfterAPieceWasPutBack() throws Exception {
		// the light runs down column 1 onto the back of a mirror, the lamp below it
		open(new String[] { "4........", ".........", ".........", ".........", ".........", ".........", "2........" }, 1);
		take(1);
		key(2);
		idle();
		cursorTo(0, 0);
		key(SELECT);
		assertArrayEquals(new int[] { 1, 2 }, clearedPieces(), "the piece put back and the mirror in hand");
	}

	@Test
	@Order(5)
	void selectOnAHoleLeavesNothingInHandForTheClear() throws Exception {
		// the light runs down column 1 through a hole onto a block, the lamp below it
		open(new String[] { ".........", ".........", "7........", "9........", ".........", ".........", "2........" }, 6);
		cursorTo(0, 1);
		key(SELECT);
		assertEquals(7, cell(3, 1), "a hole is not lifted");
		take(6);
		assertEquals(HAMMER, state());
		press(LEFT);
		press(LEFT);
		press(SELECT);
		assertArrayEquals(new int[0], clearedPieces(), "the hammer used, no planks");
	}
}
