/*
 * Opens the move screen from the hub with toMove and checks it lists one entry per exit plus a
 * back entry. The first test leaves with key 2, then moves to room 2 and back, and checks the room
 * recorded after each move. The second test picks the back entry and checks that the stage and
 * caption have not changed.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.GameContext;

/** Move (PuzzleScene): one arrow per exit of the room, then the back entry. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MoveTest {
	static final PuzzleScene MV = PuzzleScene.getInstance();

	@Test
	@Order(1)
	void anExitTakesThePlayerToTheSecondRoomAndBack() throws Exception {
		newGameToHub();
		toMove();
		// two entries: the exit to room 2 and the back entry
		assertEquals(2, ((Object[]) field(MV, "moveSprites")).length);
		// The back entry comes after the room's single exit, at index 1.
		assertEquals(1, intField(MV, "backIndex"));
		// Key 2 leaves the move screen for the hub; the room change itself is done by moveTo.
		press(2);
		waitFor("the hub", 10, RoomSteps::inHub);
		moveTo(2);
		// lastSelected and the caption follow each move: room 2 gives bg_room02.jpg, room 1 gives
		// bg_room01.jpg.
		assertEquals(2, GameContext.lastSelected);
		assertEquals("bg_room02.jpg", ctx().stateBuffer.getCaption());
		moveTo(1);
		assertEquals(1, GameContext.lastSelected);
		assertEquals("bg_room01.jpg", ctx().stateBuffer.getCaption());
	}

	@Test
	@Order(2)
	void theBackEntryReturnsWithoutMoving() throws Exception {
		toMove();
		press(RIGHT);
		waitFor("the back entry", 5, () -> intField(MV, "cursorIndex") == 1);
		press(SELECT);
		waitFor("the hub", 10, RoomSteps::inHub);
		assertFalse(shown(MV, "boardSprite"));
		assertEquals(1, ctx().saveData.getStage());
		assertEquals("bg_room01.jpg", ctx().stateBuffer.getCaption());
	}
}
