/*
 * Boots with a context class loader that returns null for tbl/0.dat and passes every other name to
 * the test class's loader. It then expects the read-error notice, and an exit status of 0 once
 * Select is pressed after the fade-in.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

import game.GameContext;

/** Boots with the table header tbl/0.dat missing from the application's files. */
class BootMissingTableTest {
	@Test
	void aMissingTableHeaderShowsTheReadErrorAndSelectEndsTheGame() throws Exception {
		assertEquals(0, exitStatusAfter(() -> {
			startAfter(() -> Thread.currentThread().setContextClassLoader(new ClassLoader(BootMissingTableTest.class.getClassLoader()) {
				@Override
				public InputStream getResourceAsStream(String name) {
					return name.equals("tbl/0.dat") ? null : super.getResourceAsStream(name);
				}
			}));
			// The context may still be null while the game starts, so it is checked before its
			// notice is read.
			waitFor("the read error", 15, () -> GameContext.getInstance() != null
					&& field(GameContext.getInstance(), "noticeMessage") != null);
			Object dialog = field(GameContext.getInstance(), "noticeMessage");
			assertTrue(field(field(dialog, "text"), "segments").toString().contains("microSD読み込み中にエラーが発生"),
					"dialog 4, the read error");
			waitFor("the fade-in", 10, () -> GameContext.getInstance().layer.fadeState == 0);
			press(SELECT);
		}));
	}
}
