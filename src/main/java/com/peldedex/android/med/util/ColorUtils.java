package com.peldedex.android.med.util;

/**
 * Colour conversions between the stored int colours and the models' string form.
 */
public class ColorUtils {

    /**
     * The "#RRGGBB" form of a stored colour, which Color.parseColor reads back.
     */
    public static String getColorRGB(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
