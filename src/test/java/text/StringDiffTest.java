package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringDiffTest {

    @Test
    public void findsWhereTwoTextsBeginToDiffer() {
        assertEquals(7, StringDiff.indexOfDifference("i am a machine", "i am a robot"));
        assertEquals(-1, StringDiff.indexOfDifference("abc", "abc"));
        // When one text is a prefix of the other, the index is the shorter text's length.
        assertEquals(2, StringDiff.indexOfDifference("ab", "abxyz"));
        // null and "" count as differing at 0, while two nulls count as equal.
        assertEquals(0, StringDiff.indexOfDifference("", null));
        assertEquals(-1, StringDiff.indexOfDifference(null, null));
    }

    @Test
    public void returnsTheRestOfTheSecondTextFromTheFirstDifference() {
        assertEquals("robot", StringDiff.difference("i am a machine", "i am a robot"));
        // The result is the rest of the second text, so a shorter second text gives "". With no
        // common prefix, the whole second text comes back.
        assertEquals("", StringDiff.difference("abc", "ab"));
        assertEquals("xyz", StringDiff.difference("abcde", "xyz"));
        assertEquals("abc", StringDiff.difference(null, "abc"));
        assertNull(StringDiff.difference(null, null));
    }
}
