/*
 * Works out a character-set name for text bytes or files. getEncodeInHtml decodes the bytes as
 * UTF-8 and parses them with Jsoup, then looks for an encoding in three places in turn: a leading
 * declaration node, a meta charset attribute, and a meta http-equiv content-type. If none of these
 * gives a value, it falls back to getJavaEncode. The getJavaEncode overloads ask
 * BytesEncodingDetect for an index into its javaname table, and refine a "Unicode" result to
 * "UTF-16LE" when the first byte is 0xFF.
 */
package com.lorsalix.myreader.JavaEngine.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class EncodingDetect {

    /* 获取网页HTML的编码  */
    public static String getEncodeInHtml(byte[] data) {

        try {
            Document doc = Jsoup.parse(new String(data, "UTF-8"));
            // The value is -1 when the first node is an element, so the declaration branch is
            // skipped for documents that begin directly with markup.
            int endI = doc.childNode(0) instanceof Element ? -1 : doc.childNode(0).toString().indexOf("encoding");
            // Requires "encoding" after index 0 in a leading non-element node, then returns the text
            // between the next pair of matching quotes.
            if (endI > 0) {
                String substr = doc.childNode(0).toString().substring(endI);
                int i1 = substr.indexOf('"');
                int s1 = substr.indexOf('\'');
                // Uses whichever quote character comes first. For example, with substr
                // encoding="gbk", i1 is 8, i2 is the next '"' at 12, and the result is "gbk".
                if (i1 < 0 || (s1 >= 0 && s1 < i1)) i1 = s1;
                int i2 = i1 < 0 ? -1 : substr.indexOf(substr.charAt(i1), i1 + 1);
                if (i2 > 0) return substr.substring(i1 + 1, i2);
            }


            for (Element v : doc.getElementsByTag("meta")) {
                // 以下两个是meta标签的属性
                String content = v.attr("content");
                String http = v.attr("http-equiv");
                String charset = v.attr("charset");
                String result;

                // A meta charset attribute wins over any content-type meta tag that comes later in
                // the document.
                if (!charset.isEmpty()) {
                    result = charset;
                    if (!TextUtils.isEmpty(result)) {
                        return result;
                    }
                } else if (http.toLowerCase().equals("content-type")) {
                    String charsetStr = "charset=";

                    if (content.toLowerCase().contains("charset")) {
                        int charI = content.toLowerCase().indexOf("charset");
                        // Skips the 8 characters of "charset=" after the match. For "text/html;
                        // charset=gbk", charI is 11, so the result is "gbk".
                        result = content.substring(charI + charsetStr.length());
                    } else {
                        // With no ";" there is no charset part, so nothing is returned here.
                        int semicolonI = content.toLowerCase().indexOf(";");
                        // For "text/html;gbk", this takes everything after the semicolon and gives
                        // "gbk".
                        result = semicolonI >= 0 ? content.substring(semicolonI + 1) : "";
                    }

                    if (!TextUtils.isEmpty(result)) {
                        return result;
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached when no tag yields a non-empty name, or when the UTF-8 decoding throws.
        String encode = getJavaEncode(data);
        return encode;
    }


    public static String getJavaEncode(byte[] byte_value) {

        // 检验的长度
        final int MAX_VALIDATE_LENGTH = 2000;
        // Only the first 2000 bytes are examined, which keeps detection on large inputs to a
        // bounded prefix.
        int len = MAX_VALIDATE_LENGTH;
        if (byte_value.length <= MAX_VALIDATE_LENGTH) {// 长度不超过MAX_VALIDATE_LENGTH
            len = byte_value.length;
        }

        // 赋值数据
        byte[] pre_byte_value = new byte[len];
        System.arraycopy(byte_value, 0, pre_byte_value, 0, len);
        // 猜测编码
        BytesEncodingDetect bytesEncodingDetect = new BytesEncodingDetect();
        int javaCodeID = bytesEncodingDetect.detectEncoding(pre_byte_value);

        // detectEncoding returns an index into javaname, so the two must stay aligned.
        String encode = BytesEncodingDetect.javaname[javaCodeID];

        if ("Unicode".equals(encode)) {
            // -1 is the byte 0xFF, which begins the little-endian byte order mark FF FE.
            if (pre_byte_value[0] == -1) {
                encode = "UTF-16LE";
            }
        }
        return encode;
    }

    public static String getJavaEncode(String filename) {
        // 猜测编码
        BytesEncodingDetect bytesEncodingDetect = new BytesEncodingDetect();

        // Detection here runs on the file itself, not on a 2000-byte copy. The file is read again
        // below only to check its first byte.
        int javaCodeID = bytesEncodingDetect.detectEncoding(new File(filename));

        String encode = BytesEncodingDetect.javaname[javaCodeID];
        if ("Unicode".equals(encode)) {
            byte[] byte_value = BytesEncodingDetect.getFileBytes(new File(filename));
            if (byte_value[0] == -1) {
                encode = "UTF-16LE";
            }
        }
        return encode;
    }

    public static String getJavaEncode(File file) {
        // 猜测编码
        BytesEncodingDetect bytesEncodingDetect = new BytesEncodingDetect();

        int javaCodeID = bytesEncodingDetect.detectEncoding(file);

        String encode = BytesEncodingDetect.javaname[javaCodeID];
        if ("Unicode".equals(encode)) {
            byte[] byte_value = BytesEncodingDetect.getFileBytes(file);
            if (byte_value[0] == -1) {
                encode = "UTF-16LE";
            }
        }
        return encode;
    }



}
