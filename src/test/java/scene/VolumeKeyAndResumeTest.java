/*
 * Drives one running game through three tests that must run in this order, each starting from the
 * screen, volume and saved records the previous one left. The first boots on a preset save record
 * and checks the settings applied. The second toggles mute with '#' (key 11) and checks the save
 * and the on-screen icon. The third resumes the app after the title music reports its end and
 * checks that a Down pressed before the resume is dropped.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import game.Blinker;
import game.GameContext;
import game.Node;
import game.ScratchpadStorage;
import game.SoundManager;

/** Boots on saved settings: volume 1, vibration off, last volume 2. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VolumeKeyAndResumeTest {
	@Test
	@Order(1)
	void savedSettingsAreAppliedAtBoot() throws Exception {
		startAfter(() -> ScratchpadStorage.writeRecord(1, new byte[] {1, 1, 1, 2}));
		toTitleMenu();
		assertEquals(1, SoundManager.getVolumeLevel());
		assertFalse(Blinker.enabled);
		assertArrayEquals(new byte[] {1, 1, 2}, ScratchpadStorage.readRecord(2, 3));
	}

	@Test
	@Order(2)
	void poundMutesAndRestoresTheLastVolumeWithTheIcon() throws Exception {
		Node icon = (Node) field(GameContext.getInstance(), "volumeIcon");
		// The first press drops the level to 0, and the first byte of record 2 follows it.
		press(11);
		waitFor("mute", 5, () -> SoundManager.getVolumeLevel() == 0);
		assertEquals(0, ScratchpadStorage.readRecord(2, 1)[0]);
		assertTrue(icon.isVisible());
		waitFor("the icon to hide", 10, () -> !icon.isVisible());
		press(11);
		// The second press restores the level from before muting, 2 as left by the first test, not
		// a fixed default.
		waitFor("unmute", 5, () -> SoundManager.getVolumeLevel() == 2);
		assertEquals(2, ScratchpadStorage.readRecord(2, 1)[0]);
		assertTrue(icon.isVisible());
	}

	@Test
	@Order(3)
	void resumeRestartsTheLoopingTitleMusicAndDropsPendingKeys() throws Exception {
		// the stand-in ends every sound after 500 ms (state 3); the title music loops on channel 0
		waitFor("the title music to end", 10, () -> SoundManager.getChannelState(0) == 3);
		Display.keyPressed(DOWN);
		Display.keyReleased(DOWN);
		IApplication.getCurrentApp().resume();
		waitFor("the title music again", 10, () -> SoundManager.getChannelState(0) == 1);
		// Channel 1 reports 2, the stopped state, so only channel 0 is playing again.
		assertEquals(2, SoundManager.getChannelState(1));
		Thread.sleep(300); // a few frames: the dropped Down must not move the cursor
		// Cursor index 0 means the Down pressed before the resume never reached the menu.
		assertEquals(0, intField(TitleScene2.getInstance(), "menuIndex"));
	}
}
