/*
 * Writes save slot 0 before the title shows, then chooses Continue and checks that the name, the
 * stage and a flag come back in the room hub.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import data.SaveData;
import game.GameContext;

class TitleContinueTest {
	@Test
	void continueRestoresSlotZeroIntoTheRoomHub() throws Exception {
		startAfter(() -> {
			SaveData slot = new SaveData();
			slot.reset();
			slot.setName("TEST");
			slot.setStage(2);
			// Byte 1 holds flags 8 to 15, lowest bit first, so 0x08, which is bit 3, is flag 8 + 3
			// = 11.
			slot.getFlags()[1] = 0x08; // flag 11
			slot.save(0);
		});
		toTitleMenu();
		Object title = TitleScene2.getInstance();
		assertEquals(1, intField(title, "hasSaveData"));
		assertEquals(1, intField(title, "menuIndex"));
		press(SELECT);
		GameContext ctx = GameContext.getInstance();
		waitFor("the room hub", 20, () -> field(RoomMapScene.getInstance(), "roomData") == ctx.stateBuffer);
		assertEquals("TEST", ctx.saveData.getName());
		assertEquals(2, ctx.saveData.getStage());
		assertTrue(ctx.stateBuffer.hasBit(11));
	}
}
