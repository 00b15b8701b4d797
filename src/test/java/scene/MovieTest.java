package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.EventSteps.*;
import static scene.RoomSteps.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The projector's event: PlayMovie and GameMode 3 play movie01.3gp from the memory card. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MovieTest {
	private static Path movie() {
		return home.resolve("ext0").resolve("movie01.3gp");
	}

	/** Plays the projector's event and presses through its text. */
	private static void playProjector() throws Exception {
		playSpot(9);
		waitText("A film projector.");
		press(SELECT);
	}

	@Test
	@Order(1)
	void withTheMovieOnTheCardTheEventPlaysItAndGoesBackToTheRoom() throws Exception {
		newGameToHub();
		moveTo(2);
		Files.write(movie(), new byte[] {0, 0, 0, 24});
		playProjector();
		waitFor("the movie", 10, () -> evState() == 4);
		// GameMode 3, the script's last command, plays it once more and then leads to the room
		waitFor("the room hub", 20, RoomSteps::inHub);
		assertEquals(0, ctx().stateBuffer.getMode());
		assertEquals("movie01.3gp", ((game.ScriptInterpreter) field(EV, "scriptReader")).movieName);
		assertTrue(Files.exists(movie()), "a movie that played is kept");
	}

	@Test
	@Order(2)
	void withoutTheMovieTheGameShowsTheCardErrorAndEndsOnSelect() throws Exception {
		Files.delete(movie());
		assertEquals(0, exitStatusAfter(() -> {
			playProjector();
			waitFor("the card error", 15, () -> field(ctx(), "noticeMessage") != null);
			Object dialog = field(ctx(), "noticeMessage");
			assertTrue(field(field(dialog, "text"), "segments").toString().contains("microSD読み込み中にエラーが発生"),
					"dialog 4, the card read error");
			assertNull(field(dialog, "starMarks"), "no choice: Select ends the game");
			press(SELECT);
		}));
	}
}
