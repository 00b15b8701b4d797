package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

/** Riddle 3 (003.dat), the select screen: pieces picked up, swapped and dropped in slots. */
class SelectScreenTest {
	@Test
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
		assertArrayEquals(new int[] {-1, 1, 0}, (int[]) field(r, "placed"), "x,2,1: the held piece dropped");
		rightToEvent(3);
		assertEquals(2, ctx().gameLogic.getItemFlag(3));
		assertEquals(20, ctx().gameLogic.getGold());
	}
}
