package scene;

import static game.GameDriver.*;

import java.util.function.BooleanSupplier;

import game.GameContext;
import nazo.ObjectItem;

/** Steps shared by the riddle tests (not a test itself): reach a riddle, read it, play it. */
final class RiddleSteps {
	private RiddleSteps() {
	}

	static final EventPlayer EV = EventPlayer.getInstance();

	static GameContext ctx() {
		return GameContext.getInstance();
	}

	static int fade() {
		return ctx().layer.fadeState;
	}

	static boolean inHub() {
		RoomMapScene hub = RoomMapScene.getInstance();
		return field(hub, "background") != null && intField(hub, "sceneState") == 3;
	}

	/** From the boot: New game on the title, then event 0 (second option at its choice) to the hub. */
	static void newGameToHub() throws Exception {
		toTitleMenu();
		press(SELECT);
		untilHub("event 0");
	}

	/** Presses Select through the event on screen (the second option at a choice) until the hub. */
	static void untilHub(String what) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (!inHub()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + " did not lead to the room hub");
			}
			if (field(RoomMapScene.getInstance(), "background") != null) {
				Thread.sleep(50);
			} else {
				press(intField(EV, "state") == 70 && intField(EV, "choiceIndex") != 1 ? DOWN : SELECT);
			}
		}
	}

	/** The riddle screen on show (built by EventPlayer, not yet released), or null. */
	static BaseScene riddle() {
		Object s = field(EV, "subScene");
		return s instanceof BaseScene && ((BaseScene) s).stageScript != null && field(s, "questionPanel") != null
				? (BaseScene) s : null;
	}

	static int state() {
		BaseScene r = riddle();
		return r == null ? -1 : r.getState();
	}

	/** From the hub, as a spot does: marks the event, lets EventPlayer play it up to its riddle. */
	static BaseScene playEvent(int event) throws Exception {
		waitFor("the hub", 10, RiddleSteps::inHub);
		ctx().saveData.setMark(event);
		ctx().setScene(EV);
		return untilRiddle(event);
	}

	/** From the hub as the player goes: investigate (key 1), the cursor to the event's spot, Select. */
	static BaseScene playSpot(int event) throws Exception {
		waitFor("the hub", 10, RiddleSteps::inHub);
		press(1);
		EpisodeScene ep = EpisodeScene.getInstance();
		waitFor("investigate", 10, () -> field(ep, "background") != null && intField(ep, "state") == 1);
		int[] xs = ctx().saveData.getItemXs(), ys = ctx().saveData.getItemYs();
		int spot = -1;
		for (int i = 0; i < ctx().saveData.getItemCount(); i++) {
			if (ctx().saveData.getItemKind(i) == 0 && ctx().saveData.getItemId(i) == event) {
				spot = i;
			}
		}
		for (int n = 0; n < 8 && intField(ep, "selectedIndex") != spot; n++) {
			int at = intField(ep, "selectedIndex");
			press(xs[spot] > xs[at] ? RIGHT : xs[spot] < xs[at] ? LEFT : ys[spot] > ys[at] ? DOWN : UP);
		}
		press(SELECT);
		return untilRiddle(event);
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
		untilHub("event " + event + " after its riddle");
	}
}
