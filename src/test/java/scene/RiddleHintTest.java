package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

import nazo.ObjectItem;

/** Hint unlocks come from the save (SaveData level): with none left no hint can be unlocked. */
class RiddleHintTest {
	@Test
	void withNoUnlocksLeftTheNextHintIsAMedalThatOpensNothing() throws Exception {
		newGameToHub();
		ctx().gameLogic.setLevel(0);
		BaseScene r = playEvent(1);
		toMenu();
		press(1);
		waitFor("the hint menu", 10, () -> state() == 11 && fade() == 0);
		ObjectItem hints = (ObjectItem) field(r, "hintMenu");
		assertEquals("medal", hints.getItem(0).label);
		waitFor("the hint cursor", 10, () -> hints.getItem(0).state == 1);
		press(SELECT);
		frames(3);
		assertEquals(11, state(), "no unlock dialog");
		assertEquals(0, BaseScene.hintsUsed);
		assertEquals(0, intField(r, "remaining"));
	}
}
