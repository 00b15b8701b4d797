/*
 * Plays riddle 3 on the select screen. Select lifts the piece in the slot under the cursor, and
 * key 5 checks the slots. The first test runs from a new game through a wrong answer and the retry
 * menu to a right answer and the riddle's event. The second opens the stage directly with an
 * answer string that holds a dash.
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

/** Riddle 3 (003.dat), the select screen: pieces picked up, swapped and dropped in slots. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelectScreenTest {
	@Test
	@Order(1)
	void theStartingOrderIsWrongAndAnAnswersOrderSolvesTheRiddle() throws Exception {
		newGameToHub();
		BaseScene r = playEvent(3);
		assertTrue(r instanceof PuzzleScene2);
		toMenu();
		answer();
		press(SELECT);
		waitFor("piece 1 picked up from slot 0", 5, () -> intField(r, "heldPiece") == 0);
		press(RIGHT);
		waitFor("the cursor on slot 1", 5, () -> intField(r, "cursorIndex") == 1);
		// Key 5 is the answer key; resetDelay returning to 0 marks that the press was handled.
		press(5);
		waitFor("the answer key", 10, () -> intField(r, "resetDelay") == 0);
		assertEquals(2, state(), "a piece held over a full slot: the answer is not checked");
		press(LEFT);
		press(SELECT);
		press(5);
		wrongToRetry();
		retry();
		answer();
		press(SELECT);
		press(RIGHT);
		press(RIGHT);
		press(5);
		waitFor("the result", 10, () -> state() == 4);
		// Slot 0 gave up its piece and the cursor moved two slots right to the empty slot 2, so
		// the answer key dropped piece 1 (index 0) there: {-1, 1, 0}.
		assertArrayEquals(new int[] {-1, 1, 0}, (int[]) field(r, "placed"), "x,2,1: the held piece dropped");
		rightToEvent(3);
		assertEquals(2, ctx().saveData.getItemFlag(3));
		assertEquals(20, ctx().saveData.getGold());
	}

	@Test
	@Order(2)
	void aDashInAnAnswerTakesTheSlotThatGoesToItsPlace() throws Exception {
		// pieces 1 and 2 start in slots 0 and 1; the slots read in the order 2, 0, 1, so slot 2,
		// empty, goes to the dash
		BaseScene r = openStage(3, "select", 0, 0, 2, 3, 1, 1, 0, 1, 2, 1, 2,
				40, 70, 0, 55, 56, 0, 0, 2, 100, 70, 0, 115, 56, 0, 1, 0, 160, 70, 0, 175, 56, 0, 2, 1, "2,-,1");
		toMenu();
		answer();
		press(5);
		waitFor("the result", 10, () -> state() == 4);
		assertEquals(0, intField(r, "resultIndex"), "2,-,1 as the pieces start: right");
	}
}
