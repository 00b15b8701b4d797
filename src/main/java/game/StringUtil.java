/*
 * Static helpers: a non-negative random index, fixed-width number padding, a delimiter splitter
 * that drops or keeps the text after the last delimiter, and a digit-to-byte-pair encoder. The
 * only shared state is one Random.
 */
package game;

import java.util.Random;

/**
 * String and number utilities supporting string splitting and number formatting helpers.
 */
public final class StringUtil {

    static Random random = new Random();

    public static int nextInt(int bound) {
        // The unsigned shift clears the sign bit, so the result lies in 0 to bound-1; bound must
        // be positive.
        return ((random.nextInt()) >>> 1) % bound;
    }

    public static String padNumber(int value, int width) {
        return pad(value, width, true);
    }

    /**
     * Prefixes six zeros or spaces and keeps the last width characters: padNumber(42, 4) gives
     * "0042", and 12345 at width 3 gives "345".
     */
    private static String pad(int value, int width, boolean useZeros) {
        String s = "";
        if (useZeros) {
            s += "000000";
            s += value;
            s = s.substring(s.length() - width);
        } else {
            s += "      ";
            s += value;
            s = s.substring(s.length() - width);
        }
        return s;
    }

    private static int countOccurrences(String text, String delim) {
        int count = 0;
        int pos = 0;
        while (true) {
            pos = text.indexOf(delim, pos);
            if (pos != -1) {
                count++;
                // pos moves past the whole match, so matches are counted as splitImpl cuts them:
                // "aa" in "aaa" counts 1.
                pos += delim.length();
                continue;
            }
            break;
        }
        return count;
    }

    public static String[] split(String text, String delim) {
        return splitImpl(0, text, delim);
    }

    public static String[] splitKeepTrailing(String text, String delim) {
        return splitImpl(1, text, delim);
    }

    /**
     * Mode 0 drops the text after the last delimiter, and mode 1 keeps it: for "a,b,c", split
     * gives {"a","b"} and splitKeepTrailing gives {"a","b","c"}. With no delimiter, both return
     * {text}.
     */
    private static String[] splitImpl(int mode, String text, String delim) {
        int pos = 0;
        String remaining = text;

        int count = countOccurrences(text, delim);
        String[] result;
        if (mode == 0) {
            result = new String[count];
        } else {
            result = new String[count + 1];
        }

        if (count == 0) {
            result = new String[] { text };
        } else {
            int idx = 0;
            while (true) {
                pos = remaining.indexOf(delim);
                if (pos == -1) break;
                result[idx] = remaining.substring(0, pos);
                remaining = remaining.substring(pos + delim.length(), remaining.length());
                idx++;
            }
            if (mode == 1) {
                result[result.length - 1] = remaining;
            }
        }
        return result;
    }

    /**
     * Returns "error" for any byte outside '0' to '9'. Otherwise each digit becomes the bytes -126
     * and digit+31, so '0' becomes -126, 79.
     */
    public static String encodeDigits(String text) {
        byte[] bytes = text.getBytes();
        int i = 0;
        while (i < bytes.length) {
            if (bytes[i] >= 48 && bytes[i] <= 57) {
                i++;
                continue;
            }
            return "error";
        }

        byte[] out = new byte[bytes.length * 2];
        i = 0;
        int j = 0;
        while (j < out.length) {
            if (j % 2 == 0) {
                out[j] = -126;
            } else {
                out[j] = (byte) (bytes[i] + 31);
                i++;
            }
            j++;
        }
        return new String(out);
    }
}
