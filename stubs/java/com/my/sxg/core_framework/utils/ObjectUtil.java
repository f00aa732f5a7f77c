package com.my.sxg.core_framework.utils;

/**
 * STAND-IN, not the library's code: the xm SDK's outside helper core_framework, which no registry
 * serves. Only the members the tree calls.
 */
public class ObjectUtil {

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
