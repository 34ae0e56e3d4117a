package com.raldero.common;

import java.text.Normalizer;

public class StringUtils {

    /** The text without accents, so "Café" is also found as "cafe". */
    public static String normalize(String text) {
        // NFD splits "é" into "e" plus a combining mark, which \p{M} then removes.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
