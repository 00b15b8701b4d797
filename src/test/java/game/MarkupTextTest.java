package game;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** How text is cut into the segments that a page draws. */
class MarkupTextTest {
	@Test
	void wordsAfterTheLastTagAndTextWithoutTagsAreKept() {
		assertEquals("[Hi, [br], you]", GameDriver.field(MarkupText.create("Hi[br]you"), "segments").toString());
		assertEquals("[A memo]", GameDriver.field(MarkupText.create("A memo"), "segments").toString());
		assertEquals("[Hi, [end]]", GameDriver.field(MarkupText.create("Hi[end]"), "segments").toString());
	}
}
