// Stand-in for the phone runtime (i-appli): com.nttdocomo.util.Phone.
package com.nttdocomo.util;

/** Phone properties; none are known here. */
public final class Phone {
    private Phone() {
    }

    /** Always null (unknown). */
    public static String getProperty(String key) {
        return null;
    }
}
