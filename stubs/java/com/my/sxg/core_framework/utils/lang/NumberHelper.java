package com.my.sxg.core_framework.utils.lang;

/**
 * STAND-IN, not the library's code: the number helper of core_framework (no registry serves it).
 */
public class NumberHelper {

    /** The decimal value of text, or 0 when it is null or no number. */
    public static long toLong(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
