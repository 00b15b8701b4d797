/*
 * Opens the options from the title menu, then checks that volume and vibration changes are applied
 * and written to the scratchpad. It also checks that Back returns to the title and that Quit ends
 * the application only on yes. The second test continues on the screen the first left open, and
 * the third opens it again.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.Blinker;
import game.ScratchpadStorage;
import game.SoundManager;

/** The options screen opened from the title (entry 3) on a fresh scratchpad. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsTest {
	/**
	 * The options screen is driven by the TitleScene instance built from TitleScene2, and its
	 * state field is 1 while the screen takes keys.
	 */
	private static final Object OPTIONS = TitleScene.getInstance(TitleScene2.getInstance());

	private static void openOptions() throws Exception {
		toTitleMenu();
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(SELECT);
		waitFor("the options screen", 20, () -> intField(OPTIONS, "state") == 1);
	}

	/**
	 * Reads one setting byte: offset 2 holds the volume, 3 the vibration (0 on, 1 off) and 4 the
	 * last non-zero volume.
	 */
	private static byte settingByte(int offset) {
		return ScratchpadStorage.readRecord(offset, 1)[0];
	}

	@Test
	@Order(1)
	void volumeAndVibrationAreSavedAndApplied() throws Exception {
		openOptions();
		// Each Left lowers the volume by one, from 2 down to 0, and each level is saved at offset
		// 2 as soon as it applies.
		for (int level = 2; level >= 0; level--) {
			int wanted = level;
			press(LEFT);
			waitFor("volume " + level, 5, () -> SoundManager.getVolumeLevel() == wanted);
			assertEquals(level, settingByte(2));
		}
		// level 0 is not kept as the last volume that '#' restores
		assertEquals(1, settingByte(4));
		press(LEFT);
		// Left at level 0 wraps around to 3, which is then also kept at offset 4.
		waitFor("volume 3 after 0", 5, () -> SoundManager.getVolumeLevel() == 3);
		assertEquals(3, settingByte(4));

		press(DOWN);
		press(RIGHT);
		waitFor("vibration off", 5, () -> !Blinker.enabled);
		assertEquals(1, settingByte(3));
		press(LEFT);
		waitFor("vibration on", 5, () -> Blinker.enabled);
		assertEquals(0, settingByte(3));
	}

	@Test
	@Order(2)
	void backReturnsToTheTitle() throws Exception {
		// The cursor is still on the vibration row from the first test, so one Down reaches Back.
		press(DOWN);
		press(SELECT);
		waitFor("the title again", 20, () -> intField(TitleScene2.getInstance(), "sceneState") == 5);
	}

	@Test
	@Order(3)
	void quitAsksAndEndsTheApplicationOnYesOnly() throws Exception {
		openOptions();
		press(1);
		waitFor("the quit dialog", 5, () -> intField(OPTIONS, "state") == 2);
		press(SELECT); // "no" is preselected
		waitFor("the dialog closed", 10, () -> intField(OPTIONS, "state") == 1);

		// Left moves from the preselected "no" to "yes", and the run must end with exit status 0.
		assertEquals(0, exitStatusAfter(() -> {
			press(1);
			press(LEFT);
			press(SELECT);
		}));
	}
}
