package com.lorsalix.myreader;

/**
 * How alike two texts are, for ranking search results against the keyword: 1 minus the edit
 * (Levenshtein) distance over the longer length, so 1 is equal, 0 is nothing alike; a null text
 * counts as empty.
 */
public class SimilarityUtils {
    private SimilarityUtils() {
    }

    public static float similarity(String a, String b) {
        String s = a == null ? "" : a;
        String t = b == null ? "" : b;
        int max = Math.max(s.length(), t.length());
        if (max == 0) {
            return 1.0F;
        }
        return 1.0F - (float) distance(s, t) / max;
    }

    private static int distance(String s, String t) {
        int[] prev = new int[t.length() + 1];
        int[] cur = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] tmp = prev;
            prev = cur;
            cur = tmp;
        }
        return prev[t.length()];
    }
}
