package scene;

import static game.GameDriver.*;
import static scene.RoomSteps.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import data.SaveData;
import game.Node;

/** Steps shared by the storeroom tests (not a test itself): keys on LightPuzzleScene. */
final class StoreroomSteps {
	static final LightPuzzleScene STORE = LightPuzzleScene.getInstance();
	/** LightPuzzleScene states: play, item bar, reset dialog, hint panel (the note), hammer, tutorial, leaving. */
	static final int PLAY = 1, BAR = 2, RESET = 3, HINT = 5, HAMMER = 6, TUTORIAL = 10, EXIT = 99;

	private StoreroomSteps() {
	}

	/**
	 * Saves a board (rows 1-7, columns 1-9: '.' empty, digits the codes; the light starts above
	 * column 1, as in the shipped stage) and the pieces, as the storeroom reads them on a visit.
	 */
	static void saveBoard(String[] rows, int... pieces) {
		SaveData save = ctx().saveData;
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 11; c++) {
				int v = c == 0 || c == 10 ? 10 : r == 0 || r == 8 ? 11 : rows[r - 1].charAt(c - 1) - '0';
				save.setMapCell(r, c, r == 0 && c == 1 ? 1 : Math.max(v, 0));
			}
		}
		for (int i = 0; i < 20; i++) {
			save.setActiveSlot(i, i < pieces.length ? pieces[i] : 0);
		}
		save.clearPending();
	}

	static int state() {
		return intField(STORE, "state");
	}

	static int[][] board() {
		return (int[][]) field(STORE, "board");
	}

	static int cell(int row, int col) {
		return board()[row][col];
	}

	static int[] bar() {
		return (int[]) field(STORE, "itemList");
	}

	/** The non-zero saved storeroom pieces, sorted. */
	static int[] savedPieces() {
		int[] p = new int[20];
		for (int i = 0; i < 20; i++) {
			p[i] = ctx().saveData.getActiveSlot(i);
		}
		return Arrays.stream(p).filter(v -> v != 0).sorted().toArray();
	}

	/** Presses the key until the condition holds, allowing a second after each press. */
	static void pressUntil(String what, int key, int tries, BooleanSupplier done) throws Exception {
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			press(key);
			long end = System.currentTimeMillis() + 1000;
			while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		waitFor(what, 1, done);
	}

	/**
	 * Plays the event on screen until done holds: Select whenever it waits for a key, and the
	 * second option at a choice (event 0's way on).
	 */
	static void playEvent(String what, BooleanSupplier done) throws Exception {
		EventPlayer ev = EventPlayer.getInstance();
		long end = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the event did not lead to " + what);
			}
			int s = intField(ev, "state");
			if (s == 70) {
				press(intField(ev, "choiceIndex") != 1 ? DOWN : SELECT);
			} else if (s == 8 || s == 12 || s == 22) {
				press(SELECT);
			} else {
				Thread.sleep(20);
			}
		}
	}

	/** Waits until the board takes keys: play state, faded in, no animation running. */
	static void idle() throws Exception {
		String[] busy = { "finishing", "puttingBack", "retreating", "rotating" };
		BooleanSupplier ready = () -> state() == PLAY && ctx().layer.fadeState == 0
				&& Arrays.stream(busy).noneMatch(f -> (Boolean) field(STORE, f));
		try {
			// twice, a frame apart, so that the frame that reached play has finished its work
			waitFor("the storeroom to take keys", 20, ready);
			Thread.sleep(60);
			waitFor("the storeroom to take keys", 20, ready);
		} catch (AssertionError e) {
			StringBuilder b = new StringBuilder("state " + state() + " fade " + ctx().layer.fadeState);
			for (String f : busy) b.append(' ').append(f).append(' ').append(field(STORE, f));
			throw new AssertionError(b.toString(), e);
		}
	}

	/** Moves the board cursor to cursor cell (col, row), that is board cell (2 row + 1, 2 col + 1). */
	static void cursorTo(int col, int row) throws Exception {
		idle();
		while (intField(STORE, "selectCol") != col) {
			int c = intField(STORE, "selectCol");
			pressUntil("the cursor column", c < col ? RIGHT : LEFT, 3, () -> intField(STORE, "selectCol") != c);
		}
		while (intField(STORE, "selectRow") != row) {
			int r = intField(STORE, "selectRow");
			pressUntil("the cursor row", r < row ? DOWN : UP, 3, () -> intField(STORE, "selectRow") != r);
		}
	}

	/** The bar index under the item cursor, as the scene computes it. */
	static int barIndex() {
		return intField(STORE, "slotIndex") + intField(STORE, "scrollOffset") - intField(STORE, "scrollPixel") / 48;
	}

	/** Opens the item bar (Down past the bottom row) and takes the piece with this inventory code. */
	static void take(int code) throws Exception {
		cursorTo(intField(STORE, "selectCol"), 3);
		pressUntil("the item bar", DOWN, 3, () -> state() == BAR);
		int want = Arrays.stream(bar()).boxed().toList().indexOf(code);
		while (barIndex() != want) {
			int at = barIndex();
			waitFor("the item cursor to stop", 5, StoreroomSteps::barCursorStill);
			pressUntil("the item cursor", at < want ? RIGHT : LEFT, 3, () -> barIndex() != at);
		}
		waitFor("the item cursor to stop", 5, StoreroomSteps::barCursorStill);
		pressUntil("the piece", SELECT, 3, () -> state() != BAR);
	}

	private static boolean barCursorStill() {
		Node c = ((Node[]) field(STORE, "sprites"))[24];
		return c.positionX == ((int[]) field(STORE, "scrollXItems"))[intField(STORE, "slotIndex")];
	}

	/** Presses a key in play and gives the game a few frames to act on it. */
	static void key(int key) throws Exception {
		idle();
		press(key);
		Thread.sleep(150);
	}

	/** Waits until the beam head stops moving and returns {row, col}. */
	static int[] beamHead() throws Exception {
		int[] last = { -1, -1, -1 };
		long still = System.currentTimeMillis();
		long end = still + 10000;
		while (System.currentTimeMillis() < end) {
			int[] now = { intField(STORE, "curRow"), intField(STORE, "curCol"), intField(STORE, "beamLength") };
			if (!Arrays.equals(now, last)) {
				last = now;
				still = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - still > 600) {
				return new int[] { now[0], now[1] };
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the beam did not settle");
	}

	static boolean lampLit() {
		return (Boolean) field(STORE, "goalReached");
	}
}
