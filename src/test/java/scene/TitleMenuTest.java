/*
 * Drives the title menu, with no save, through its entries in a fixed order: cursor limits,
 * Continue's notice, the memo list's stored scores, the logo fading with the screen, the site
 * entry's browser launch, and New game handing over to event 0. Each test leaves the cursor on the
 * top entry, because choose counts Down presses from there.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.FadeLayer;
import game.GameContext;
import game.Node;
import game.ScratchpadStorage;

/** The title menu on a fresh scratchpad (no save). Each test starts and ends on the menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleMenuTest {
	private static final Object TITLE = TitleScene2.getInstance();

	/**
	 * Waits for the menu to take keys, then presses Down entry times; this reaches that entry only
	 * when the cursor starts at 0.
	 */
	private static void choose(int entry) throws Exception {
		waitFor("the title menu", 30, () -> intField(TITLE, "sceneState") == 1);
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	@Test
	@Order(1)
	void cursorStopsAtBothEnds() throws Exception {
		toTitleMenu();
		press(UP);
		assertEquals(0, intField(TITLE, "menuIndex"));
		for (int i = 0; i < 6; i++) {
			press(DOWN);
		}
		// Six Downs from 0 stop at 4, so the menu has five entries, 0 to 4.
		assertEquals(4, intField(TITLE, "menuIndex"));
		for (int i = 0; i < 4; i++) {
			press(UP);
		}
		assertEquals(0, intField(TITLE, "menuIndex"));
	}

	@Test
	@Order(2)
	void continueWithoutSaveShowsTheNoticeAndStays() throws Exception {
		choose(1);
		waitFor("the no-save notice", 10, () -> intField(TITLE, "sceneState") == 3);
		Node overlay = (Node) ((Object[]) field(TITLE, "sprites"))[15];
		waitFor("the notice drawn", 10, overlay::isVisible);
		press(SELECT);
		waitFor("the menu again", 10, () -> intField(TITLE, "sceneState") == 1);
		assertFalse(overlay.isVisible());
		// Continue left the cursor on entry 1; Up brings it back to 0 for the next test.
		press(UP);
	}

	@Test
	@Order(3)
	void memoListShowsTheStoredScoresAndReturns() throws Exception {
		// memo 2 heard of (score 1), memo 4 solved (score 2), as the riddles store them
		ScratchpadStorage.writeRecord(5, new byte[] {0, 1, 0, 2, 0});
		choose(2);
		Object memo = MemoIndexScene.forMode(0);
		waitFor("the memo list", 20, () -> intField(memo, "state") == 1);
		assertArrayEquals(new int[] {0, 1, 0, 2, 0}, (int[]) field(memo, "scores"));
		Object[] texts = (Object[]) field(memo, "sprites");
		// Text sprite 4 + i shows memo i + 1: a score of 0 shows ???, while scores 1 and 2 show
		// the memo's own line.
		assertTrue(field(texts[4], "segments").toString().contains("???"));
		assertTrue(field(texts[5], "segments").toString().contains("The clock that runs late."));
		assertTrue(field(texts[7], "segments").toString().contains("The book: solved."));
		press(SELECT);
		toTitleMenu();
	}

	@Test
	@Order(4)
	void theLogoFadesInStepForStepWithTheScreen() throws Exception {
		// Back from the memo list the intro plays again; Select cuts it short. The screen fades
		// out, then it and the logo (a child of the background) fade in together, a step a frame.
		choose(2);
		Object memo = MemoIndexScene.forMode(0);
		waitFor("the memo list", 20, () -> intField(memo, "state") == 1);
		press(SELECT);
		waitFor("the title intro", 30, () -> intField(TITLE, "sceneState") == 5);
		FadeLayer screen = GameContext.getInstance().layer;
		long end = System.currentTimeMillis() + 20000;
		// Select is pressed again and again until the intro reaches phase 7, within 20 seconds.
		while (intField(TITLE, "phase") != 7) {
			assertTrue(System.currentTimeMillis() < end, "the intro did not take Select");
			press(SELECT);
		}
		Node logo = (Node) ((Object[]) field(TITLE, "sprites"))[17];
		waitFor("the screen half faded in", 10, () -> screen.fadeState == 3 && screen.fadeElapsed >= 4);
		int logoStep = logo.fadeElapsed;
		// The logo's fade step may be at most one step ahead of the screen's.
		assertTrue(logoStep <= screen.fadeElapsed + 1, "logo at step " + logoStep + ", screen at " + screen.fadeElapsed);
		waitFor("the title menu", 30, () -> intField(TITLE, "sceneState") == 1);
	}

	@Test
	@Order(5)
	void siteLaunchesTheBrowserAndStaysOnTheTitle() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so that the launch line can be read; the finally
		// block restores it even if the wait times out.
		System.setOut(new PrintStream(printed, true));
		try {
			choose(4);
			waitFor("the browser launch", 20, () -> printed.toString().contains("launch(1): "));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("/_from_app?game_id=2041"));
		waitFor("the menu again", 20, () -> intField(TITLE, "sceneState") == 1);
		// Four Ups take the cursor from the site entry, 4, back to 0.
		for (int i = 0; i < 4; i++) {
			press(UP);
		}
	}

	@Test
	@Order(6)
	void newGameHandsOverToTheFirstEvent() throws Exception {
		choose(0);
		// A non-null objectIds shows that the event player has loaded its event.
		waitFor("the event player", 20, () -> field(EventPlayer.getInstance(), "objectIds") != null);
		GameContext ctx = GameContext.getInstance();
		assertEquals(0, ctx.stateBuffer.getMark());
		assertEquals("\u304d\u307f", ctx.saveData.getName());
	}
}
