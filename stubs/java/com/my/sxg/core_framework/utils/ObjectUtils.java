package com.my.sxg.core_framework.utils;

/**
 * STAND-IN, not the library's code: core_framework's second name for {@link ObjectUtil}, which
 * does the work.
 */
public class ObjectUtils extends ObjectUtil {
}
