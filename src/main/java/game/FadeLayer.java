/*
 * A black overlay of the given size whose fade is drawn in updateSelf, not drawSelf; here fade
 * state 1 darkens to opaque and state 3 clears, the reverse of the other nodes. A white label kept
 * outside the child list is drawn on top by paintWithLabel.
 */
package game;

import com.nttdocomo.ui.Graphics;

public final class FadeLayer extends Node
{
  private int  width;
  private int  height;

  public Node label     = null;

  public boolean showPending;

  public FadeLayer(int width, int height)
  {
    this.width = width;
    this.height = height;
    ensureLabel();
    alpha = 255;
  }

  public final void paintWithLabel(Graphics g)
  {
    paint(g, 0, 0);
    label.paint(g, 0, 0);
  }

  protected final void drawSelf(Graphics g, int ox, int oy)
  {
  }

  public final int getWidth()
  {
    return width;
  }

  public final int getHeight()
  {
    return height;
  }

  public final void requestShow()
  {
    showPending = true;
  }

  public final void showNow()
  {
    requestShow();
    label.setVisible(true);
  }

  private void ensureLabel()
  {
    if (label == null) {
      label = TextLabel.createColored("", 255, 255, 255);
      label.setPosition(0, 0);
      label.setVisible(false);
    }
  }

  protected final void updateSelf(Graphics g)
  {
    if (fadeState == 0) {
      return;
    }
    if (fadeState == 1) {
      fadeElapsed++;
      if (fadeElapsed == fadeDuration) {
        fadeState = 2;
        if (showPending) {
          label.setVisible(true);
        }
      }
      // Example: duration 10, after 5 updates alpha is 255*5/10 = 127; state 2 keeps filling at
      // 255 on later calls, since no branch changes it.
      alpha = 255 * fadeElapsed / fadeDuration;
    }
    else if (fadeState == 3) {
      if (fadeElapsed == fadeDuration) {
        fadeState = 0;
        alpha = 0;
      }
      else {
        alpha = 255 - 255 * fadeElapsed / fadeDuration;
        fadeElapsed++;
      }
      // Every fade-out step hides the label and drops any pending show.
      showPending = false;
      label.setVisible(false);
    }
    g.setColor(Graphics.getColorOfRGB(0, 0, 0, alpha));
    g.fillRect(0, 0, getWidth(), getHeight());
  }
}
