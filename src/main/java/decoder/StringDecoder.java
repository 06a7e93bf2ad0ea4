/*
 * decode returns String.valueOf(value), so 15 gives "15" and a negative value keeps its minus
 * sign.
 */
package decoder;

/**
 * Stands in for a string-hiding decoder. It decodes nothing and holds no text: the result is the
 * number itself as text.
 */
public class StringDecoder {

    public static String decode(long value) {
        return String.valueOf(value);
    }
}
