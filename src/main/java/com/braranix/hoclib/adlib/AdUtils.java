package com.braranix.hoclib.adlib;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public final class AdUtils {
    private AdUtils() {
    }

    /**
     * The items joined by ",", e.g. [a, b] gives "a,b"; null or empty gives "".
     */
    public static String join(ArrayList<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String s : list) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
