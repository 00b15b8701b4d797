/*
 * Runs a link puzzle on a board of cells, each with a screen position and a grid row and column.
 * deserialize reads the board, and dispatch copies it into the instance that is played. On a
 * reset, resetState, showPanels and updateScene run in that order: they clear the board, place the
 * cursor on the cell at row 0, column 0, and attach the cursor. Each frame onFrame moves the
 * cursor to a grid neighbour through stepTo; in mode 1 each move toggles a link between the two
 * cells, kept as a "low,high" index string in placedPairs with a matching line in lineSegments at
 * the same index. When the transition returns "answer", the placed links are compared with answers
 * and the result is shown.
 */
package scene;

import com.nttdocomo.ui.Image;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.LineShape;
import game.SoundManager;
import nazo.ScriptLoader;

import java.io.DataInputStream;

public final class ClueBoardScene extends BaseScene {
	private FrameSprite background = null;
	private FrameSprite cursorSprite = null;
	private LineShape[] lineSegments = null;
	private FadeLayer layer = null;
	/**
	 * Set by resetState and cleared by setupScene and showPanels; while it is set, hidePanels
	 * leaves the layer visible.
	 */
	private boolean paused;
	/**
	 * Either 0 or 1; it selects the cursor offset in cursorOffsets, and cursor moves add or remove
	 * links only in mode 1.
	 */
	private int mode;
	private final int[] cursorOffsets = new int[]{-16, -11}; // Cursor Y offset per mode.
	private int selectedIndex;
	/**
	 * Counts frames spent in mode 0; mode toggles and cursor moves reset it to 0.
	 */
	private int idleTicks;
	/**
	 * Links placed so far as "low,high" cell indices with the lower index first; entry k pairs
	 * with lineSegments[k], and both arrays are rebuilt on every change.
	 */
	private String[] placedPairs;
	private Image image;
	private int[] cellX; // Screen X position of each puzzle cell.
	private int[] cellY; // Screen Y position of each puzzle cell.
	private int[] rows; // Row coordinate of each cell.
	private int[] cols; // Column coordinate of each cell.
	private String[] answers; // Pairs that must all be placed correctly.
	private String[] crossedPairs; // Pairs that cannot be linked.
	private String[] lockedPairs; // Pairs the cursor cannot move across.

	/** Creates a new, empty instance. */
	public static ClueBoardScene create() {
		return new ClueBoardScene();
	}

	private ClueBoardScene() {
	}

	/** Copies the loaded board data from the instance in args[0]. */
	public final int dispatch(GameContext canvas, Object[] args) {
		ClueBoardScene prev;
		// The arrays are shared with the previous instance, not copied, so both instances see the
		// same board data.
		this.image = (prev = (ClueBoardScene) args[0]).image;
		this.cellX = prev.cellX;
		this.cellY = prev.cellY;
		this.rows = prev.rows;
		this.cols = prev.cols;
		this.answers = prev.answers;
		this.crossedPairs = prev.crossedPairs;
		this.lockedPairs = prev.lockedPairs;
		return 1;
	}

	/** Handles one frame of input for the clue board. */
	public final void onFrame(GameContext canvas) {
		String next;
		// runTransition decides the frame's action; any value other than "answer", "pre_return",
		// "return" or "reset" means normal input.
		if (!(next = this.runTransition(canvas)).equals("answer")) {
			int pressedKeys;
			if (next.equals("pre_return")) {
				this.cursorSprite.setVisible(false);
			} else if (next.equals("return")) {
				this.cursorSprite.setVisible(false);
			} else if (next.equals("reset")) {
				// Order matters: resetState detaches the sprites and clears the links, showPanels
				// re-adds the background to the layer, and updateScene then re-attaches the
				// visible cursor to it.
				this.resetState();
				this.showPanels();
				this.updateScene();
			} else {
				// This key toggles between mode 0 and mode 1 and moves the cursor to that mode's Y
				// offset without changing the cell.
				if (canvas.isPressed(1048576)) {
					switch (this.mode) {
						case 0:
							this.mode = 1;
							break;
						case 1:
							this.mode = 0;
							break;
						default:
							break;
					}

					this.cursorSprite.positionY = this.cursorScreenY();
					SoundManager.playOnce(1, this.sounds[1], 100);
					this.idleTicks = 0;
				} else {
					pressedKeys = canvas.getPressedKeys();
					// Each direction bit asks stepTo for the cell one row or column away; several
					// bits in one frame run one after another, each starting from the cell the
					// previous step reached.
					if ((pressedKeys & 131072) != 0) {
						this.stepTo(this.cols[this.selectedIndex], this.rows[this.selectedIndex] - 1);
					}

					if ((pressedKeys & 524288) != 0) {
						this.stepTo(this.cols[this.selectedIndex], this.rows[this.selectedIndex] + 1);
					}

					if ((pressedKeys & 262144) != 0) {
						this.stepTo(this.cols[this.selectedIndex] + 1, this.rows[this.selectedIndex]);
					}

					if ((pressedKeys & 65536) != 0) {
						this.stepTo(this.cols[this.selectedIndex] - 1, this.rows[this.selectedIndex]);
					}
				}

				if (this.mode == 0) {
					++this.idleTicks;
				}
			}
		} else if (this.placedPairs.length != this.answers.length) {
			// A different number of placed links fails at once.
			this.showResult(canvas, false);
		} else {
			// With equal counts, each answer found in placedPairs adds one match, and placedPairs
			// holds no duplicates because placing a link twice removes it, so order does not
			// matter: answers {"0,1","1,2"} against placed {"1,2","0,1"} gives 2 matches and a
			// success.
			int matches = 0;

			for (int i = 0; i < this.answers.length; ++i) {
				for (int j = 0; j < this.placedPairs.length; ++j) {
					if (this.answers[i].equals(this.placedPairs[j])) {
						++matches;
					}
				}
			}

			if (matches == this.answers.length) {
				this.showResult(canvas, true);
			} else {
				this.showResult(canvas, false);
			}
		}
	}

	/**
	 * The cursor sits 9 pixels left of the cell's X position.
	 */
	private int cursorScreenX() {
		return this.cellX[this.selectedIndex] - 9;
	}

	/**
	 * Mode 0 draws the cursor 16 pixels above the cell's Y, mode 1 11 pixels above.
	 */
	private int cursorScreenY() {
		return this.cellY[this.selectedIndex] + this.cursorOffsets[this.mode];
	}

	/**
	 * Looks for the cell whose column is x and whose row is y; if there is none, such as past the
	 * board edge, nothing changes. The link key puts the smaller index first, so a move between
	 * cells 3 and 1 gives "1,3" in either direction. A key in lockedPairs stops the move with no
	 * sound. In mode 1 a key in crossedPairs leaves the links unchanged but the cursor still
	 * moves; otherwise an existing link is removed and a missing one is added.
	 */
	private void stepTo(int x, int y) {
		for (int i = 0; i < this.cellX.length; ++i) {
			if (this.rows[i] == y && this.cols[i] == x) {
				int low;
				int high;
				if (this.selectedIndex < i) {
					low = this.selectedIndex;
					high = i;
				} else {
					low = i;
					high = this.selectedIndex;
				}

				String link = new StringBuffer().append(low).append(",").append(high).toString();
				boolean canLink = true;

				for (int j = 0; j < this.lockedPairs.length; ++j) {
					if (link.equals(this.lockedPairs[j])) {
						canLink = false;
						break;
					}
				}

				if (canLink) {
					if (this.mode == 1) {
						boolean canAdd = true;

						for (int cIdx = 0; cIdx < this.crossedPairs.length; ++cIdx) {
							if (link.equals(this.crossedPairs[cIdx])) {
								canAdd = false;
								break;
							}
						}

						if (canAdd) {
							boolean noConnection = true;
							int pairIdx = 0;

							// Removing the same index from placedPairs and lineSegments keeps the
							// two arrays aligned.
							while (pairIdx < this.placedPairs.length) {
								if (this.placedPairs[pairIdx].equals(link)) {
									this.background.removeChild(this.lineSegments[pairIdx]);
									this.placedPairs = removeString(this.placedPairs, pairIdx);
									this.lineSegments = removeLine(this.lineSegments, pairIdx);
									noConnection = false;
									break;
								}
								++pairIdx;
							}

							if (noConnection) {
								// Both append helpers put the new item at index 0, so the new line
								// is lineSegments[0] and pairs with placedPairs[0]; the line runs
								// from cell low's position to cell high's.
								this.placedPairs = appendString(this.placedPairs, link);
								this.lineSegments = appendLine(this.lineSegments,
										LineShape.createLine(this.cellX[low],
												this.cellY[low],
												this.cellX[high],
												this.cellY[high],
												255,
												0,
												0));
								this.background.addChild(this.lineSegments[0]);
								this.background.moveChild(this.lineSegments[0], -1);
							}
						}

						SoundManager.playOnce(1, this.sounds[8], 100);
					} else {
						SoundManager.playOnce(1, this.sounds[8], 100);
					}

					// The cursor moves in either mode once the locked check passes.
					this.selectedIndex = i;
					this.cursorSprite.setPosition(this.cursorScreenX(), this.cursorScreenY());
					this.idleTicks = 0;
					return;
				}
				return;
			}
		}
	}

	/**
	 * Returns a new array one longer, with val at index 0 and the old entries shifted up by one;
	 * an empty input gives a one-element array. Example: ["a","b"] with "c" gives ["c","a","b"].
	 */
	private static String[] appendString(String[] arr, String val) {
		if (arr.length == 0) {
			return new String[]{val};
		} else {
			String[] copy = new String[arr.length];
			System.arraycopy(arr, 0, copy, 0, arr.length);
			String[] result = new String[copy.length + 1];
			result[0] = val;
			System.arraycopy(copy, 0, result, 1, copy.length);
			return result;
		}
	}

	/**
	 * Same as appendString for line shapes, so lines and link strings are always prepended
	 * together.
	 */
	private static LineShape[] appendLine(LineShape[] arr, LineShape val) {
		if (arr.length == 0) {
			return new LineShape[]{val};
		} else {
			LineShape[] copy = new LineShape[arr.length];
			System.arraycopy(arr, 0, copy, 0, arr.length);
			LineShape[] result = new LineShape[copy.length + 1];
			result[0] = val;
			System.arraycopy(copy, 0, result, 1, copy.length);
			return result;
		}
	}

	/**
	 * Returns a new array without the entry at index, keeping the order of the rest; a one-element
	 * array gives an empty one. Example: removing index 1 from ["a","b","c"] copies "a", then one
	 * entry from index 2, giving ["a","c"].
	 */
	private static String[] removeString(String[] arr, int index) {
		if (arr.length == 1) {
			return new String[0];
		} else {
			String[] copy = new String[arr.length];
			System.arraycopy(arr, 0, copy, 0, arr.length);
			String[] result = new String[copy.length - 1];
			if (index == 0) {
				System.arraycopy(copy, 1, result, 0, result.length);
			} else if (index == result.length) {
				System.arraycopy(copy, 0, result, 0, result.length);
			} else {
				System.arraycopy(copy, 0, result, 0, index);
				System.arraycopy(copy, index + 1, result, index, result.length - index);
			}

			return result;
		}
	}

	/**
	 * Same removal as removeString, applied to line shapes so the two lists stay in step.
	 */
	private static LineShape[] removeLine(LineShape[] arr, int index) {
		if (arr.length == 1) {
			return new LineShape[0];
		} else {
			LineShape[] copy = new LineShape[arr.length];
			System.arraycopy(arr, 0, copy, 0, arr.length);
			LineShape[] result = new LineShape[copy.length - 1];
			if (index == 0) {
				System.arraycopy(copy, 1, result, 0, result.length);
			} else if (index == result.length) {
				System.arraycopy(copy, 0, result, 0, result.length);
			} else {
				System.arraycopy(copy, 0, result, 0, index);
				System.arraycopy(copy, index + 1, result, index, result.length - index);
			}

			return result;
		}
	}

	/**
	 * Builds the background and cursor sprites only on the first call, so later calls keep them;
	 * lineSegments and placedPairs start empty together only while lineSegments is still null.
	 */
	public final void setupScene(FadeLayer layer) {
		this.layer = layer;
		if (this.background == null) {
			this.background = FrameSprite.createFromImage(this.image);
		}

		if (this.cursorSprite == null) {
			this.cursorSprite = FrameSprite.createFromImage(cursorImage);
			this.cursorSprite.setVisible(false);
		}

		if (this.lineSegments == null) {
			this.lineSegments = new LineShape[0];
			this.placedPairs = new String[0];
		}

		this.layer.setVisible(true);
		this.paused = false;
	}

	/**
	 * A paused scene, as left by resetState, keeps its layer visible.
	 */
	public final void hidePanels() {
		if (!this.paused) {
			this.layer.setVisible(false);
		}
	}

	/**
	 * Needs setupScene to have run first, because it positions cursorSprite. When a layer is set,
	 * it detaches the background, the cursor and every line before emptying lineSegments. If no
	 * cell has row 0 and column 0, selectedIndex keeps its old value.
	 */
	public final void resetState() {
		if (this.layer != null) {
			this.layer.removeChild(this.background);
			this.background.removeChild(this.cursorSprite);
			if (this.lineSegments != null) {
				for (int i = 0; i < this.lineSegments.length; ++i) {
					this.background.removeChild(this.lineSegments[i]);
				}

				this.lineSegments = new LineShape[0];
			}
		}

		this.mode = 0;
		this.idleTicks = 0;

		// The cursor starts on the cell at row 0, column 0.
		for (int i = 0; i < this.cellX.length; ++i) {
			if (this.rows[i] == 0 && this.cols[i] == 0) {
				this.selectedIndex = i;
				this.cursorSprite.setPosition(this.cursorScreenX(), this.cursorScreenY());
				this.cursorSprite.setFlipMode(2);
				break;
			}
		}

		if (this.placedPairs != null) {
			this.placedPairs = new String[0];
		}

		this.paused = true;
	}

	/**
	 * Re-adds the background at the scene origin and moves it within the layer's children;
	 * updateScene must follow to attach the cursor.
	 */
	public final void showPanels() {
		this.layer.setVisible(true);
		if (this.layer != null) {
			this.layer.addChildAt(this.background, BaseScene.originX, BaseScene.originY);
			this.layer.moveChild(this.background, -2);
		}

		this.paused = false;
	}

	public final void updateScene() {
		this.cursorSprite.setVisible(true);
		this.background.addChild(this.cursorSprite);
	}

	/**
	 * Releases the sprites, disposes the image and drops the board arrays, so the instance needs
	 * new board data before resetState can run again.
	 */
	public final void releaseResources() {
		if (this.background != null) {
			this.background.release();
			this.background = null;
		}

		if (this.cursorSprite != null) {
			this.cursorSprite.release();
			this.cursorSprite = null;
		}

		this.lineSegments = null;
		this.layer = null;
		this.placedPairs = null;
		if (this.image != null) {
			this.image.dispose();
			this.image = null;
		}

		this.cellX = null;
		this.cellY = null;
		this.rows = null;
		this.cols = null;
		this.answers = null;
	}

	/** Reads the board data from the stream; returns null if reading fails. */
	public static Object deserialize(ScriptLoader loader, DataInputStream stream) {
		// Read order is the file layout: a string, an int passed to getImage, then the cell,
		// answer, crossed and locked counts, four ints per cell, and last the three string lists.
		// A negative count throws and so gives null.
		ClueBoardScene scene = create();
		try {
			// The first string is read but not used.
			loader.readString(stream);
			scene.image = loader.getImage(loader.readInt(stream));
			int cellCount = loader.readInt(stream);
			int answerCount = loader.readInt(stream);
			int crossedCount = loader.readInt(stream);
			int lockedCount = loader.readInt(stream);
			scene.cellX = new int[cellCount];
			scene.cellY = new int[cellCount];
			scene.rows = new int[cellCount];
			scene.cols = new int[cellCount];
			// Each cell record is x, y, row and column, in that order.
			for (int i = 0; i < cellCount; i++) {
				scene.cellX[i] = loader.readInt(stream);
				scene.cellY[i] = loader.readInt(stream);
				scene.rows[i] = loader.readInt(stream);
				scene.cols[i] = loader.readInt(stream);
			}
			// stepTo builds link keys as "low,high" with the smaller cell index first, so answer,
			// crossed and locked entries only match when they are written the same way.
			scene.answers = new String[answerCount];
			for (int i = 0; i < answerCount; i++) {
				scene.answers[i] = loader.readString(stream);
			}
			scene.crossedPairs = new String[crossedCount];
			for (int i = 0; i < crossedCount; i++) {
				scene.crossedPairs[i] = loader.readString(stream);
			}
			scene.lockedPairs = new String[lockedCount];
			for (int i = 0; i < lockedCount; i++) {
				scene.lockedPairs[i] = loader.readString(stream);
			}
		} catch (Exception e) {
			scene = null;
		}
		return scene;
	}
}
