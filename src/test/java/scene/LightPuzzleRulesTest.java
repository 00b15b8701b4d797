/*
 * Each test writes its own board and held pieces with enter, opens the storeroom, then moves the
 * cursor and places, lifts or swaps pieces with the StoreroomSteps helpers. After each step it
 * checks the cells, the held tile, the item bar and beamHead, the last cell the traced light
 * reaches. On a board, tile 2 is the lamp and 7 a hole; 9 stops the light until the hammer breaks
 * it. The cursorTo(a, b) calls here land on board row 1 + 2b and column 1 + 2a, so cursorTo(2, 2)
 * reaches row 5, column 5. @Order sets the run order, so the method ordered 3 runs before the one
 * written above it.
 */
package scene;

import static game.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static scene.RoomSteps.*;
import static scene.StoreroomSteps.*;

import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.Node;

/**
 * The rules the storeroom rests on, each on a board of its own: the scene restores a saved board
 * (as on every visit after the first), traces the light from the shipped start (row 0, column 1,
 * going down) and takes the player's keys. The stage counts as cleared (power 3), so lighting the
 * lamp does not leave the scene.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LightPuzzleRulesTest {
	/** Saves the board (rows 1-7, columns 1-9: '.' empty, digits the codes) and the pieces, then opens the storeroom. */
	private static void enter(String[] rows, int... pieces) throws Exception {
		// With home null, toTitleMenu first reaches the game. Otherwise key 2 closes the storeroom
		// left open by the previous test, and the wait for itemList to go null keeps the new board
		// from being saved while that scene is still up.
		if (home == null) {
			toTitleMenu();
		} else {
			key(2);
			waitFor("the storeroom to close", 10, () -> field(STORE, "itemList") == null);
		}
		saveBoard(rows, pieces);
		ctx().saveData.setPower(3);
		ctx().setScene(STORE);
		// Waits for the scene to settle, so the beam has been traced before the assertions read
		// it.
		idle();
	}

	@Test
	@Order(1)
	void eachMirrorTurnsTheLightItsOwnWayIntoTheLamp() throws Exception {
		// down-right 6, right-down 5, down-left 3, left-up 6, up-right 4, right-up 3, up-left 5,
		// left-down 4: every face of every mirror once, ending on the lamp at row 5, column 5
		enter(new String[] { "6.5.4.5..", ".........", "4.....3..", ".........", "6.3.2....", ".........", "........." });
		assertArrayEquals(new int[] { 5, 5 }, beamHead());
		assertTrue(lampLit());
	}

	@Test
	@Order(2)
	void mirrorBacksBlocksAndWallsStopTheLightAndTheHammerBreaksABlock() throws Exception {
		enter(new String[] { ".........", ".........", "4........", ".........", "7........", "9........", "........." }, 1, 2, 3, 4, 5, 6);
		// The mirror 4 at row 3, column 1 faces the light with its back, so the beam ends one cell
		// above it at row 2.
		assertArrayEquals(new int[] { 2, 1 }, beamHead(), "stopped by the back of a mirror");

		cursorTo(0, 1);
		key(SELECT);
		assertEquals(4, intField(STORE, "heldTile"), "the mirror lifted");
		assertArrayEquals(new int[] { 5, 1 }, beamHead(), "traced again, through the hole, stopped by the block");
		cursorTo(4, 0);
		key(SELECT);
		// cursorTo(4, 0) is row 1, column 9, an empty cell, so the lifted mirror goes down there.
		assertEquals(4, cell(1, 9), "the mirror put down on an empty cell");

		take(6); // the sixth piece: the bar scrolls
		assertEquals(HAMMER, state());
		press(SELECT);
		// There is no state change to wait for, so a fixed pause gives the scene time to handle
		// Select before the test checks that the hammer is still held.
		Thread.sleep(500);
		assertEquals(HAMMER, state(), "no block under the hammer: it stays in hand");
		for (int k : new int[] { LEFT, LEFT, DOWN, DOWN }) {
			press(k);
		}
		// Two lefts and two downs bring the cursor onto the block at row 6, column 1.
		assertEquals(6, intField(STORE, "cursorRow"));
		assertEquals(1, intField(STORE, "cursorCol"));
		press(SELECT);
		idle();
		assertEquals(0, cell(6, 1), "the block broken");
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, bar(), "the hammer used up");
		// With the block gone, the beam runs down column 1 through the hole at row 5 to the bottom
		// row, 7.
		assertArrayEquals(new int[] { 7, 1 }, beamHead(), "stopped by the floor");
	}

	@Test
	@Order(4)
	void backFromTheNoteTheItemBarShowsOnlyThePiecesHeld() throws Exception {
		enter(new String[] { ".........", ".........", ".........", ".........", ".........", ".........", "........." }, 1, 2);
		cursorTo(0, 3);
		pressUntil("the item bar", DOWN, 3, () -> state() == BAR);
		pressUntil("the hint panel", 5, 3, () -> state() == HINT);
		// Sprite 15 is the hint panel; the test waits for it to show and for the fade to finish,
		// so the Select below closes the note rather than being lost mid-fade.
		waitFor("the hint panel", 10, () -> ((Node[]) field(STORE, "sprites"))[15].isVisible() && ctx().layer.fadeState == 0);
		press(SELECT);
		waitFor("the item bar again", 10, () -> state() == BAR && ctx().layer.fadeState == 0);
		Node[] slots = (Node[]) field(STORE, "itemSlots");
		// Only pieces 1 and 2 are held, so exactly two of the item slots must be visible after the
		// return.
		assertEquals(2, Arrays.stream(slots).filter(Node::isVisible).count(), "two pieces, two slots shown");
		pressUntil("the board", UP, 3, () -> state() == PLAY);
	}

	@Test
	@Order(5)
	void planksGoOnlyIntoHolesMirrorsOnlyOnFreeCellsAndPlanksAndAMirrorOnAMirrorSwaps() throws Exception {
		// Piece numbers are not tile codes: taking piece 1 puts down mirror 3 and piece 4 puts
		// down mirror 6, while piece 5 is the planks that become tile 8.
		enter(new String[] { ".........", ".........", "7.......2", ".........", "7........", ".........", "........." }, 5, 1, 4);
		assertArrayEquals(new int[] { 7, 1 }, beamHead(), "the light passes holes");

		take(5);
		cursorTo(0, 0);
		key(SELECT);
		// cursorTo(0, 0) is row 1, column 1, an empty cell, so the planks stay in hand.
		assertEquals(0, cell(1, 1), "planks refused on an empty cell");
		cursorTo(0, 1);
		key(SELECT);
		assertEquals(8, cell(3, 1), "planks in the hole");
		// The pending entry packs the cell as row * 11 + column: row 3, column 1 gives 34.
		assertEquals(3 * 11 + 1, ctx().saveData.getPending(0));
		assertArrayEquals(new int[] { 7, 1 }, beamHead(), "the light passes planks");

		take(1);
		cursorTo(0, 2);
		key(SELECT);
		assertEquals(7, cell(5, 1), "a mirror refused on a hole");
		cursorTo(0, 1);
		key(SELECT);
		assertEquals(3, cell(3, 1), "the mirror on the planks");
		// Mirror 3 turns the downward beam left, into the wall at column 1, so the head stays on
		// the mirror's own cell.
		assertArrayEquals(new int[] { 3, 1 }, beamHead(), "turned left into the wall");

		take(4);
		cursorTo(0, 1);
		key(SELECT);
		// Mirror 6 on a mirror cell swaps with it: 6 goes down and the 3 comes back into hand.
		assertEquals(6, cell(3, 1), "swapped in");
		assertEquals(3, intField(STORE, "heldTile"), "the other mirror in hand");
		// Mirror 6 turns the beam right along row 3 to the lamp, tile 2, at column 9.
		assertArrayEquals(new int[] { 3, 9 }, beamHead());
		assertTrue(lampLit());
	}

	@Test
	@Order(3)
	void aMirrorSwappedIntoHandAndDroppedOnPlanksLeavesTheOtherMirrorsWhereTheyStand() throws Exception {
		// Mirror A is the 6 at row 1, column 9, and the hole is at row 5, column 5; the pieces
		// held are the planks (5) and three mirrors.
		enter(new String[] { "........6", ".........", ".........", ".........", "....7....", ".........", "........." }, 5, 1, 2, 3);
		take(5);
		cursorTo(2, 2);
		key(SELECT);
		assertEquals(8, cell(5, 5), "planks in the hole");
		cursorTo(4, 0);
		key(SELECT);
		cursorTo(3, 0);
		key(SELECT);
		assertEquals(6, cell(1, 7), "mirror A lifted and put down");
		take(1);
		cursorTo(4, 0);
		key(SELECT);
		// Taking piece 1 gives mirror B, tile 3, put down at row 1, column 9, where A stood before
		// it was moved.
		assertEquals(3, cell(1, 9), "mirror B where A was lifted");
		take(2);
		cursorTo(3, 0);
		key(SELECT);
		// Taking piece 2 gives mirror C, tile 4; put on A's cell at row 1, column 7, it swaps A
		// back into hand.
		assertEquals(4, cell(1, 7), "mirror C swapped in");
		assertEquals(6, intField(STORE, "heldTile"), "mirror A in hand");
		cursorTo(2, 2);
		key(SELECT);
		assertEquals(6, cell(5, 5), "mirror A on the planks");
		assertEquals(3, cell(1, 9), "mirror B stays");
		assertEquals(4, cell(1, 7), "mirror C stays");
		// Of the held pieces, only piece 3 is left in the bar: the planks and two mirrors are on
		// the board, and A has gone from the hand onto the planks.
		assertArrayEquals(new int[] { 3 }, bar(), "the fourth mirror in the bar");
	}
}
