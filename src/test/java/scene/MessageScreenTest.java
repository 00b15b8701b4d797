/*
 * Plays riddle 1 from a new game through playEvent. It takes the first choice, which is false, to
 * the retry menu, then retries and moves down twice to the true choice. Finally it checks the
 * solved flag, the score, the cell flag and the byte that stores the memo score.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

import game.ScratchpadStorage;
import nazo.ObjectItem;

/** Riddle 1 (001.dat), the message screen: a menu of choices labelled true or false. */
class MessageScreenTest {
	@Test
	void aFalseChoiceGoesToTheRetryMenuAndTheTrueOneSolvesTheRiddle() throws Exception {
		newGameToHub();
		BaseScene r = playEvent(1);
		assertTrue(r instanceof MessageScene);
		toMenu();
		answer();
		ObjectItem choices = (ObjectItem) field(r, "script");
		// Keys are only taken once the first choice's state is 1, so the test waits for that
		// before pressing.
		waitFor("the choice cursor", 10, () -> choices.getItem(0).state == 1);
		press(SELECT);
		wrongToRetry();
		assertEquals(1, BaseScene.attempt);
		retry();
		answer();
		waitFor("the choice cursor", 10, () -> choices.getItem(0).state == 1);
		press(DOWN);
		press(DOWN);
		press(SELECT);
		rightToEvent(1);
		assertEquals(2, ctx().saveData.getItemFlag(1));
		// The second attempt scores 20, as BaseScene.attempt counted one failed try.
		assertEquals(20, ctx().saveData.getGold(), "the second attempt's score");
		assertTrue(ctx().stateBuffer.hasCellFlag(1, 2));
		assertEquals(2, ScratchpadStorage.readRecord(5, 1)[0], "memo score 2: solved");
	}
}
