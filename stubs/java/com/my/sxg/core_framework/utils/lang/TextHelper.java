package com.my.sxg.core_framework.utils.lang;

import com.my.sxg.core_framework.utils.text.TextUtil;

/**
 * STAND-IN, not the library's code: core_framework's second name for {@link TextUtil}, which does
 * the work.
 */
public class TextHelper extends TextUtil {
}
