/*
 * Computes MD5 digests as lowercase hex, for a string or for a file's contents. Both methods
 * return null on empty input or on any failure, and they log the error instead of throwing.
 */
package app.util.hash;

import app.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Utils {

    /**
     *  MD5算法
     */
    public static String md5(String string) {
        String md5 = null;
        if (string == null || string.length() <= 0) {
            return md5;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that charset.
            byte[] bytes = string.getBytes();
            md.update(bytes, 0, bytes.length);
            // Signum 1 makes the digest a positive number, and %032x pads it back to 32 hex digits
            // when the digest starts with zero bytes.
            md5 = String.format("%032x", new BigInteger(1, md.digest()));
        } catch (Throwable t) {
            Logger.logError(t);
        }
        return md5;
    }

    /**
     * 用于获取一个文件的md5值(可处理大文件)
     *
     * @return md5 value
     */
    public static String fileMd5(File file) {
        String md5 = null;
        // A directory passes this check, but opening it fails; that failure is logged and null is
        // returned.
        if (file == null || !file.exists()) {
            return md5;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int len;
            // The file is streamed in 1 KB chunks, so memory use does not grow with file size.
            while ((len = is.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, len);
            }
            md5 = toHex(messageDigest.digest());
        } catch (Throwable t) {
            Logger.logError(t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        }
        return md5;
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Writes each byte as two characters, high nibble first. For example, byte -85 is masked to
     * 171 (0xAB) and gives "ab".
     */
    private static String toHex(byte[] src) {
        StringBuilder builder = new StringBuilder(src.length * 2);
        int v;
        for (byte b : src) {
            v = (int) b & 255;
            builder.append(HEX_CHARS[v >>> 4]).append(HEX_CHARS[v & 15]);
        }
        return builder.toString();
    }

}
