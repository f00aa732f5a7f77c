package com.my.sxg.core_framework.utils.text;

/**
 * STAND-IN, not the library's code: the text helper of core_framework (no registry serves it).
 * Only the members the tree calls; {@code utils.lang.TextHelper} is its second name.
 */
public class TextUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Two nulls are equal; otherwise the characters are compared. */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toString().contentEquals(b);
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text != null && part != null && text.toString().contains(part);
    }

    public static boolean endsWith(CharSequence text, CharSequence suffix) {
        return text != null && suffix != null && text.toString().endsWith(suffix.toString());
    }
}
