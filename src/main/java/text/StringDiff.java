package text;

/**
 * Operations on {@link String} that involve difference.
 *
 */
public class StringDiff {

    /**
     * <p>
     * Compares two CharSequences, and returns the index at which the
     * CharSequences begin to differ.
     * </p>
     *
     * <p>
     * For example, <code>indexOfDifference("i am a machine", "i am a robot") -&gt; 7</code>
     * </p>
     *
     * <pre>
     * indexOfDifference(null, null) = -1
     * indexOfDifference("", null) = 0
     * indexOfDifference("", "") = -1
     * indexOfDifference("", "abc") = 0
     * indexOfDifference("abc", "") = 0
     * indexOfDifference("abc", "abc") = -1
     * indexOfDifference("ab", "abxyz") = 2
     * indexOfDifference("abcde", "abxyz") = 2
     * indexOfDifference("abcde", "xyz") = 0
     * </pre>
     *
     * @param cs1    the first CharSequence, may be null
     * @param cs2    the second CharSequence, may be null
     * @return the index where CharSequences begin to differ; -1 if they are equal
     */
    public static int indexOfDifference(final CharSequence cs1, final CharSequence cs2) {
        // Reference equality covers both-null and the same instance, so both return -1 before any
        // character is read.
        if (cs1 == cs2) {
            return -1;
        }
        // Exactly one is null, so they differ at 0 even when the other is empty.
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        // No mismatch was found within the shorter length, yet the lengths differ. The difference
        // then starts at the shorter length, so "ab" and "abxyz" give 2.
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return -1;
    }

    /**
     * <p>
     * Compares two Strings, and returns the portion where they differ.
     * (More precisely, return the remainder of the second String,
     * starting from where it's different from the first.)
     * </p>
     *
     * <p>
     * For example,
     * <code>difference("i am a machine", "i am a robot") -&gt; "robot"</code>.
     * </p>
     *
     * <pre>
     * difference(null, null) = null
     * difference("", "") = ""
     * difference("", "abc") = "abc"
     * difference("abc", "") = ""
     * difference("abc", "abc") = ""
     * difference("abc", "ab") = ""
     * difference("ab", "abxyz") = "xyz"
     * difference("abcde", "abxyz") = "xyz"
     * difference("abcde", "xyz") = "xyz"
     * </pre>
     *
     * @param str1  the first String, may be null
     * @param str2  the second String, may be null
     * @return the portion of str2 where it differs from str1; returns the
     * empty String if they are equal
     */
    public static String difference(final String str1, final String str2) {
        // A null argument returns the other argument unchanged, so difference("abc", null) is
        // "abc", not str2.
        if (str1 == null) {
            return str2;
        }
        if (str2 == null) {
            return str1;
        }
        final int at = indexOfDifference(str1, str2);
        if (at == -1) {
            return "";
        }
        // When str2 is a prefix of str1, at equals str2's length and the result is empty: ("abc",
        // "ab") gives at = 2 and "".
        return str2.substring(at);
    }

}
