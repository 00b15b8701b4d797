// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.PhoneSystem, an attribute table.
package com.nttdocomo.ui;

/**
 * Device attributes, only recorded: 0 backlight, 1 vibrator, 2 fold (1 open), 5 battery
 * (0 empty), 9 screen. Starts lit, folded open, battery non-empty.
 */
public final class PhoneSystem {
    private static final int[] attributes = new int[16];

    static {
        attributes[0] = 1;
        attributes[2] = 1;
        attributes[5] = 3;
        attributes[9] = 1;
    }

    private PhoneSystem() {
    }

    public static synchronized void setAttribute(int attr, int value) {
        if (attr >= 0 && attr < attributes.length) {
            attributes[attr] = value;
        }
    }

    public static synchronized int getAttribute(int attr) {
        return attr >= 0 && attr < attributes.length ? attributes[attr] : 0;
    }
}
