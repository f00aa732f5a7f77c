package com.lorsalix.myreader.a;

import com.lorsalix.myreader.Algo.AlgoCompare;

import java.nio.charset.StandardCharsets;

public class ByteArrays {
    /** Orders two strings by their UTF-8 bytes, as AlgoCompare.compareBytes orders byte arrays. */
    public static int compare(String lhs, String rhs) {
        return AlgoCompare.compareBytes(lhs.getBytes(StandardCharsets.UTF_8), rhs.getBytes(StandardCharsets.UTF_8));
    }
}
