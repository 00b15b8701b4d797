/*
 * Plays riddle 4 from a new game. The first attempt places lines with the arrow keys, checks which
 * moves were refused and that stepping a line twice removes it, then submits a wrong answer and
 * retries. The second attempt places the answer lines, and the riddle hands back to its event.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

/** Riddle 4 (004.dat), the line screen: cells 0-2 on row 0, 3-4 on row 1; 1-4 crossed, 0-3 locked. */
class ClueBoardTest {
	@Test
	void otherLinesAreWrongAndExactlyTheAnswerLinesSolveTheRiddle() throws Exception {
		newGameToHub();
		BaseScene r = playEvent(4);
		assertTrue(r instanceof ClueBoardScene);
		toMenu();
		answer();
		press(SELECT);
		press(RIGHT);
		press(DOWN);
		press(LEFT);
		press(UP);
		// Lets a few frames pass so the scene has recorded the moves before placedPairs is read.
		frames(3);
		assertArrayEquals(new String[] {"3,4", "0,1"}, (String[]) field(r, "placedPairs"),
				"1-4 is crossed: no line; 0-3 is locked: no step");
		assertEquals(3, intField(r, "selectedIndex"));
		press(RIGHT);
		frames(3);
		assertArrayEquals(new String[] {"0,1"}, (String[]) field(r, "placedPairs"), "a line stepped twice is gone");
		press(LEFT);
		press(5);
		wrongToRetry();
		retry();
		answer();
		assertEquals(0, ((String[]) field(r, "placedPairs")).length, "a new attempt starts with no lines");
		press(SELECT);
		press(RIGHT);
		press(RIGHT);
		press(5);
		rightToEvent(4);
		// Solving leaves item flag 4 at 2 and the gold at 20.
		assertEquals(2, ctx().saveData.getItemFlag(4));
		assertEquals(20, ctx().saveData.getGold());
	}
}
