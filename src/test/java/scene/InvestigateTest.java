package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.EventSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.nttdocomo.ui.Display;

import game.GameContext;
import game.Node;

/** Investigate (EpisodeScene) in room 1: spots 0-2 on row 0, 3-5 on row 1, the door, Return. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InvestigateTest {
	static final EpisodeScene EP = EpisodeScene.getInstance();

	static void stepTo(int key, int spot) throws Exception {
		press(key);
		waitFor("spot " + spot, 5, () -> intField(EP, "selectedIndex") == spot);
	}

	@Test
	@Order(1)
	void talkSpotOpensItsTextAndReturnLeaves() throws Exception {
		newGameToHub();
		toInvestigate();
		assertEquals(8, intField(EP, "positionCount"));
		press(SELECT);
		waitFor("the text window", 5, () -> intField(EP, "state") == 2);
		assertTrue(((Node) field(EP, "window")).isVisible());
		assertTrue(field(field(EP, "textField"), "segments").toString().contains("five riddles"));
		press(SELECT);
		waitFor("browsing again", 5, () -> intField(EP, "state") == 1);
		stepTo(RIGHT, 1);
		stepTo(RIGHT, 2);
		stepTo(DOWN, 5);
		stepTo(DOWN, 7);
		press(SELECT);
		waitFor("the hub", 10, RoomSteps::inHub);
		assertFalse(shown(EP, "background"));
		assertEquals(0, ctx().stateBuffer.getMark());
	}

	@Test
	@Order(2)
	void anEventWhoseClearedFlagIsSetIsRefusedAndKeyTwoLeaves() throws Exception {
		ctx().stateBuffer.clearEvent(1);
		toInvestigate();
		// the talk spot picked before is highlighted again
		assertEquals(0, intField(EP, "selectedIndex"));
		stepTo(RIGHT, 1);
		Display.keyPressed(SELECT);
		waitFor("the refusal", 5, () -> intField(EP, "state") == 97);
		Display.keyReleased(SELECT);
		waitFor("browsing again", 5, () -> intField(EP, "state") == 1);
		// the mark was set, but event 1 was never loaded and investigate is still on screen
		assertEquals(1, ctx().stateBuffer.getMark());
		assertEquals(0, GameContext.lastHit);
		assertTrue(shown(EP, "background"));
		press(2);
		waitFor("the hub", 10, RoomSteps::inHub);
	}

	@Test
	@Order(3)
	void aRoomWithNoSpotsShowsAndSelectLeaves() throws Exception {
		ctx().stateBuffer.clearItems();
		toInvestigate();
		assertEquals(0, intField(EP, "positionCount"));
		press(RIGHT);
		press(SELECT);
		waitFor("the hub", 10, RoomSteps::inHub);
		assertFalse(shown(EP, "background"));
	}

	@Test
	@Order(4)
	void aKind100SpotPlaysItsEventAfterTheFrameLands() throws Exception {
		waitFor("the hub", 10, RoomSteps::inHub);
		ctx().stateBuffer.clearItems();
		ctx().stateBuffer.addItem(1, 0, 0, 0, 20, 40, 0);
		ctx().stateBuffer.addItem(100, 7, 1, 0, 100, 40, 0);
		toInvestigate();
		// spot 1 was picked last
		assertEquals(1, intField(EP, "selectedIndex"));
		press(SELECT);
		waitFor("event 7", 15, () -> GameContext.lastHit == 7 && shown(EV, "background"));
		assertFalse(shown(EP, "background"));
		// the desk's event: its text, the clock, "no" at the save prompt, then the bag leaves
		waitText("A writing desk.");
		press(SELECT);
		waitFor("the clock", 10, () -> evState() == 22 && intField(EV, "infoKind") == 6);
		press(SELECT);
		waitFor("the save prompt", 10, () -> evState() == 22 && intField(EV, "infoKind") == 7
				&& ctx().layer.fadeState == 0);
		press(SELECT);
		BagMenu bag = BagMenu.getInstance();
		waitFor("the bag", 15, () -> ((Object[]) field(bag, "dialogs"))[0] != null && intField(bag, "state") == 2);
		press(2);
		waitFor("the hub", 10, RoomSteps::inHub);
	}

	@Test
	@Order(5)
	void aDiscoverySpotShowsItsIconAndPlaysItsEvent() throws Exception {
		// the hub ran the room script again, so the spots are back; spot 1 was picked last
		toInvestigate();
		stepTo(DOWN, 4);
		press(SELECT);
		int[] landed = new int[2];
		waitFor("the icon to land and stay", 5, () -> {
			Node icon = (Node) field(EP, "discoveryIcon");
			if (icon == null || !icon.isVisible() || intField(EP, "state") != 98) {
				return false;
			}
			landed[0] = icon.positionX;
			landed[1] = icon.positionY;
			return true;
		});
		// the 20x16 icon stands centred on the spot's point (100, 110) of room_01
		assertArrayEquals(new int[] {90, 94}, landed);
		waitFor("event 6", 15, () -> GameContext.lastHit == 6 && !shown(EP, "background"));
		assertEquals(6, ctx().stateBuffer.getMark());
	}
}
