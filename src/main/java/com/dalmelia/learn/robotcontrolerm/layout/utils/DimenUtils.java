/*
 * Tells whether a TypedValue is a pixel dimension by pulling the unit field out of its packed
 * complex data.
 */
package com.dalmelia.learn.robotcontrolerm.layout.utils;

import android.util.TypedValue;

public class DimenUtils {

    private static int getComplexUnit(int data) {
        // Shifting right then masking isolates the unit bits.
        return (data >> TypedValue.COMPLEX_UNIT_SHIFT) & TypedValue.COMPLEX_UNIT_MASK;
    }

    public static boolean isPxVal(TypedValue typedValue) {
        // true for a dimension whose unit is px (complex unit 0)
        return typedValue != null && typedValue.type == TypedValue.TYPE_DIMENSION
                && getComplexUnit(typedValue.data) == TypedValue.COMPLEX_UNIT_PX;
    }

}
