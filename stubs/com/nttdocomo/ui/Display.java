// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.Display, the screen and the keypad.
package com.nttdocomo.ui;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Holds the current canvas and the held keys. Key codes: 0-9 digits, 10 '*', 11 '#', 16 left,
 * 17 up, 18 right, 19 down, 20 select. Unless headless, a 240x240 window shows the canvas and
 * feeds the keyboard in through keyPressed/keyReleased.
 */
public final class Display {
    public static final int KEY_PRESSED_EVENT = 0;

    private static volatile Canvas current;
    private static int held;
    private static JFrame window;
    private static JComponent view;

    private Display() {
    }

    public static void setCurrent(Canvas canvas) {
        current = canvas;
        // When headless, the canvas is only recorded and nothing is shown, whereas the phone
        // runtime displays the new current frame.
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(Display::showWindow);
        }
    }

    public static Canvas getCurrent() {
        return current;
    }

    /** Presses a key: sets its held bit and sends KEY_PRESSED_EVENT to the current canvas. */
    public static void keyPressed(int code) {
        if (code < 0 || code > 31) {
            return;
        }
        synchronized (Display.class) {
            held |= 1 << code;
        }
        Canvas c = current;
        if (c != null) {
            c.processEvent(KEY_PRESSED_EVENT, code);
        }
    }

    /** Releases a key: clears its held bit. */
    public static void keyReleased(int code) {
        // Only the held bit changes here: no KEY_RELEASED_EVENT reaches the canvas, unlike the
        // phone runtime, which sends one on release.
        if (code < 0 || code > 31) {
            return;
        }
        synchronized (Display.class) {
            held &= ~(1 << code);
        }
    }

    static synchronized int keypadState() {
        return held;
    }

    static void repaintWindow(Canvas c) {
        JComponent v = view;
        if (v != null && c == current) {
            v.repaint();
        }
    }

    // ---- the window (event thread only)

    private static void showWindow() {
        if (window != null) {
            view.repaint();
            return;
        }
        view = new JComponent() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                Canvas c = current;
                if (c != null) {
                    c.withFront(img -> g.drawImage(img, 0, 0, null));
                }
            }
        };
        view.setPreferredSize(new Dimension(240, 240));
        view.setFocusable(true);
        Map<Integer, Integer> down = new HashMap<>();   // AWT key code -> runtime code
        view.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int code = mapKey(e);
                if (code >= 0 && !down.containsKey(e.getKeyCode())) {   // ignore auto-repeat
                    down.put(e.getKeyCode(), code);
                    Display.keyPressed(code);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                Integer code = down.remove(e.getKeyCode());
                if (code != null) {
                    Display.keyReleased(code);
                }
            }
        });
        window = new JFrame("i-appli");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                // release everything held when focus leaves
                for (int code : down.values()) {
                    Display.keyReleased(code);
                }
                down.clear();
            }
        });
        window.setResizable(false);
        window.add(view);
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        view.requestFocusInWindow();
    }

    private static int mapKey(KeyEvent e) {
        char ch = e.getKeyChar();
        if (ch == '*') {
            return 10;
        }
        if (ch == '#') {
            return 11;
        }
        int k = e.getKeyCode();
        if (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9) {
            return k - KeyEvent.VK_0;
        }
        if (k >= KeyEvent.VK_NUMPAD0 && k <= KeyEvent.VK_NUMPAD9) {
            return k - KeyEvent.VK_NUMPAD0;
        }
        switch (k) {
            case KeyEvent.VK_MULTIPLY:
            case KeyEvent.VK_ASTERISK:
                return 10;
            case KeyEvent.VK_NUMBER_SIGN:
                return 11;
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_KP_LEFT:
                return 16;
            case KeyEvent.VK_UP:
            case KeyEvent.VK_KP_UP:
                return 17;
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_KP_RIGHT:
                return 18;
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_KP_DOWN:
                return 19;
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_SPACE:
                return 20;
            default:
                return -1;
        }
    }
}
