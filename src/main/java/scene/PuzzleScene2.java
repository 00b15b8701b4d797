/*
 * Runs a panel-placement puzzle: numbered pieces sit in slots, and the player moves a cursor
 * between slots, lifts a piece, drops or swaps it, then asks for a check against a list of
 * accepted answer strings. deserialize() reads the layout from a script stream into a template
 * instance, and dispatch() hands those arrays to the live instance. setupScene() must run first;
 * it creates the sprites and the slot table. resetState() then seats the pieces at their starting
 * slots and picks the cursor's start slot, showPanels() and updateScene() attach the sprites, and
 * onFrame() handles each frame's transition result or button input.
 */
package scene;

import com.nttdocomo.ui.Image;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.SoundManager;

import nazo.ScriptLoader;

import java.io.DataInputStream;

public final class PuzzleScene2 extends BaseScene {
	private FrameSprite background = null;
	private FrameSprite[] pieces = null;
	private FrameSprite cursor = null;
	private FadeLayer stage = null;
	/**
	 * True after resetState() and false after setupScene() or showPanels(); while true,
	 * hidePanels() leaves the stage alone.
	 */
	private boolean paused;
	/**
	 * Index of the slot under the cursor, used with every per-slot array (posX, cursorX, neighborA
	 * and the rest).
	 */
	private int cursorIndex;
	/**
	 * Frame count fed to bobSprite while no piece is held; it is zeroed on pickup and on each
	 * cursor move, so the motion restarts from its first step.
	 */
	private int blinkTimer;
	/** 各孔に置かれたパネルの番号が入る 空欄なら-1 */
	private int[] placed;
	/** パネル持ち状態のとき その番号が入る */
	private int heldPiece;
	// -- load ---
	private Image backImage;
	/**
	 * Per-piece data, indexed by piece: its image, the slot it starts in, and the number it
	 * contributes to the answer string.
	 */
	private Image[] pieceImages;
	private int[] initialSlots;
	private int[] pieceNumbers;
	/**
	 * Per-slot data, indexed by slot: where a seated piece is drawn, the cursor frame and
	 * position, the two values handed to findNeighbor, and the slot's field in the answer string.
	 */
	private int[] posX;
	private int[] posY;
	private int[] cursorFrames;
	private int[] cursorX;
	private int[] cursorY;
	private int[] neighborA;
	private int[] neighborB;
	private int[] answerOrder;
	private String[] answers;

	public static PuzzleScene2 create() {
		return new PuzzleScene2();
	}

	private PuzzleScene2() {
	}

	/**
	 * Copies the loaded puzzle data from the scene in eventData[0], which is expected to be one
	 * built by deserialize(). The arrays are shared with it, not copied.
	 */
	public final int dispatch(final GameContext canvas, final Object[] eventData) {
		final PuzzleScene2 source = (PuzzleScene2) eventData[0];
		backImage = source.backImage;
		pieceImages = source.pieceImages;
		initialSlots = source.initialSlots;
		pieceNumbers = source.pieceNumbers;
		posX = source.posX;
		posY = source.posY;
		cursorFrames = source.cursorFrames;
		cursorX = source.cursorX;
		cursorY = source.cursorY;
		neighborA = source.neighborA;
		neighborB = source.neighborB;
		answerOrder = source.answerOrder;
		answers = source.answers;
		return 1;
	}

	public final void updateScene() {
		cursor.setVisible(true);
		background.addChild(cursor);
	}

	public final void onFrame(final GameContext canvas) {
		String transition;
		// On "answer", a held piece is first dropped into the cursor's slot; if that slot is
		// taken, the check is skipped for this frame and the piece stays held.
		if ((transition = runTransition(canvas)).equals("answer")) {
			if (heldPiece != -1) {
				if (placed[cursorIndex] != -1) {
					return;
				}
				placed[cursorIndex] = heldPiece;
				pieces[placed[cursorIndex]].setPosition(posX[cursorIndex],
						posY[cursorIndex]);
				heldPiece = -1;
			}
			// Builds one comma-separated string with a cell per slot. A cell is "-" if any answer
			// has "-" in the field the slot goes to, "x" if the slot is empty, or else the piece's
			// number. Cells are reordered through answerOrder, which must be a permutation of
			// 0..posCount-1.
			// Example: placed {1,-1}, pieceNumbers {7,3}, answerOrder {1,0} gives "x,3".
			final String[] cells = new String[placed.length];
			for (int slot = 0; slot < placed.length; ++slot) {
				boolean isBlock = false;
				for (int k = 0; k < answers.length; ++k) {
					if (hasDash(answers[k], answerOrder[slot])) {
						isBlock = true;
						break;
					}
				}
				// A dash field in any answer wins over the slot's content, so such a slot matches
				// whatever is placed in it.
				final String cell = isBlock ? "-" : ((placed[slot] == -1) ? "x"
						: Integer.toString(pieceNumbers[placed[slot]]));
				cells[answerOrder[slot]] = cell;
			}
			String joined = "";
			for (int k = 0; k < cells.length; ++k) {
				if (k != 0) {
					joined = joined + ",";
				}
				joined = joined + cells[k];
			}
			boolean correct = false;
			for (int k = 0; k < answers.length; ++k) {
				if (joined.equals(answers[k])) {
					correct = true;
					break;
				}
			}
			if (correct) {
				showResult(canvas, true);
				return;
			}
			showResult(canvas, false);
		} else if (transition.equals("pre_return")) {
			cursor.setVisible(false);
		} else if (transition.equals("return")) {
			cursor.setVisible(false);
		} else if (transition.equals("reset")) {
			resetState();
			showPanels();
			updateScene();
		} else {
			// A press lifts the piece under the cursor, or drops the held one; dropping onto an
			// occupied slot swaps the two, so the old occupant becomes the held piece.
			if (canvas.isPressed(1048576)) {
				if (heldPiece == -1) {
					if (placed[cursorIndex] != -1) {
						heldPiece = placed[cursorIndex];
						// A held piece is drawn 10 pixels above its slot, and the same offset is
						// kept when the cursor moves.
						pieces[heldPiece].positionY = posY[cursorIndex] - 10;
						background.moveChild(pieces[heldPiece], 1);
						cursor.positionY = cursorY[cursorIndex];
						placed[cursorIndex] = -1;
						SoundManager.playOnce(1, sounds[1], 100);
						blinkTimer = 0;
					}
				} else {
					if (placed[cursorIndex] != -1) {
						final int temp = placed[cursorIndex];
						placed[cursorIndex] = heldPiece;
						pieces[placed[cursorIndex]].setPosition(
								posX[cursorIndex], posY[cursorIndex]);
						heldPiece = temp;
						pieces[heldPiece].positionY = posY[cursorIndex] - 10;
						background.moveChild(pieces[heldPiece], 1);
					} else {
						placed[cursorIndex] = heldPiece;
						pieces[placed[cursorIndex]].setPosition(
								posX[cursorIndex], posY[cursorIndex]);
						heldPiece = -1;
					}
					SoundManager.playOnce(1, sounds[1], 100);
				}
			} else {
				// With no press, findNeighbor picks the next slot from the current one and the two
				// neighbor tables; -1 leaves the cursor where it is.
				final int found = canvas.findNeighbor(cursorIndex, neighborB,
						neighborA, false);
				if (found != -1) {
					cursorIndex = found;
					cursor.setPosition(cursorX[cursorIndex],
							cursorY[cursorIndex]);
					cursor.setFlipMode(cursorFrames[cursorIndex]);
					if (heldPiece != -1) {
						pieces[heldPiece].setPosition(posX[cursorIndex],
								posY[cursorIndex] - 10);
					}
					SoundManager.playOnce(1, sounds[8], 100);
					blinkTimer = 0;
				}
			}
			// The cursor only bobs while the hand is empty; with a piece held it stays at its slot
			// position.
			if (heldPiece == -1) {
				GameContext.bobSprite(cursor, cursorX[cursorIndex],
						cursorY[cursorIndex], blinkTimer);
				++blinkTimer;
			}
		}
	}

	public final void setupScene(final FadeLayer layer) {
		stage = layer;
		// Sprites are built once and kept across later calls; only releaseResources() clears them.
		if (background == null) {
			background = FrameSprite.createFromImage(backImage);
		}
		if (pieces == null) {
			pieces = new FrameSprite[pieceImages.length];
			for (int i = 0; i < pieces.length; ++i) {
				pieces[i] = FrameSprite.createFromImage(pieceImages[i]);
			}
		}
		if (cursor == null) {
			cursor = FrameSprite.createFromImage(cursorImage);
			cursor.setVisible(false);
		}
		stage.setVisible(true);
		paused = false;
		// A fresh slot table is made on each setup, and resetState() fills it, so it must run
		// before onFrame() reads placed.
		placed = new int[posX.length];
	}

	public final void hidePanels() {
		if (!paused) {
			stage.setVisible(false);
		}
	}

	public final void resetState() {
		// Sprites are detached only when a stage has been set; after releaseResources() stage is
		// null and this step is skipped.
		if (stage != null) {
			stage.removeChild(background);
			for (int i = 0; i < pieces.length; ++i) {
				background.removeChild(pieces[i]);
			}
			background.removeChild(cursor);
		}
		// In states 9, 4 and 11 the board layout, held piece and cursor are left as they were;
		// only the detach and the paused flag apply.
		if (getState() != 9 && getState() != 4 && getState() != 11) {
			// Each slot gets the first piece whose starting slot it is, or -1. Example:
			// initialSlots {2,0} gives placed {1,-1,0} for three slots.
			for (int i = 0; i < placed.length; ++i) {
				placed[i] = -1;
				for (int j = 0; j < pieces.length; ++j) {
					if (initialSlots[j] == i) {
						placed[i] = j;
						break;
					}
				}
			}
			for (int i = 0; i < pieces.length; ++i) {
				pieces[i].setPosition(posX[initialSlots[i]],
						posY[initialSlots[i]]);
			}
			heldPiece = -1;
			blinkTimer = 0;
			// The cursor starts on the first slot whose two neighbor values are both 0; if none is
			// found, the cursor keeps its last position.
			for (int i = 0; i < posX.length; ++i) {
				if (neighborA[i] == 0 && neighborB[i] == 0) {
					cursorIndex = i;
					cursor.setPosition(cursorX[cursorIndex],
							cursorY[cursorIndex]);
					cursor.setFlipMode(cursorFrames[cursorIndex]);
					break;
				}
			}
		}
		paused = true;
	}

	public final void showPanels() {
		stage.setVisible(true);
		if (stage != null) {
			stage.addChildAt(background, BaseScene.originX,
					BaseScene.originY);
			stage.moveChild(background, -2);
			for (int i = 0; i < pieces.length; ++i) {
				background.addChild(pieces[i]);
			}
			if (heldPiece != -1) {
				background.addChild(pieces[heldPiece]);
			}
		}
		paused = false;
	}

	/**
	 * The images are disposed here too, so this instance cannot be set up again. A fresh one must
	 * come from deserialize().
	 */
	public final void releaseResources() {
		if (background != null) {
			background.release();
			background = null;
		}
		if (pieces != null) {
			for (int i = 0; i < pieces.length; ++i) {
				pieces[i].release();
			}
			pieces = null;
		}
		if (cursor != null) {
			cursor.release();
			cursor = null;
		}
		stage = null;
		placed = null;
		if (backImage != null) {
			backImage.dispose();
			backImage = null;
		}
		if (pieceImages != null) {
			for (int i = 0; i < pieceImages.length; ++i) {
				pieceImages[i].dispose();
			}
			pieceImages = null;
		}
		initialSlots = null;
		pieceNumbers = null;
		posX = null;
		posY = null;
		cursorFrames = null;
		cursorX = null;
		cursorY = null;
		neighborA = null;
		neighborB = null;
		answerOrder = null;
		answers = null;
	}

	/** カンマ区切りの index 番目の欄が "-" で終わるか */
	private static boolean hasDash(final String s, final int index) {
		// Counts commas to find field index and tests the character just before the comma that
		// ends it, or the string's last character for the final field. Example: "1,-,x" with index
		// 1 is true. An index past the last field, or an empty string, gives false.
		int field = 0;
		for (int i = 0; i < s.length(); ++i) {
			if (s.charAt(i) == ',') {
				if (field == index) {
					return s.charAt(i - 1) == '-';
				}
				++field;
			} else if (i == s.length() - 1 && index == field) {
				return s.charAt(i) == '-';
			}
		}
		return false;
	}

	public static Object deserialize(final ScriptLoader loader,
			final DataInputStream dis) {
		final PuzzleScene2 scene = create();
		try {
			// Stream order: one unused int, background image id, piece count, slot count, answer
			// count, then three ints per piece, eight ints per slot, and the answer strings.
			loader.readInt(dis);
			scene.backImage = loader.getImage(loader.readInt(dis));
			final int pieceCount = loader.readInt(dis);
			final int posCount = loader.readInt(dis);
			final int ansCount = loader.readInt(dis);
			scene.pieceImages = new Image[pieceCount];
			scene.initialSlots = new int[pieceCount];
			scene.pieceNumbers = new int[pieceCount];
			for (int i = 0; i < pieceCount; ++i) {
				scene.pieceImages[i] = loader.getImage(loader.readInt(dis));
				scene.initialSlots[i] = loader.readInt(dis);
				scene.pieceNumbers[i] = loader.readInt(dis);
			}
			scene.posX = new int[posCount];
			scene.posY = new int[posCount];
			scene.cursorFrames = new int[posCount];
			scene.cursorX = new int[posCount];
			scene.cursorY = new int[posCount];
			scene.neighborA = new int[posCount];
			scene.neighborB = new int[posCount];
			scene.answerOrder = new int[posCount];
			for (int i = 0; i < posCount; ++i) {
				scene.posX[i] = loader.readInt(dis);
				scene.posY[i] = loader.readInt(dis);
				scene.cursorFrames[i] = loader.readInt(dis);
				scene.cursorX[i] = loader.readInt(dis);
				scene.cursorY[i] = loader.readInt(dis);
				scene.neighborA[i] = loader.readInt(dis);
				scene.neighborB[i] = loader.readInt(dis);
				scene.answerOrder[i] = loader.readInt(dis);
			}
			scene.answers = new String[ansCount];
			for (int i = 0; i < ansCount; ++i) {
				scene.answers[i] = loader.readString(dis);
			}
		} catch (Exception e) {
			// Any failure while reading discards the partly filled scene and returns null, so
			// callers must check for null before passing the result to dispatch().
			return null;
		}
		return scene;
	}
}
