package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import game.GameContext;
import game.ScratchpadStorage;

class BootTest {
	@Test
	void firstRunWritesTheSettingsAndReachesTheTitleMenu() throws Exception {
		toTitleMenu();
		assertNotEquals(0, GameContext.getSaveFlag());
		assertNotNull(GameContext.resources.getImage("i_cur.gif"));
	}
}
