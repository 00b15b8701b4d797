/*
 * Lists every resource name that starts with bg_ and ends with .mld as a white label, puts a
 * cursor sprite beside the rows, and plays the chosen name looping on channel 0. onShow builds the
 * tracks and labels arrays, which run in parallel, and resets state. onConfirm is a small state
 * machine: 0 waits for the fade-in, 1 takes keys, and 99 waits for the fade-out and then switches
 * to RoomMapScene. onHide detaches every node and drops the arrays. onShow has to run first,
 * because onHide and state 1 read arrays that only onShow creates.
 */
package scene;

import com.nttdocomo.ui.Graphics;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.Node;
import game.ResourceNames;
import game.SoundManager;
import game.TextLabel;

/**
 * Singleton sound room listing the BGM tracks of ResourceNames (the bg_*.mld names). Up and Down
 * choose, select plays the chosen track on channel 0, and key 2 returns to the room hub
 * (RoomMapScene) the event was played in.
 */
public final class SoundRoom implements Listener {
	/**
	 * Built eagerly and reused, so the fields keep their values between showings until onShow
	 * resets them.
	 */
	private static final SoundRoom instance = new SoundRoom();

	/**
	 * 0 waits for the fade-in, 1 takes keys, 99 waits for the fade-out before leaving.
	 */
	private int state;
	private int selected;
	private String[] tracks;
	private Node[] labels;
	private Node cursor;

	private SoundRoom() {
	}

	public static SoundRoom getInstance() {
		return instance;
	}

	public final void onShow(GameContext canvas) {
		FadeLayer layer = canvas.layer;
		canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
		// The first pass only counts matches so that both arrays have exactly that size. For
		// example, bg_001.mld, se_004.mld and bg_003.mld give a count of 2, with rows at y 30 and
		// 50.
		int count = 0;
		for (int i = 0; i < ResourceNames.fileNames.length; i++) {
			if (isTrack(ResourceNames.fileNames[i])) {
				count++;
			}
		}
		tracks = new String[count];
		labels = new Node[count];
		count = 0;
		for (int i = 0; i < ResourceNames.fileNames.length; i++) {
			if (isTrack(ResourceNames.fileNames[i])) {
				tracks[count] = ResourceNames.fileNames[i];
				// One row per track, 20 pixels apart from y 30.
				labels[count] = TextLabel.createColored(tracks[count], 255, 255, 255);
				layer.addChildAt(labels[count], 40, 30 + count * 20);
				count++;
			}
		}
		cursor = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
		((FrameSprite) cursor).setFlipMode(5);
		selected = 0;
		layer.addChildAt(cursor, 20, 30);
		state = 0;
		// The event may leave the layer faded out; it fades in only then.
		if (layer.fadeState == 2) {
			layer.startFade(1);
		}
	}

	public final boolean onConfirm(GameContext canvas) {
		FadeLayer layer = canvas.layer;
		switch (state) {
			case 0:
				// Keys are ignored until the fade-in has finished.
				if (layer.fadeState == 0) {
					state = 1;
				}
				break;
			case 1:
				// At row 0 the index is clamped back and no click plays; the click goes on channel
				// 1 only when the cursor really moves.
				if (canvas.isPressed(131072)) {
					selected--;
					if (selected < 0) {
						selected = 0;
					} else {
						SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
					}
				}
				if (canvas.isPressed(524288)) {
					selected++;
					// With 3 tracks, moving down from row 2 gives 3, which is clamped back to 2
					// without a click.
					if (selected > tracks.length - 1) {
						selected = tracks.length - 1;
					} else {
						SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
					}
				}
				// The cursor is placed from the index on every pass, so row 2 puts it at y 70.
				cursor.setPosition(20, 30 + selected * 20);
				if (canvas.isPressed(1048576)) {
					SoundManager.playLoop(0, GameContext.resources.getSound(tracks[selected]), 100);
				}
				// State 99 stops all further key handling while the fade-out runs.
				if (canvas.isPressed(4)) {
					SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
					state = 99;
					layer.startFade(0);
				}
				break;
			case 99:
				// Fade state 2 is the value onShow also treats as faded out.
				if (layer.fadeState == 2) {
					canvas.setScene(RoomMapScene.getInstance());
				}
				break;
		}
		return true;
	}

	public final void onHide(GameContext canvas) {
		// The arrays are nulled so that the next onShow rebuilds the list from ResourceNames.
		for (int i = 0; i < labels.length; i++) {
			labels[i].detach();
			labels[i] = null;
		}
		cursor.detach();
		cursor = null;
		labels = null;
		tracks = null;
	}

	private static boolean isTrack(String name) {
		// Prefix and suffix are compared case-sensitively.
		return name.startsWith("bg_") && name.endsWith(".mld");
	}
}
