package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import game.GameContext;
import game.ScratchpadStorage;
import game.SoundManager;

class BootTest {
	@Test
	void firstRunWritesTheSettingsAndReachesTheTitleMenu() throws Exception {
		toTitleMenu();
		// byte 1 first-run flag, 2 volume 3, 3 vibration on (0), 4 last volume 3
		assertArrayEquals(new byte[] {1, 3, 0, 3}, ScratchpadStorage.readRecord(1, 4));
		assertEquals(3, SoundManager.getVolumeLevel());
		// the tables loaded and loadCommonResources built the speaker icon from ResourceNames
		assertNotNull(GameContext.resources.getImage("i_cur.gif"));
		assertNotNull(field(GameContext.getInstance(), "volumeIcon"));
		// no save in slot 0: the cursor starts on New game
		assertEquals(0, intField(TitleScene2.getInstance(), "menuIndex"));
	}
}
