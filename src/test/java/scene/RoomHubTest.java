/*
 * Drives the room hub from a new game. The first test checks the counts loaded from room 1's
 * script, then moves the command cursor with arrows, entering the move screen and then the map.
 * The second test leaves that map, takes room 1's door and follows event 11 into room 2, whose
 * script ends at once, so the event plays again before the room is built. The third test adds a
 * spot whose event is not in the data and checks that it leads back to the hub. Each test
 * continues from the screen the last one left.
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

/** The room hub (RoomMapScene): room_NN.dat of the stage, its commands, EndScript. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoomHubTest {
	static final RoomMapScene HUB = RoomMapScene.getInstance();

	@Test
	@Order(1)
	void theHubRunsTheRoomScriptAndOffersItsCommandsByArrows() throws Exception {
		newGameToHub();
		assertEquals(1, ctx().saveData.getStage());
		assertEquals("bg_room01.jpg", ctx().stateBuffer.getCaption());
		// Room 1's script gives 8 items, 2 entries and 1 pending entry.
		assertEquals(8, ctx().stateBuffer.getItemCount());
		assertEquals(2, ctx().stateBuffer.getEntryCount());
		assertEquals(1, ctx().stateBuffer.getPendingCount());
		assertEquals(1, GameContext.lastSelected);
		// left stops at the first command, right goes to move
		press(LEFT);
		assertEquals(0, intField(HUB, "selectedIndex"));
		press(RIGHT);
		assertEquals(1, intField(HUB, "selectedIndex"));
		press(SELECT);
		waitFor("the move screen", 10, () -> intField(PuzzleScene.getInstance(), "state") == 1
				&& shown(PuzzleScene.getInstance(), "boardSprite"));
		press(2);
		waitFor("the hub", 10, RoomSteps::inHub);
		// the map is the last command, and right stops there
		for (int i = 0; i < 4; i++) {
			press(RIGHT);
		}
		assertEquals(3, intField(HUB, "selectedIndex"));
		press(SELECT);
		waitFor("the map", 10, () -> shown(MapScene.getInstance(), "loader"));
	}

	@Test
	@Order(2)
	void endScriptInTheRoomScriptPlaysTheEventOnBeforeTheRoomShows() throws Exception {
		MapScene map = MapScene.getInstance();
		// The map opened at the end of the first test must take keys before Select leaves it.
		waitFor("the map to take keys", 10, () -> intField(map, "state") == 1);
		press(SELECT);
		toInvestigate();
		// the door of room 1 (spot 6, below spot 3)
		press(DOWN);
		press(DOWN);
		waitFor("the door", 5, () -> intField(EpisodeScene.getInstance(), "selectedIndex") == 6);
		press(SELECT);
		waitFor("event 11", 15, () -> GameContext.lastHit == 11);
		long end = System.currentTimeMillis() + 30000;
		// Select is pressed through event 11 until the stage is 2 and selectedIndex is 99, which
		// the test takes as room 2's script having ended.
		while (!(ctx().saveData.getStage() == 2 && intField(HUB, "selectedIndex") == 99)) {
			assertTrue(System.currentTimeMillis() < end, "room 2 did not end its script");
			press(SELECT);
		}
		// room 2 ended its script at once: nothing of the room was built, the event plays again
		assertFalse(shown(HUB, "background"));
		// lastSelected is -1 and the mark is still 11 because the room was never built, so
		// playEventToHub plays event 11 again.
		assertEquals(-1, GameContext.lastSelected);
		assertFalse(ctx().stateBuffer.hasBit(211));
		assertEquals(11, ctx().stateBuffer.getMark());
		playEventToHub();
		assertEquals("bg_room02.jpg", ctx().stateBuffer.getCaption());
		assertEquals(2, GameContext.lastSelected);
		// Once event 11 has played, room 2 is built and its script gives 7 items.
		assertEquals(7, ctx().stateBuffer.getItemCount());
	}

	@Test
	@Order(3)
	void aSpotWhoseEventIsNotInTheDataLeadsBackToTheRoom() throws Exception {
		waitFor("the hub", 10, RoomSteps::inHub);
		ctx().stateBuffer.clearItems();
		// The item list is replaced by a single spot whose event, 99, is not in the data.
		ctx().stateBuffer.addItem(0, 99, 0, 0, 100, 40, 0);
		toInvestigate();
		press(SELECT);
		waitFor("the hub", 20, RoomSteps::inHub);
		assertEquals(99, ctx().stateBuffer.getMark());
		// lastHit is reset to -1, so the next event is loaded anew.
		assertEquals(-1, GameContext.lastHit, "the next event loads anew");
	}
}
