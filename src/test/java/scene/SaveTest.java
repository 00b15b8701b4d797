package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.BagTest.*;
import static scene.RoomSteps.*;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import data.SaveData;

/** Save from the bag (TitleScene3 mode 0) and Continue on the title: slot 0 at scratchpad 10. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveTest {
	/** Slot offsets: name 0-15, play time, gold, level, exp, bonus, stage 27, scores 28-32. */
	static final int STAGE = 27, SCORES = 28, SCREEN = 2338, FLAGS = 2340;

	static byte[] slot() throws Exception {
		byte[] pad = Files.readAllBytes(home.resolve("scratchpad.bin"));
		return Arrays.copyOfRange(pad, 10, 10 + 4096);
	}

	/** From the hub: the bag's save item, "yes", and back in the bag. */
	static void saveFromBag() throws Exception {
		hubKey(3, BAG, "bagData");
		waitBag();
		// right stops on the save item, the last one
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		assertEquals(3, intField(BAG, "cursor"));
		press(SELECT);
		TitleScene3 save = TitleScene3.forMode(0);
		waitFor("the save screen", 10, () -> shown(save, "loader") && intField(save, "state") == 1);
		press(LEFT);
		press(SELECT);
		waitBag();
	}

	/** From the bag: the return button, "yes", the title menu, then Continue into the hub. */
	static void continueFromTitle() throws Exception {
		press(UP);
		press(SELECT);
		waitFor("the dialog", 5, () -> intField(BAG, "state") == 4);
		press(LEFT);
		press(SELECT);
		toTitleMenu();
		// a save exists: the cursor starts on Continue
		assertEquals(1, intField(TitleScene2.getInstance(), "menuIndex"));
		press(SELECT);
		waitFor("the hub", 20, RoomSteps::inHub);
	}

	@Test
	@Order(1)
	void aSlotSavedFromTheBagIsWhatContinueRestores() throws Exception {
		newGameToHub();
		saveFromBag();
		byte[] slot = slot();
		assertEquals("\u304d\u307f", new String(slot, 0, 16).trim());
		assertEquals(1, slot[STAGE]);
		// event 0: memo 1 heard of (score 1, new bit 100), story 1
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, Arrays.copyOfRange(slot, SCORES, SCORES + 5));
		assertEquals(1, slot[SCREEN]);
		assertEquals(1 << 4, slot[FLAGS + 100 / 8]);
		// after the save: bit 100 is cleared and the player moves to room 2
		ctx().stateBuffer.setBitValue(100, false);
		press(DOWN);
		press(SELECT);
		waitFor("the hub", 10, RoomSteps::inHub);
		moveTo(2);
		assertFalse(ctx().stateBuffer.hasBit(100));
		hubKey(3, BAG, "bagData");
		waitBag();
		continueFromTitle();
		assertEquals(1, ctx().saveData.getStage());
		assertEquals("bg_room01.jpg", ctx().stateBuffer.getCaption());
		assertEquals("\u304d\u307f", ctx().saveData.getName());
		assertTrue(ctx().stateBuffer.hasBit(100));
		assertEquals(1, ctx().saveData.getScore(1));
		assertEquals(1, ctx().stateBuffer.getScreen());
		assertArrayEquals(slot, slot());
	}

	@Test
	@Order(2)
	void theStoreroomAndTheEventFlagsAreSavedToo() throws Exception {
		SaveData s = ctx().saveData;
		s.setPower(2);
		s.setMapCell(3, 4, 7);
		s.setActiveSlot(0, 5);
		s.setExp(2);
		ctx().stateBuffer.clearEvent(9);
		saveFromBag();
		// Continue resets the game, then reads the slot back
		continueFromTitle();
		assertEquals(2, s.getPower());
		assertEquals(7, s.getMapCell(3, 4));
		assertEquals(5, s.getActiveSlot(0));
		assertEquals(2, s.getExp());
		assertTrue(ctx().stateBuffer.hasCellFlag(9, 2));
	}
}
