package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.Node;

/** The world map (MapScene): map.dat row of the stage, target.dat row of the story, riddles solved. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapTest {
	static final MapScene MAP = MapScene.getInstance();

	static void toMap() throws Exception {
		hubKey(4, MAP, "loader");
		waitFor("the map to take keys", 10, () -> intField(MAP, "state") == 1);
	}

	static void leaveBy(int key) throws Exception {
		press(key);
		waitFor("the hub", 10, RoomSteps::inHub);
		assertFalse(shown(MAP, "loader"));
	}

	@Test
	@Order(1)
	void theMapShowsTheRoomTheObjectiveAndTheRiddlesSolved() throws Exception {
		newGameToHub();
		toMap();
		assertEquals("Hall", field(MAP, "mapName"));
		assertArrayEquals(new int[] {60, 80}, (int[]) field(MAP, "mapPosition"));
		// event 0 set story 1: the first objective
		assertEquals("Look around the house.", field(MAP, "target"));
		assertArrayEquals(new int[] {0}, (int[]) field(field(MAP, "counter"), "digits"));
		// children sit from the map's centre: the back button and its cursor left of it, clear of
		// the solved label and count
		Node[] buttons = (Node[]) field(MAP, "buttons"), sprites = (Node[]) field(MAP, "sprites");
		assertEquals(-22, buttons[0].positionX + buttons[0].getWidth());
		assertTrue(buttons[0].positionX + buttons[0].getWidth() < sprites[2].positionX);
		assertEquals(buttons[0].positionX - 17, ((Node) field(MAP, "cursor")).positionX);
		leaveBy(SELECT);
	}

	@Test
	@Order(2)
	void theObjectiveFollowsTheStoryAndTheCounterTheRiddlesSolved() throws Exception {
		ctx().stateBuffer.setScreen(2);
		ctx().saveData.setExp(3);
		toMap();
		assertEquals("Put the storeroom in order.", field(MAP, "target"));
		assertArrayEquals(new int[] {3}, (int[]) field(field(MAP, "counter"), "digits"));
		leaveBy(2);
		// before any setStory the screen is 0: the first row stands in
		ctx().stateBuffer.setScreen(0);
		toMap();
		assertEquals("Look around the house.", field(MAP, "target"));
		leaveBy(2);
	}

	@Test
	@Order(3)
	void inTheSecondRoomTheMapShowsItsRow() throws Exception {
		moveTo(2);
		toMap();
		assertEquals("Library", field(MAP, "mapName"));
		assertArrayEquals(new int[] {150, 120}, (int[]) field(MAP, "mapPosition"));
	}
}
