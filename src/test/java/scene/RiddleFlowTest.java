/*
 * Reaches riddle 1 from its spot in room 1 to check the hint unlock dialog and giving up. It then
 * checks that the riddle stays unsolved, that the unlock is charged to the save and that it is
 * kept for the next visit. A second test feeds ScriptLoader raw riddle tables and expects no
 * screen from them. In the riddle states used here, 1 is the main menu, 11 the hint menu, 12 the
 * unlock dialog and 10 giving up.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import nazo.ObjectItem;
import nazo.ScriptLoader;

/** The flow every riddle shares, reached as the player goes: riddle 1 from its spot in room 1. */
class RiddleFlowTest {
	@Test
	void aHintIsUnlockedAndGivingUpLeavesTheRiddleUnsolvedForTheNextVisit() throws Exception {
		newGameToHub();
		BaseScene r = playSpotToRiddle(1);
		// A new game starts with 10 unlocks, held in the save's level.
		assertEquals(10, intField(r, "remaining"), "a new game's unlocks");
		toMenu();
		press(1);
		waitFor("the hint menu", 10, () -> state() == 11 && fade() == 0);
		pressUntil(SELECT, "the unlock dialog", () -> state() == 12);
		// Right moves the dialog cursor to "no", and "no" leaves the count at 10.
		press(RIGHT);
		pressUntil(SELECT, "no", () -> state() == 11);
		assertEquals(10, intField(r, "remaining"), "no unlocks nothing");
		pressUntil(SELECT, "the unlock dialog", () -> state() == 12);
		pressUntil(SELECT, "yes", () -> state() == 11);
		assertEquals(1, BaseScene.hintsUsed);
		assertEquals(9, intField(r, "remaining"));
		ObjectItem hints = (ObjectItem) field(r, "hintMenu");
		assertEquals("hint", hints.getItem(hints.selected).label, "the cursor on the unlocked hint");
		assertSame(hints.getItem(hints.selected), front(hints.panel), "its text in front of the lock box");
		waitFor("the hint cursor", 10, () -> hints.getItem(hints.selected).state == 1);
		press(RIGHT);
		press(RIGHT);
		frames(3);
		assertEquals("ret", hints.getItem(hints.selected).label);
		pressUntil(SELECT, "closing", () -> fade() != 0);
		waitFor("the main menu", 10, () -> state() == 1 && fade() == 0);
		// Key 4 on the main menu starts giving up.
		press(4);
		pressUntil(SELECT, "giving up", () -> state() == 10);
		waitFor("the riddle to end", 15, () -> riddle() == null);
		playEventToHub("event 1 after giving up");
		assertEquals(1, ctx().saveData.getItemFlag(1), "played, not solved");
		assertFalse(ctx().stateBuffer.hasCellFlag(1, 2));
		assertFalse(ctx().stateBuffer.hasBit(201), "the event took its given-up branch");
		// The save keeps the 9 unlocks left after one was spent, and no gold is given when the
		// player gives up.
		assertEquals(9, ctx().saveData.getLevel());
		assertEquals(0, ctx().saveData.getGold());
		BaseScene again = playSpotToRiddle(1);
		assertEquals(1, BaseScene.hintsUsed, "the unlocked hint kept");
		assertEquals(9, intField(again, "remaining"));
	}

	/** A riddle table with no screen entry (no obj chunk, or a plain entry first) gives no screen. */
	@Test
	void aTableWithoutAScreenEntryLoadsNoScreen() {
		// ary int {1, 0}, then obj with one plain entry: image 0
		byte[] table = {'a', 'r', 'y', 13, 0, 0, 0, 3, 0, 'i', 'n', 't', 1, 0, 0, 0, 0, 0, 0, 0,
				'o', 'b', 'j', 15, 0, 0, 0, 5, 0, 'i', 'm', 'a', 'g', 'e', 4, 0, 0, 0, 0, 0, 0, 0};
		// A chunk is a 3-letter tag, a little-endian length and its body: "ary" has length 13, so
		// 7 + 13 = 20 bytes. This copy holds no obj chunk, while the full 42-byte table adds "obj"
		// (7 + 15 = 22 bytes) whose first entry is plain.
		assertNull(ScriptLoader.load(null, null, Arrays.copyOf(table, 20), 0));
		assertNull(ScriptLoader.load(null, null, table, 0));
	}
}
