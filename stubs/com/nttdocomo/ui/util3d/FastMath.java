// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.util3d.FastMath.
package com.nttdocomo.ui.util3d;

/** Sine and cosine of an angle in degrees. */
public final class FastMath {
    private FastMath() {
    }

    public static float sin(float degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }

    public static float cos(float degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }
}
