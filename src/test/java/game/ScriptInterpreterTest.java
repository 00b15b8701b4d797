/*
 * Checks ScriptInterpreter on byte scripts assembled in memory. rec appends name, length and
 * payload records to one stream, while text and join build the payloads. Each test either steps
 * record by record with executeCommand or runs a whole script with run. Before each test the
 * shared GameContext gets a new GameStateBuffer and a reset SaveData, so bits, mode and memo
 * scores start over. JUnit creates a new instance for each test, so the stream starts empty in
 * every test.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.GameStateBuffer;
import data.SaveData;

/** The script rules the story events rest on, on records built as tools/MakeData writes them. */
class ScriptInterpreterTest {
	/**
	 * This is the game's singleton context, shared by every test in this JVM.
	 */
	private final GameContext ctx = GameContext.getInstance();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeEach
	void freshState() {
		ctx.stateBuffer = new GameStateBuffer();
		ctx.saveData = new SaveData();
		ctx.saveData.reset();
	}

	/** Appends one record: name (10 bytes, NUL padded), payload length (u16 LE), payload. */
	private ScriptInterpreterTest rec(String name, int... payload) {
		// A name longer than 10 bytes makes the padding length negative, and the write throws.
		// "Choice" is 6 bytes followed by 4 zero bytes.
		out.write(name.getBytes(StandardCharsets.US_ASCII), 0, name.length());
		out.write(new byte[10 - name.length()], 0, 10 - name.length());
		// The length is written low byte first, so a 300-byte payload becomes 0x2C, 0x01.
		out.write(payload.length & 0xFF);
		out.write(payload.length >> 8);
		// write(int) keeps only the low 8 bits of each value.
		for (int b : payload) {
			out.write(b);
		}
		return this;
	}

	private static int[] text(String s) {
		// t[1] stays 0, so a string under 256 characters gets a two-byte length, low byte first.
		// "Ask" becomes 3, 0, 'A', 's', 'k'.
		int[] t = new int[s.length() + 2];
		t[0] = s.length();
		for (int i = 0; i < s.length(); i++) {
			t[i + 2] = s.charAt(i);
		}
		return t;
	}

	private static int[] join(int[]... parts) {
		int n = 0;
		for (int[] p : parts) {
			n += p.length;
		}
		int[] all = new int[n];
		n = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	/** Runs one record at pos, as EventPlayer does once a frame; returns the next position. */
	private int step(ScriptInterpreter si, byte[] script, int pos, String expected) {
		// Also checks which command name the interpreter parsed at that position.
		int next = si.executeCommand(script, pos, ctx);
		assertEquals(expected, si.command);
		return next;
	}

	@Test
	void aCaseRunsWhenItsOptionWasTakenAndComesBackToTheChoiceAnOptionWithoutCaseGoesOn() {
		byte[] s = rec("Choice", join(new int[] {2}, text("Now?"), text("Ask"), text("Go"), new int[] {2}))
				.rec("Case", 1).rec("GameMode", 5).rec("endChoice").rec("GameMode", 7).out.toByteArray();
		ScriptInterpreter si = new ScriptInterpreter();
		// The sweep value decides the Case: with 0 the body of Case 1 runs, and with 1 it is
		// skipped.
		ctx.stateBuffer.setSweep(0);
		int pos = step(si, s, 0, "Choice");
		assertArrayEquals(new String[] {"Ask", "Go"}, si.choiceOptions);
		assertEquals("Now?", si.choiceText);
		assertEquals(2, si.choiceResult);
		pos = step(si, s, pos, "Case");
		pos = step(si, s, pos, "GameMode");
		assertEquals(5, ctx.stateBuffer.getMode());
		pos = step(si, s, pos, "endChoice");
		// endChoice jumps back to offset 0, so the choice is asked again.
		assertEquals(0, pos, "back to the Choice record");

		ctx.stateBuffer.setSweep(1);
		pos = step(si, s, pos, "Choice");
		// Not passed through step, because the command name after a skipped body is not checked.
		pos = si.executeCommand(s, pos, ctx); // Case 1 skips its body
		pos = step(si, s, pos, "endChoice");
		assertNull(si.choiceText, "the choice is over");
		step(si, s, pos, "GameMode");
		assertEquals(7, ctx.stateBuffer.getMode());
	}

	/** if id 0 12 256 / mode 1 / elseif id 0 12 206 / mode 2 / else id / mode 3 / endif id, as event 6. */
	private byte[] branches(int id) {
		// The bit number is written low byte first: 0, 1 is bit 256 and 206, 0 is bit 206.
		return rec("if", id, 0, 12, 0, 1).rec("GameMode", 1).rec("elseif", id, 0, 12, 206, 0).rec("GameMode", 2)
				.rec("else", id).rec("GameMode", 3).rec("endif", id).out.toByteArray();
	}

	/** Branch ids run 0 to 255: an id of 128 or more branches as the small ones do. */
	@Test
	void ifElseifElseRunsTheFirstBranchThatHoldsAndEndifFreesTheId() {
		// out is not cleared between ids, so the script for id 200 first holds the records for id
		// 1, followed by its own.
		for (int id : new int[] {1, 200}) {
			byte[] s = branches(id);
			ScriptInterpreter si = new ScriptInterpreter();
			si.run(s, ctx);
			assertEquals(3, ctx.stateBuffer.getMode(), "no bit: else");
			ctx.stateBuffer.setBit(206);
			si.run(s, ctx);
			assertEquals(2, ctx.stateBuffer.getMode(), "bit 206: elseif");
			ctx.stateBuffer.setBit(256);
			si.run(s, ctx);
			assertEquals(1, ctx.stateBuffer.getMode(), "both bits: the if alone");
			// With both bits cleared the else branch must win again, which holds only if endif
			// released the id.
			ctx.stateBuffer.setBitValue(256, false);
			ctx.stateBuffer.setBitValue(206, false);
			si.run(s, ctx);
			assertEquals(3, ctx.stateBuffer.getMode(), "the same id branches anew after endif");
		}
	}

	@Test
	void aNegatedIfHoldsWhenTheConditionDoesNot() {
		// The second payload byte set to 1 negates the test of bit 206.
		byte[] s = rec("if", 2, 1, 12, 206, 0).rec("GameMode", 9).rec("endif", 2).out.toByteArray();
		new ScriptInterpreter().run(s, ctx);
		assertEquals(9, ctx.stateBuffer.getMode());
		// Mode is reset to 0 so that a run which sets no mode stays visible.
		ctx.stateBuffer.setMode(0);
		ctx.stateBuffer.setBit(206);
		new ScriptInterpreter().run(s, ctx);
		assertEquals(0, ctx.stateBuffer.getMode());
	}

	@Test
	void addMemoRaisesTheJournalFlagOnlyForAMemoNotYetHeardOf() {
		byte[] s = rec("addMemo", 2).out.toByteArray();
		new ScriptInterpreter().run(s, ctx);
		assertTrue(ctx.saveData.isUpdated());
		assertEquals(1, ctx.saveData.getScore(2));
		assertTrue(ctx.stateBuffer.hasBit(100));
		// The flag is cleared so the second run shows whether it raises the flag again.
		ctx.saveData.setUpdated(false);
		new ScriptInterpreter().run(s, ctx);
		assertFalse(ctx.saveData.isUpdated(), "no journal window for a memo already known");
	}

	@Test
	void aMemoNumberOutsideOneToFiveFallsBackToMemoOne() {
		new ScriptInterpreter().run(rec("addMemo", 0).out.toByteArray(), ctx);
		assertEquals(1, ctx.saveData.getScore(1));
		assertTrue(ctx.saveData.isUpdated());
		// Score 3 reads back through numbers 0, 1 and 6 alike, and the memo count stays 1.
		ctx.saveData.updateScore(6, 3, ctx);
		assertEquals(3, ctx.saveData.getScore(1));
		assertEquals(3, ctx.saveData.getScore(0));
		assertEquals(3, ctx.saveData.getScore(6));
		assertEquals(1, ctx.saveData.getMemoCount());
	}

	@Test
	void signedFieldsAndEndScriptStopTheRun() {
		// 0xF8, 0xFF is read as the signed little-endian value -8, and 0x2C, 0x01 as 300.
		byte[] s = rec("AddObject", 10, 0, 1, 0xF8, 0xFF, 0x2C, 0x01, 1).rec("TextWindow", join(new int[] {1, 39}, text("Hi[end]")))
				.rec("EndScript").rec("GameMode", 4).out.toByteArray();
		ScriptInterpreter si = new ScriptInterpreter();
		int pos = step(si, s, 0, "AddObject");
		assertEquals(-8, si.left);
		assertEquals(300, si.top);
		step(si, s, pos, "TextWindow");
		assertEquals(39, si.operand);
		assertEquals("Hi[end]", si.text);
		// Mode is set to 0 so that a GameMode 4 run after EndScript would show.
		ctx.stateBuffer.setMode(0);
		si.run(s, ctx);
		assertTrue(si.ended);
		assertEquals(0, ctx.stateBuffer.getMode(), "nothing after EndScript runs");
	}

	/** How a text window's text is cut into the segments that a page draws. */
	@Test
	void wordsAfterTheLastTagAndTextWithoutTagsAreKept() {
		// Text before a tag, the tag itself and the text after it each become one segment.
		assertEquals("[Hi, [br], you]", GameDriver.field(MarkupText.create("Hi[br]you"), "segments").toString());
		assertEquals("[A memo]", GameDriver.field(MarkupText.create("A memo"), "segments").toString());
		assertEquals("[Hi, [end]]", GameDriver.field(MarkupText.create("Hi[end]"), "segments").toString());
	}
}
