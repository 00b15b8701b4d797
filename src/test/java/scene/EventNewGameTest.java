/*
 * Two ordered tests in one JVM. The first goes from the title menu through event 0 page by page
 * and ends in the room hub. It follows the event scene's state field: 12 for text, 6 for the
 * shake, 2 for the wait, 70 for the choice and 22 for the info window. The second test plays spot
 * 1 from that hub and waits for its riddle sub-scene.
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

import game.FrameAnimation;
import game.GameContext;
import game.MarkupText;
import game.Node;
import game.SoundManager;

/** Event 0 as a new game plays it, then a riddle spot's event handing over to its riddle. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventNewGameTest {
	@Test
	@Order(1)
	void newGamePlaysTextPagesAChoiceBothWaysTheJournalAndLandsInTheRoomHub() throws Exception {
		toTitleMenu();
		press(SELECT);
		waitText("So this is the house.");
		MarkupText text = (MarkupText) field(EV, "messageText");
		assertTrue(((Node) field(EV, "namePlateFrame")).isVisible(), "speaker 0 has a name plate");
		assertFalse(text.lastPage);
		// Channel 0's slot in channelSounds must hold the very sound object loaded for bg_003.mld.
		Object[] playing = (Object[]) staticField(SoundManager.class, "channelSounds");
		assertSame(GameContext.resources.getSound("bg_003.mld"), playing[0], "PlaySound 0 bg_003.mld");
		press(SELECT);
		// The second page is the last one, and the scene stays in the text state.
		waitFor("page 2", 10, () -> text.lastPage);
		assertEquals(12, evState());
		press(SELECT);
		waitFor("the shake", 10, () -> evState() == 6);
		waitText("The door closes");
		assertFalse(((Node) field(EV, "namePlateFrame")).isVisible(), "speaker 39 has none");
		press(SELECT);
		waitFor("the wait", 10, () -> evState() == 2);

		waitFor("the choice", 10, () -> evState() == 70 && ctx().layer.fadeState == 0);
		press(SELECT);
		waitText("Each riddle waits");
		// Taking the first option leaves sweep at 0; after DOWN, the second option sets it to 1.
		assertEquals(0, ctx().stateBuffer.getSweep());
		press(SELECT);
		waitFor("the choice again", 10, () -> evState() == 70 && ctx().layer.fadeState == 0);
		// Only the row already tried is marked as visited.
		assertEquals(1, ctx().stateBuffer.isVisited(0), "the tried row is marked");
		assertEquals(0, ctx().stateBuffer.isVisited(1));
		press(DOWN);
		press(SELECT);
		waitText("Welcome.");
		assertEquals(1, ctx().stateBuffer.getSweep());
		assertEquals(1, intField(EV, "objectCount"));
		assertTrue(((Object[]) field(EV, "objects"))[0] instanceof FrameAnimation, "object 10 from c10.dat");
		// speaker 1 has no object (51): the voice changes no animation and the line goes on
		waitFor("the voice", 10, () -> intField(EV, "voiceAnim") == -1 && text.getCmdArgs() == null);
		assertEquals(12, evState());

		press(SELECT);
		waitFor("the journal window", 10, () -> evState() == 22 && intField(EV, "infoKind") == 0
				&& ((Node) field(EV, "messageWindow")).fadeState == 0);
		// Memo 1 now has a score of 1, set by the event's journal step.
		assertEquals(1, ctx().saveData.getScore(1));
		assertTrue(ctx().stateBuffer.hasBit(100), "the journal's new-entry bit");
		press(SELECT);
		waitFor("the room hub", 20, RoomSteps::inHub);
		// Landing in the hub leaves stage 1, screen 1 and mode 0.
		assertEquals(1, ctx().saveData.getStage());
		assertEquals(1, ctx().stateBuffer.getScreen());
		assertEquals(0, ctx().stateBuffer.getMode());
	}

	@Test
	@Order(2)
	void aRiddleSpotsEventOpensTheRiddleOfItsNumber() throws Exception {
		playSpot(1);
		waitText("riddle number 1");
		press(SELECT);
		// The event has handed over once its sub-scene field holds a BaseScene.
		waitFor("the riddle", 20, () -> field(EV, "subScene") instanceof BaseScene);
		assertEquals(2, ctx().stateBuffer.getMode());
		assertEquals(1, ctx().stateBuffer.getMark());
		assertTrue(ctx().stateBuffer.hasBit(201));
	}
}
