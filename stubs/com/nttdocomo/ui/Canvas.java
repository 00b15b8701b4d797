// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.Canvas with a 240x240 back buffer.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A full-screen canvas. Drawing goes to the back buffer; Graphics.unlock copies it to the front
 * buffer, which the window shows. Works before Display.setCurrent and without a window.
 */
public abstract class Canvas {
    private static final int SIZE = 240;

    private final BufferedImage back = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
    private final BufferedImage front = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
    private int background = 0xFFFFFFFF;

    public Canvas() {
        java.util.Arrays.fill(data(back), 0xFFFFFF);
        java.util.Arrays.fill(data(front), 0xFFFFFF);
    }

    /** A new Graphics on the one back buffer. */
    public Graphics getGraphics() {
        return Graphics.create(back, this);
    }

    /** Bit n is set while key code n is held. */
    public int getKeypadState() {
        return Display.keypadState();
    }

    public int getWidth() {
        return SIZE;
    }

    public int getHeight() {
        return SIZE;
    }

    /** The colour clearRect fills with. */
    public void setBackground(int color) {
        background = color;
    }

    int getBackground() {
        return background;
    }

    public abstract void paint(Graphics g);

    /** Key events: type Display.KEY_PRESSED_EVENT, param the key code. */
    public void processEvent(int type, int param) {
    }

    public void processIMEEvent(int type, String text) {
    }

    // Shows the finished back buffer.
    void present() {
        synchronized (front) {
            System.arraycopy(data(back), 0, data(front), 0, SIZE * SIZE);
        }
        Display.repaintWindow(this);
    }

    // Runs with the front buffer locked against the next present.
    void withFront(java.util.function.Consumer<BufferedImage> use) {
        synchronized (front) {
            use.accept(front);
        }
    }

    private static int[] data(BufferedImage b) {
        return ((DataBufferInt) b.getRaster().getDataBuffer()).getData();
    }
}
