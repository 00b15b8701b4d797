/*
 * Plays riddle 2 on the switch screen from a new game. It checks which voices are loaded, that the
 * intro played, and that Select cycles a picture through three states. A wrong answer then leads
 * to the retry menu and a right one to the event.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RiddleSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

import com.nttdocomo.ui.MediaSound;

/** Riddle 2 (002.dat), the switch screen: Select turns a picture; variant 1, with an intro. */
class SwitchScreenTest {
	@Test
	void wrongPicturesGoToTheRetryMenuAndTheRightOnesSolveTheRiddle() throws Exception {
		newGameToHub();
		BaseScene r = playEvent(2);
		assertTrue(r instanceof Scene);
		MediaSound[] sounds = (MediaSound[]) field(r, "sounds");
		assertNull(sounds[11], "variant 0's voices are left unloaded");
		assertNotNull(sounds[20]);
		toMenu();
		answer();
		assertEquals(1, BaseScene.introShown, "the intro played before answering");
		int[] shown = (int[]) field(r, "selected");
		press(SELECT);
		waitFor("the second picture", 5, () -> shown[0] == 1);
		press(SELECT);
		press(SELECT);
		// Gives the game a few frames to act on the last Select before the live selected array is
		// read.
		frames(3);
		assertEquals(0, shown[0], "three pictures: the third Select turns back to the first");
		press(5);
		wrongToRetry();
		retry();
		answer();
		press(SELECT);
		press(RIGHT);
		press(SELECT);
		press(SELECT);
		frames(3);
		// The first picture was turned once (1), the second twice (2), and the third was left
		// alone (0).
		assertArrayEquals(new int[] {1, 2, 0}, (int[]) field(r, "selected"));
		press(5);
		rightToEvent(2);
		assertEquals(2, ctx().saveData.getItemFlag(2));
		assertEquals(30, ctx().saveData.getGold(), "the second attempt's score");
	}
}
