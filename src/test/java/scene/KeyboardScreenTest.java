package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

import game.NameEntryScene;

/** Riddle 5 (005.dat), the keyboard screen: an ASCII keyword, typed on the digit pad. */
class KeyboardScreenTest {
	@Test
	void aWrongNumberGoesToTheRetryMenuAndTheKeywordSolvesTheRiddle() throws Exception {
		newGameToHub();
		BaseScene r = playEvent(5);
		assertTrue(r instanceof TextInputScene);
		NameEntryScene pad = (NameEntryScene) field(r, "textField");
		assertEquals(6, pad.level, "the digit pad");
		toMenu();
		answer();
		press(SELECT);
		press(5);
		wrongToRetry();
		retry();
		answer();
		press(RIGHT);
		press(SELECT);
		press(LEFT);
		press(SELECT);
		waitFor("10 typed", 5, () -> "10".equals(field(pad, "inputText")));
		press(5);
		rightToEvent(5);
		assertEquals(2, ctx().gameLogic.getItemFlag(5));
		assertEquals(20, ctx().gameLogic.getGold());
	}
}
