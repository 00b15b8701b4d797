/*
 * Plays spot 10 in room 2 through its last text. It then checks that the boot scene shows the logo
 * again without a second data load and that mode 11 is kept. It also checks that the title intro
 * comes up once the boot scene's loader has been released.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.EventSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

/** The ending's event (GameMode 11) goes back through the logo to the title. */
class EndingTest {
	@Test
	void theEndingGoesThroughTheLogoBackToTheTitle() throws Exception {
		newGameToHub();
		moveTo(2);
		playSpot(10);
		waitText("Thank you for playing.");
		press(SELECT);
		Object boot = staticField(BootScene.class, "instance");
		waitFor("the logo", 15, () -> field(boot, "loader") != null && intField(boot, "state") == 0);
		assertFalse((Boolean) staticField(BootScene.class, "loading"), "no second load of the game's data");
		assertEquals(11, ctx().stateBuffer.getMode());
		waitFor("the title", 15, () -> intField(TitleScene2.getInstance(), "sceneState") == 5);
		assertNull(field(boot, "loader"));
	}
}
