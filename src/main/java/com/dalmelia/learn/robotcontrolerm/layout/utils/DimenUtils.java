package com.dalmelia.learn.robotcontrolerm.layout.utils;

import android.util.TypedValue;

public class DimenUtils {

    /**
     * The low four bits of the complex data hold the unit, so data 0x1234 gives unit 4.
     */
    private static int getComplexUnit(int data) {
        return (data >> 0) & 0xF;
    }

    public static boolean isPxVal(TypedValue typedValue) {
        // true for a dimension whose unit is px (complex unit 0)
        return typedValue != null && typedValue.type == TypedValue.TYPE_DIMENSION
                && getComplexUnit(typedValue.data) == 0;
    }

}
