// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.Dialog, printed instead of shown.
package com.nttdocomo.ui;

/** A message box; show() prints it and returns at once. */
public class Dialog {
    public static final int DIALOG_ERROR = 2;

    private final int type;
    private final String title;
    private String text = "";

    public Dialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Prints the dialog; returns 0 (no button). */
    public int show() {
        System.err.println("[Dialog " + type + "] " + title + ": " + text);
        return 0;
    }
}
