/*
 * Sets the save's level to 0 and plays riddle 1 from a new game. The test checks that the first
 * hint entry is a medal and that Select on it opens no unlock dialog and spends nothing. It then
 * answers with the true choice and checks, through front, that the result menu is drawn over the
 * page and that its cursor item is drawn last.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

import nazo.ObjectItem;

/**
 * Hint unlocks come from the save (SaveData level): with none left no hint can be unlocked, and
 * the riddle is still solved into its result menu.
 */
class RiddleHintTest {
	@Test
	void withNoUnlocksLeftTheNextHintIsAMedalAndTheRightAnswerShowsTheResultMenuOverItsPage() throws Exception {
		newGameToHub();
		// With level 0 the riddle starts with no unlocks left.
		ctx().saveData.setLevel(0);
		BaseScene r = playEvent(1);
		toMenu();
		press(1);
		waitFor("the hint menu", 10, () -> state() == 11 && fade() == 0);
		ObjectItem hints = (ObjectItem) field(r, "hintMenu");
		assertEquals("medal", hints.getItem(0).label);
		waitFor("the hint cursor", 10, () -> hints.getItem(0).state == 1);
		press(SELECT);
		frames(3);
		// Three frames after Select the state is still 11, so the hint menu stayed and no dialog
		// opened.
		assertEquals(11, state(), "no unlock dialog");
		assertEquals(0, BaseScene.hintsUsed);
		assertEquals(0, intField(r, "remaining"));

		pressUntil(RIGHT, "close", () -> hints.getItem(hints.selected).label.equals("ret"));
		pressUntil(SELECT, "closing", () -> fade() != 0);
		waitFor("the main menu", 10, () -> state() == 1 && fade() == 0);
		answer();
		ObjectItem choices = (ObjectItem) field(r, "script");
		waitFor("the choice cursor", 10, () -> choices.getItem(0).state == 1);
		// The true choice is entry 2, two steps below the first.
		pressUntil(DOWN, "the true choice", () -> choices.selected == 2);
		press(SELECT);
		// State 6 is the result menu, reached once the result pages have been paged through.
		pagesUntil("the result menu", () -> state() == 6 && fade() == 0);
		ObjectItem menu = (ObjectItem) field(r, "resultMenu");
		assertSame(menu.panel, front(ctx().layer), "the result menu over the page");
		assertSame(menu.getItem(0), front(menu.panel));
		press(RIGHT);
		frames(3);
		// Right moves the cursor to the exit item, which is then drawn in front of the other
		// items.
		assertSame(menu.getItem(1), front(menu.panel), "the cursor on exit, in front");
		press(SELECT);
		waitFor("the riddle to end", 15, () -> riddle() == null);
	}
}
