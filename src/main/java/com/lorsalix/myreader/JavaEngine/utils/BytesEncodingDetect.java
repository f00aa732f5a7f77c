package com.lorsalix.myreader.JavaEngine.utils;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Guesses the charset of raw bytes (a fetched page, a book file) for EncodingDetect. detectEncoding
 * gives an index into javaname, whose entries are Java charset names; a UTF-16 text that starts
 * with a byte order mark gives "Unicode" (EncodingDetect turns FF FE into UTF-16LE). The statistics
 * come from juniversalchardet; text it cannot tell stays GBK when it is not plain ASCII.
 */
public class BytesEncodingDetect {
    public static final int GB2312 = 0;
    public static final int GBK = 1;
    public static final int GB18030 = 2;
    public static final int BIG5 = 3;
    public static final int UTF8 = 4;
    public static final int UNICODE = 5;
    public static final int UTF16BE = 6;
    public static final int UTF16LE = 7;
    public static final int ASCII = 8;
    public static final int SJIS = 9;
    public static final int EUC_JP = 10;
    public static final int EUC_KR = 11;
    public static final int OTHER = 12;

    public static String[] javaname = {"GB2312", "GBK", "GB18030", "BIG5", "UTF-8", "Unicode", "UTF-16BE",
            "UTF-16LE", "US-ASCII", "Shift_JIS", "EUC-JP", "EUC-KR", "ISO-8859-1"};

    /** The detector's name for each index above, upper case. */
    private static final String[] detectorName = {"GB2312", "GBK", "GB18030", "BIG5", "UTF-8", "", "UTF-16BE",
            "UTF-16LE", "US-ASCII", "SHIFT_JIS", "EUC-JP", "EUC-KR", ""};

    public BytesEncodingDetect() {
    }

    public int detectEncoding(byte[] rawtext) {
        if (rawtext.length >= 2 && ((rawtext[0] == (byte) 0xFE && rawtext[1] == (byte) 0xFF)
                || (rawtext[0] == (byte) 0xFF && rawtext[1] == (byte) 0xFE))) {
            return UNICODE;
        }
        if (rawtext.length >= 3 && rawtext[0] == (byte) 0xEF && rawtext[1] == (byte) 0xBB && rawtext[2] == (byte) 0xBF) {
            return UTF8;
        }
        UniversalDetector detector = new UniversalDetector();
        detector.handleData(rawtext, 0, rawtext.length);
        detector.dataEnd();
        String name = detector.getDetectedCharset();
        if (name == null) {
            for (byte b : rawtext) {
                if (b < 0) {
                    return GBK;
                }
            }
            return ASCII;
        }
        int index = Arrays.asList(detectorName).indexOf(name.toUpperCase());
        return index < 0 ? OTHER : index;
    }

    public int detectEncoding(File testfile) {
        return detectEncoding(getFileBytes(testfile));
    }

    /** The whole file, or no bytes when it cannot be read. */
    public static byte[] getFileBytes(File testfile) {
        try (InputStream in = new FileInputStream(testfile)) {
            byte[] data = new byte[(int) testfile.length()];
            int read = 0;
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
                read += n;
            }
            return read == data.length ? data : Arrays.copyOf(data, read);
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
