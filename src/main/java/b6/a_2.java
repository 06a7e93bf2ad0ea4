/*
 * a returns String.valueOf of its argument, so -7 becomes "-7".
 */
package b6;

/**
 * Stands in for a string-hiding decoder. It decodes nothing and holds no text: the result is the
 * number itself as text.
 */
public class a_2 {

    public static String a(long value) {
        return String.valueOf(value);
    }
}
