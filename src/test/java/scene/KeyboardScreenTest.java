/*
 * Plays riddle 5 end to end and checks which pad its text input uses. The first test starts a new
 * game, plays event 5 up to its TextInputScene and gives a wrong answer that leads to the retry
 * menu. It then retries, types "10" on the digit pad and checks the solved flag and the score. The
 * second test builds screens with openStage and reads the pad level each keyword picks. The tests
 * run in @Order sequence.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.NameEntryScene;

/** Riddle 5 (005.dat), the keyboard screen: an ASCII keyword, typed on the digit pad. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeyboardScreenTest {
	@Test
	@Order(1)
	void aWrongNumberGoesToTheRetryMenuAndTheKeywordSolvesTheRiddle() throws Exception {
		newGameToHub();
		BaseScene r = playEvent(5);
		assertTrue(r instanceof TextInputScene);
		// The pad is read through reflection from the riddle's textField, and its level tells the
		// pads apart: 6 is the digit pad, 4 the katakana pad.
		NameEntryScene pad = (NameEntryScene) field(r, "textField");
		assertEquals(6, pad.level, "the digit pad");
		toMenu();
		answer();
		press(SELECT);
		// Key 5 submits what the pad holds; a single Select has not typed the keyword, so this
		// first answer is wrong.
		press(5);
		wrongToRetry();
		retry();
		answer();
		// Select is pressed after a step right and after a step back left; the wait below holds
		// key 5 back until inputText reads "10".
		press(RIGHT);
		press(SELECT);
		press(LEFT);
		press(SELECT);
		waitFor("10 typed", 5, () -> "10".equals(field(pad, "inputText")));
		press(5);
		rightToEvent(5);
		// Item flag 2 marks riddle 5 solved, and 20 gold is the score for a right answer on the
		// second attempt.
		assertEquals(2, ctx().saveData.getItemFlag(5));
		assertEquals(20, ctx().saveData.getGold());
	}

	@Test
	@Order(2)
	void aKanjiOrAOneCharacterFirstKeywordGetsAPad() throws Exception {
		// ten, as a kanji and as its reading: no pad types kanji, so the katakana one shows
		BaseScene r = openStage(5, "keyboard", 0, 0, 2, "十", "ジュウ", 3);
		toMenu();
		answer();
		NameEntryScene pad = (NameEntryScene) field(r, "textField");
		assertEquals(4, pad.level, "the katakana pad");
		waitFor("the pad", 5, pad::isVisible);
		// A keyword of one digit, "7", gets the digit pad.
		r = openStage(5, "keyboard", 0, 0, 1, "7", 1);
		assertEquals(6, ((NameEntryScene) field(r, "textField")).level, "the digit pad");
	}
}
