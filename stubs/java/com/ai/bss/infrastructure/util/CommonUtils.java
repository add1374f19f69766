// Stand-in for the maker's framework class (that cannot be had): small string helpers (integer
// check, comma list to Long[], the one-byte sum check code).
package com.ai.bss.infrastructure.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

    public static boolean isInteger(String s) {
        return s != null && s.matches("^-?\\d+$");
    }

    public static Long[] stringToLongArr(String s) {
        List<Long> list = new ArrayList<>();
        if (s != null) {
            for (String item : s.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(Long.valueOf(item.trim()));
                }
            }
        }
        return list.toArray(new Long[0]);
    }

    public static String sumCheck(String s) {
        int sum = 0;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sum += b & 0xFF;
        }
        return String.format("%02X", sum & 0xFF);
    }
}
