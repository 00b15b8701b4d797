package scene;

import static game.GameDriver.*;
import static scene.RoomSteps.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import game.Node;
import game.ResourceLoader2;
import nazo.ObjectItem;
import nazo.ScriptLoader;

/**
 * Steps shared by the riddle tests (not a test itself): reach a riddle, read it, play it. The
 * player's steps (new game, events to the hub, spots) are in RoomSteps.
 */
final class RiddleSteps {
	private RiddleSteps() {
	}

	static int fade() {
		return ctx().layer.fadeState;
	}

	/** A riddle built by {@link #openStage}, shown in place of the one EventPlayer builds. */
	private static BaseScene built;

	/** The riddle screen on show (built by EventPlayer or openStage, not yet released), or null. */
	static BaseScene riddle() {
		Object s = built != null ? built : field(EV, "subScene");
		return s instanceof BaseScene && ((BaseScene) s).stageScript != null && field(s, "questionPanel") != null
				? (BaseScene) s : null;
	}

	static int state() {
		BaseScene r = riddle();
		return r == null ? -1 : r.getState();
	}

	/** From the hub, as a spot does: marks the event, lets EventPlayer play it up to its riddle. */
	static BaseScene playEvent(int event) throws Exception {
		waitFor("the hub", 10, RoomSteps::inHub);
		ctx().stateBuffer.setMark(event);
		ctx().setScene(EV);
		return untilRiddle(event);
	}

	/** From the hub as the player goes: the event's spot (RoomSteps.playSpot), then to its riddle. */
	static BaseScene playSpotToRiddle(int event) throws Exception {
		playSpot(event);
		return untilRiddle(event);
	}

	/**
	 * A stage built here: riddle n's file with its screen (the obj chunk, the last) made of these
	 * values, a String written as str and an Integer as int (see data/chunks), set on screen in
	 * place of the scene shown, as EventPlayer sets a riddle.
	 */
	static BaseScene openStage(int n, Object... screen) throws Exception {
		String name = String.format("%03d.dat", n);
		ResourceLoader2 pack = new ResourceLoader2();
		pack.load(new String[] { "nazo.dat", name });
		byte[] file = pack.getBytes(name);
		int at = 0;
		while (!new String(file, at, 3, "US-ASCII").equals("obj")) {
			at += 7 + ByteBuffer.wrap(file, at + 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}
		ByteArrayOutputStream obj = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(obj);
		for (Object v : screen) {
			if (v instanceof String) {
				byte[] b = ((String) v).getBytes("Shift_JIS");
				o.writeShort(Short.reverseBytes((short) b.length));
				o.write(b);
			} else {
				o.writeInt(Integer.reverseBytes((Integer) v));
			}
		}
		ByteArrayOutputStream stage = new ByteArrayOutputStream();
		stage.write(file, 0, at + 3);
		new DataOutputStream(stage).writeInt(Integer.reverseBytes(obj.size()));
		obj.writeTo(stage);
		BaseScene s = (BaseScene) ScriptLoader.load(ctx().layer, pack.getBytes("nazo.dat"), stage.toByteArray(), 0);
		pack.release();
		built = s;
		ctx().setScene(s);
		waitFor("the built riddle", 15, () -> riddle() == s);
		return s;
	}

	/** Presses Select through the event's text until its riddle (stage = event) shows. */
	static BaseScene untilRiddle(int event) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (riddle() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("event " + event + " did not open its riddle");
			}
			press(SELECT);
		}
		return riddle();
	}

	/** A page (question, intro or result) shows and waits for Select. */
	static boolean pageWaits() {
		BaseScene r = riddle();
		if (r == null || fade() != 0) {
			return false;
		}
		ObjectItem pages;
		switch (r.getState()) {
		case 0:
			pages = (ObjectItem) field(r, "questionPanel");
			break;
		case 13:
			pages = (ObjectItem) field(r, "introItem");
			break;
		case 5:
			pages = ((ObjectItem[]) field(r, "resultPanels"))[intField(r, "resultIndex")];
			break;
		default:
			return false;
		}
		return pages.selected < pages.count && pages.getItem(pages.selected).state == -2;
	}

	/** Presses Select whenever a page waits for it, until done. */
	static void pagesUntil(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out paging to " + what);
			}
			if (pageWaits()) {
				press(SELECT);
			} else {
				Thread.sleep(30);
			}
		}
	}

	/** Presses a key (again after a while) until done: menus take keys once the cursor shows. */
	static void pressUntil(int key, String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out pressing for " + what);
			}
			press(key);
			for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
				Thread.sleep(30);
			}
		}
	}

	/** Waits until the riddle has run n more frames (the keys pressed so far are taken). */
	static void frames(int n) throws Exception {
		BaseScene r = riddle();
		long at = (Long) field(r, "frameCount");
		waitFor(n + " frames", 10, () -> (Long) field(r, "frameCount") >= at + n);
	}

	/** The child the parent draws last, over all the others. */
	static Node front(Node parent) {
		Node n = (Node) field(parent, "firstChild");
		for (Node next; (next = (Node) field(n, "nextSibling")) != null;) {
			n = next;
		}
		return n;
	}

	/** Through the question pages to the main menu. */
	static void toMenu() throws Exception {
		pagesUntil("the main menu", () -> state() == 1 && fade() == 0);
	}

	/** Main menu key 2 (answer), through an intro if any, until the screen takes the answer. */
	static void answer() throws Exception {
		press(2);
		waitFor("the answer", 10, () -> state() == 2 || state() == 13);
		pagesUntil("answering", () -> state() == 2 && fade() == 0);
	}

	/** After a wrong answer: through its result to the retry menu. */
	static void wrongToRetry() throws Exception {
		pagesUntil("the retry menu", () -> state() == 8 && fade() == 0);
	}

	/** Retry menu: retry (its first button), then the question pages again to the main menu. */
	static void retry() throws Exception {
		pressUntil(SELECT, "retry", () -> state() == 0);
		toMenu();
	}

	/** After the right answer: through its result (score) to the result menu, exit, the event on. */
	static void rightToEvent(int event) throws Exception {
		pagesUntil("the result menu", () -> state() == 6 && fade() == 0);
		press(2);
		waitFor("the riddle to end", 15, () -> riddle() == null);
		playEventToHub("event " + event + " after its riddle");
	}
}
