/*
 * Runs four ordered tests in one game, each starting where the previous one left off. The first
 * starts a new game and opens the clock window. The desk event at spot 7 shows its text, then the
 * clock window with infoKind 6, then the save prompt with infoKind 7. Spot 6 shows six piece
 * windows with infoKind 12 before the storeroom scene.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.EventSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import data.SaveData;
import game.Node;
import game.ResourceLoader2;

/**
 * The in-event windows of room 1: the desk's clock (kind 6) and save prompt (kind 7), and the
 * storeroom pieces (12).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventInfoWindowTest {
	/**
	 * Loads slot 0 into a fresh SaveData, so checks see what storage holds rather than the copy in
	 * the context.
	 */
	private static SaveData slot() {
		SaveData s = new SaveData();
		s.load(0);
		return s;
	}

	private static void toClockWindow() throws Exception {
		playSpot(7);
		waitText("A writing desk.");
		press(SELECT);
		// State 22 together with the expected infoKind marks the event window that is waiting for
		// keys.
		waitFor("the clock window", 10, () -> evState() == 22 && intField(EV, "infoKind") == 6);
	}

	/** Select closes the clock window; the save prompt follows. */
	private static void toSavePromptFromClock() throws Exception {
		press(SELECT);
		// Also waits for the layer fade to finish before returning.
		waitFor("the save prompt", 10, () -> evState() == 22 && intField(EV, "infoKind") == 7
				&& ctx().layer.fadeState == 0);
	}

	private static void toSavePrompt() throws Exception {
		toClockWindow();
		toSavePromptFromClock();
	}

	@Test
	@Order(1)
	void theClockWindowShowsTheClockImage() throws Exception {
		newGameToHub();
		toClockWindow();
		Node image = (Node) field(EV, "windowImage");
		// The node must draw the very image object held by the popup archive.
		assertSame(((ResourceLoader2) field(EV, "popupArchive")).getImage("i_clock.gif"), field(image, "image"));
		assertTrue(image.isVisible());
	}

	@Test
	@Order(2)
	void noClosesThePromptWithoutSavingAndTheEventGoesOnToTheBag() throws Exception {
		toSavePromptFromClock();
		// The prompt starts on "no", so this Select declines.
		press(SELECT);
		BagMenu bag = BagMenu.getInstance();
		waitFor("the bag", 15, () -> ((Object[]) field(bag, "dialogs"))[0] != null && intField(bag, "state") == 2);
		assertEquals(12, ctx().stateBuffer.getMode());
		assertEquals("", slot().getName(), "nothing saved");
		press(2);
		waitFor("the room hub", 15, RoomSteps::inHub);
	}

	@Test
	@Order(3)
	void yesSavesTheSlotAndTheModeLeadsBackToTheRoom() throws Exception {
		toSavePrompt();
		// LEFT moves the prompt to "yes" before Select.
		press(LEFT);
		press(SELECT);
		// The save screen's saves field becomes non-null once that screen has run.
		waitFor("the save screen", 15, () -> field(staticField(TitleScene3.class, "instance"), "saves") != null);
		waitFor("the room hub", 20, RoomSteps::inHub);
		SaveData saved = slot();
		assertEquals(ctx().saveData.getName(), saved.getName());
		assertEquals(1, saved.getStage());
		assertEquals(1, saved.getScore(1), "the memo heard of in event 0");
	}

	@Test
	@Order(4)
	void theStoreroomPiecesComeWithTheirWindowsThenTheStoreroomOpens() throws Exception {
		playSpot(6);
		waitText("A storeroom full of junk.");
		press(SELECT);
		for (int i = 0; i < 6; i++) {
			int piece = i;
			waitFor("piece " + i, 10, () -> evState() == 22 && intField(EV, "infoKind") == 12
					&& intField(EV, "infoIndex") == piece);
			// The window for piece i comes with active slot i already set to i + 1, while slot 6
			// stays 0.
			assertEquals(i + 1, ctx().saveData.getActiveSlot(i));
			press(SELECT);
		}
		waitFor("the storeroom", 20, () -> field(LightPuzzleScene.getInstance(), "resources") != null);
		assertEquals(9, ctx().stateBuffer.getMode());
		assertEquals(0, ctx().saveData.getActiveSlot(6));
	}
}
