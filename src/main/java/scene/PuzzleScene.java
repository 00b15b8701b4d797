/*
 * Shows a board of move entries read from the game's state buffer, lets the player move a cursor
 * among them, and picks one. onShow builds a sprite for each slot by its kind, places optional
 * markers and three-digit numbers on the board, and sets up the kind-6 back entry with a cursor
 * beside it. onConfirm waits for the fade-in and moves between slots through canvas.findNeighbor.
 * On confirm it either sets the stage from the slot and fades out, or returns to RoomMapScene from
 * the back entry. updateCursor blinks the chosen slot each frame, and onHide detaches everything
 * onShow added.
 */
package scene;

import com.nttdocomo.ui.Graphics;

import game.FadeLayer;
import game.FrameAnimation;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.Node;
import game.NumberSprite;
import game.SoundManager;
import game.StringUtil;

public final class PuzzleScene implements Listener {
	private static final PuzzleScene instance = new PuzzleScene();

	private int state = 0;
	private Node[] moveSprites;
	private Node backSprite;
	private Node boardSprite;
	private Node[] markerSprites;
	private Node[] numberSprites;
	private Node cursorSprite;
	private int cursorX;
	private int cursorY;
	/**
	 * Slot index of the kind-6 back entry, or -1 when the board has none; when there are several,
	 * the last one wins.
	 */
	private int backIndex;
	private int cursorIndex = 0;
	private int moveCount = 0;
	private int waitFrames = 0;
	private int cursorFrame = 0;
	private int blinkCounter = 0;

	private PuzzleScene() {
	}

	public static PuzzleScene getInstance() {
		return instance;
	}

	public final void onShow(GameContext canvas) {
		FadeLayer layer = canvas.layer;
		int kind;
		cursorIndex = 0;
		canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
		state = 0;
		moveCount = canvas.stateBuffer.getEntryCount();
		moveSprites = new Node[moveCount];

		for (int idx = 0; idx < moveCount; idx++) {
			// Kinds 5, 6 and 0 each use their own image; every other kind shares one image, and
			// kinds 2, 3 and 4 get different flip modes.
			if ((kind = canvas.stateBuffer.getSlotKind(idx)) == 5) {
				moveSprites[idx] = FrameSprite
						.createFromImage(GameContext.resources.getImage("i_move2.gif"));
			} else if (kind == 6) {
				moveSprites[idx] = FrameSprite.createFromImage(GameContext.resources.getImage("i_back.gif"));
				((FrameSprite) moveSprites[idx]).setSourceRegion(0, 0, 40, 15);
			} else if (kind == 0) {
				moveSprites[idx] = FrameSprite
						.createFromImage(GameContext.resources.getImage("i_move0.gif"));
			} else {
				moveSprites[idx] = FrameSprite
						.createFromImage(GameContext.resources.getImage("i_move1.gif"));
				if (kind == 3) {
					((FrameSprite) moveSprites[idx]).setFlipMode(3);
				}

				if (kind == 4) {
					((FrameSprite) moveSprites[idx]).setFlipMode(4);
				}

				if (kind == 2) {
					((FrameSprite) moveSprites[idx]).setFlipMode(5);
				}
			}
		}

		boardSprite = FrameSprite.createFromImage(canvas.roomDataCache.getImage(canvas.stateBuffer.getCaption()));
		if (canvas.stateBuffer.isFlipped()) {
			((FrameSprite) boardSprite).setFlipMode(1);
		} else {
			((FrameSprite) boardSprite).setFlipMode(0);
		}

		layer.addChildAt(boardSprite, (240 - boardSprite.getWidth()) / 2, 0);
		int animCount;
		if ((animCount = canvas.stateBuffer.getPendingCount()) > 0) {
			// Pending markers load from the file for stage + 1, and the records below load from
			// the file for the current stage, each number padded to three places.
			String path = "bgoj_".concat(StringUtil.padNumber(canvas.saveData.getStage() + 1, 3)).concat(".dat");
			this.markerSprites = canvas.stateBuffer.loadPages(canvas.roomDataCache, path);

			for (int idx = 0; idx < animCount; idx++) {
				if (canvas.stateBuffer.isMarked(idx)) {
					((FrameAnimation) this.markerSprites[idx]).setFlipMode(1);
				} else {
					((FrameAnimation) this.markerSprites[idx]).setFlipMode(0);
				}

				int[] pos = canvas.stateBuffer.getPendingPosition(idx);
				boardSprite.addChildAt(this.markerSprites[idx], pos[0], pos[1]);
			}
		}

		int cellCount;
		if ((cellCount = canvas.stateBuffer.getRecordCount()) > 0) {
			String path = "bgoj_"
					.concat(StringUtil.padNumber(canvas.saveData.getStage(), 3))
					.concat(".dat");
			this.markerSprites = canvas.stateBuffer.loadItems(canvas.roomDataCache, path, 0);
			int markerIndex = 0;

			// Only records with flag 0 get a marker, taken from markerSprites in order.
			for (int cellIdx = 0; cellIdx < cellCount; cellIdx++) {
				if (canvas.stateBuffer.getRecordFlag(cellIdx) == 0) {
					int[] pos = canvas.stateBuffer.getRecordPosition(cellIdx);
					boardSprite.addChildAt(this.markerSprites[markerIndex], pos[0], pos[1]);
					markerIndex++;
				}
			}

			this.numberSprites = new Node[this.markerSprites.length];
			int slot = canvas.stateBuffer.getPendingId();
			int[][] positions = new int[this.numberSprites.length][2];

			// positions gathers the same flag-0 records in the same order, so number k sits beside
			// marker k.
			int posIndex = 0;
			for (int cellIdx = 0; cellIdx < cellCount; cellIdx++) {
				if (canvas.stateBuffer.getRecordFlag(cellIdx) == 0) {
					positions[posIndex] = canvas.stateBuffer.getRecordPosition(cellIdx);
					posIndex++;
				}
			}

			for (int numberIdx = 0; numberIdx < this.numberSprites.length; numberIdx++) {
				// Each table entry must be a decimal integer, or parseInt throws. slot starts at
				// getPendingId and walks on through nextFrame.
				int parsed = Integer.parseInt(canvas.stateBuffer.frames[slot][0]);
				slot = canvas.stateBuffer.nextFrame(slot);
				this.numberSprites[numberIdx] = NumberSprite.createFromText(canvas.roomDataCache.getImage("save_number.gif"), 7, 10, 10, StringUtil.padNumber(parsed, 3));
				// Numbers sit 3 pixels right of their marker and alternate between two heights:
				// entries 0 and 2 at y 75, entries 1 and 3 at 60, and from entry 4 on at 156 and
				// 141.
				if (numberIdx < 4) {
					boardSprite.addChildAt(this.numberSprites[numberIdx],
							positions[numberIdx][0] + 3,
							75 - numberIdx % 2 * 15);
				} else {
					boardSprite.addChildAt(this.numberSprites[numberIdx],
							positions[numberIdx][0] + 3,
							156 - numberIdx % 2 * 15);
				}
			}
			canvas.stateBuffer.setRandomEnabled(false);
		}

		cursorSprite = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
		((FrameSprite) cursorSprite).setFlipMode(5);
		cursorSprite.setVisible(false);
		backIndex = -1;

		for (int i = 0; i < moveCount; i++) {
			int[] pos = canvas.stateBuffer.getSlotPosition(i);
			int px = pos[0];
			int py = pos[1];
			// The back entry is placed 22 pixels from the board's right edge and 9 from its
			// bottom, whatever its slot position says; its second region is overlaid on it, and
			// the cursor sits 17 pixels left of it and 1 below.
			if (canvas.stateBuffer.getSlotKind(i) == 6) {
				backIndex = i;
				px = boardSprite.getWidth() - moveSprites[i].getWidth() - 22;
				py = boardSprite.getHeight() - moveSprites[i].getHeight() - 9;
				moveSprites[i].setPosition(px, py);
				backSprite = FrameSprite.createFromImage(GameContext.resources.getImage("i_back.gif"));
				backSprite.setVisible(false);
				((FrameSprite) backSprite).setSourceRegion(40, 0, 40, 15);
				boardSprite.addChildAt(backSprite, px, py);
				cursorX = px - 17;
				cursorY = py + 1;
				boardSprite.addChildAt(cursorSprite, cursorX, cursorY);
			}

			boardSprite.addChildAt(moveSprites[i], px, py);
		}

		canvas.onIdle(0);
		updateCursor();
	}

	public final boolean onConfirm(GameContext canvas) {
		int hitIndex;
		FadeLayer layer = canvas.layer;
		switch (state) {
			case 0:
				if (layer.fadeState == 0) {
					state = 1;
				}
				break;
			case 1:
				// findNeighbor gives -1 when no move applies; it is computed every frame but used
				// only when neither key is pressed.
				hitIndex = canvas.findNeighbor(cursorIndex, canvas.stateBuffer.getSlotFirsts(), canvas.stateBuffer.getSlotSeconds(), false);
				if (canvas.isPressed(1048576)) {
					// On a normal slot the stage is set from the slot's extra value and the scene
					// waits in state 99 for the fade and sound; on the back entry it leaves at
					// once.
					if (backIndex != cursorIndex) {
						state = 99;
						layer.startFade(0);
						canvas.saveData.setStage(canvas.stateBuffer.getSlotExtra(cursorIndex));
						SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
					} else {
						// Reached only while the cursor is on the back entry, so backIndex is
						// at least 0 here.
						offsetBack();
						canvas.setScene(RoomMapScene.getInstance());
						SoundManager.playOnce(1, GameContext.resources.getSound("se_004.mld"), 100);
					}
				} else {
					// Key 4 jumps to the back entry and leaves after the wait in state 98; on a
					// board without a back entry it does nothing.
					if (canvas.isPressed(4)) {
						if (backIndex >= 0) {
							cursorIndex = backIndex;
							state = 98;
							SoundManager.playOnce(1, GameContext.resources.getSound("se_004.mld"), 100);
							offsetBack();
						}
					} else if (hitIndex != -1) {
						cursorIndex = hitIndex;
						SoundManager.playOnce(1, GameContext.resources.getSound("se_018.mld"), 100);
					}
				}

				updateCursor();
				break;
			case 98:
				// waitFrames reaches 4 on the fourth frame, which changes scene and resets the
				// counter for the next visit.
				waitFrames++;
				if (waitFrames > 3) {
					waitFrames = 0;
					canvas.setScene(RoomMapScene.getInstance());
				}

				return true;
			case 99:
				// Leaves only once the fade reports 2 and sound channel 1 is no longer in state 1,
				// then falls through to return true.
				if (layer.fadeState == 2
						&& SoundManager.getChannelState(1) != 1) {
					canvas.setScene(RoomMapScene.getInstance());
				}
			default:
				return true;
		}

		return true;
	}

	public final void onHide(GameContext canvas) {
		if (markerSprites != null) {
			for (int i = 0; i < markerSprites.length; i++) {
				boardSprite.removeChild(markerSprites[i]);
				markerSprites[i] = null;
			}
		}

		if (numberSprites != null) {
			for (int i = 0; i < numberSprites.length; i++) {
				boardSprite.removeChild(numberSprites[i]);
				numberSprites[i] = null;
			}
		}

		// Needs onShow to have run, since moveSprites and boardSprite are used without null
		// checks; the board is removed from the layer last.
		for (int i = 0; i < moveSprites.length; i++) {
			boardSprite.removeChild(moveSprites[i]);
			moveSprites[i] = null;
		}

		boardSprite.removeChild(backSprite);
		backSprite = null;
		boardSprite.removeChild(cursorSprite);
		cursorSprite = null;
		canvas.layer.removeChild(boardSprite);
		boardSprite = null;
	}

	private void updateCursor() {
		// Off the back entry, the chosen slot ends each frame visible while blinkCounter runs from
		// 1 to 9 and hidden from 10 to 19; at 20 the counter returns to 0. The other slots stay
		// visible, and the back entry shows its first region without the overlay.
		if (cursorIndex != backIndex) {
			blinkCounter++;
			if (blinkCounter < 10) {
				moveSprites[cursorIndex].setVisible(!moveSprites[cursorIndex].isVisible());
				moveSprites[cursorIndex].setVisible(true);
			} else if (blinkCounter < 20) {
				moveSprites[cursorIndex].setVisible(false);
			} else {
				blinkCounter = 0;
			}

			cursorSprite.setVisible(false);
			if (backIndex >= 0) {
				((FrameSprite) moveSprites[backIndex]).setSourceRegion(0, 0, 40, 15);
				backSprite.setVisible(false);
			}

			for (int i = 0; i < moveSprites.length; i++) {
				if (cursorIndex != i) {
					moveSprites[i].setVisible(true);
				}
			}
		} else {
			// On the back entry every slot is visible, the overlay and cursor are shown, and the
			// cursor is bobbed around its base position by cursorFrame, which grows by one each
			// frame.
			for (int i = 0; i < moveSprites.length; i++) {
				moveSprites[i].setVisible(true);
			}

			cursorSprite.setVisible(true);
			if (backIndex >= 0) {
				backSprite.setVisible(true);
			}

			GameContext.bobSprite((FrameSprite) cursorSprite, cursorX, cursorY, cursorFrame);
			++cursorFrame;
		}
	}

	/**
	 * Moves the back entry and its second region 2 pixels right and down as a pressed look. It
	 * requires backIndex of at least 0.
	 */
	private void offsetBack() {
		moveSprites[backIndex].setPosition(moveSprites[backIndex].positionX + 2,
				moveSprites[backIndex].positionY + 2);
		backSprite.setPosition(backSprite.positionX + 2, backSprite.positionY + 2);
	}
}
