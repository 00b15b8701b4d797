/*
 * Drives a new game to room 2 and plays the gramophone spot's event into the sound room. It then
 * checks the track list, the cursor limits, playback on channel 0, and key 2 leading back to the
 * room hub.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.EventSteps.*;
import static scene.RoomSteps.*;

import org.junit.jupiter.api.Test;

import game.GameContext;
import game.SoundManager;

/** The gramophone's event (GameMode 10) opens the sound room, which leaves to the room's hub. */
class SoundRoomTest {
	@Test
	void theSoundRoomListsTheTracksPlaysTheChosenOneAndKey2LeavesToTheRoom() throws Exception {
		newGameToHub();
		moveTo(2);
		playSpot(8);
		waitText("An old gramophone.");
		press(SELECT);
		SoundRoom room = SoundRoom.getInstance();
		waitFor("the sound room", 15, () -> field(room, "labels") != null && intField(room, "state") == 1);
		assertArrayEquals(new String[] {"bg_002.mld", "bg_003.mld", "bg_004.mld"}, (String[]) field(room, "tracks"));
		// Up on the first track and three Downs from it both stop at the ends, so the cursor reads
		// 0, then 2, never 3.
		press(UP);
		assertEquals(0, intField(room, "selected"), "stops at the first track");
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		assertEquals(2, intField(room, "selected"), "stops at the last track");
		press(UP);
		press(SELECT);
		Object[] playing = (Object[]) staticField(SoundManager.class, "channelSounds");
		waitFor("bg_003 on channel 0", 5, () -> playing[0] == GameContext.resources.getSound("bg_003.mld"));
		// the stand-in ends every sound after 500 ms; the track chosen again then plays again
		Object channel0 = ((Object[]) staticField(SoundManager.class, "presenters"))[0];
		waitFor("bg_003 to end", 5, () -> SoundManager.getChannelState(0) == 3);
		// playCount is read after the first play has ended, so only a second play can raise it.
		int plays = intField(channel0, "playCount");
		press(SELECT);
		waitFor("bg_003 again", 5, () -> intField(channel0, "playCount") > plays);
		press(2);
		waitFor("the room's hub", 15, RoomSteps::inHub);
		assertEquals(2, ctx().saveData.getStage());
		// labels cleared shows that the sound room dropped its nodes, and toInvestigate proves the
		// hub takes keys.
		assertNull(field(room, "labels"));
		toInvestigate();
	}
}
