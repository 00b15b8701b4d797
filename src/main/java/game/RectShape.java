/*
 * A rectangle node drawn as an outline, a solid fill or a vertical gradient; the fill color
 * carries an alpha, and updateSelf rebuilds it from the top color on each call while a fade runs.
 */
package game;

import com.nttdocomo.ui.Graphics;

public final class RectShape extends Node
{
  private int     style;
  private int     width;
  private int     height;
  private int     topRed;
  private int     topGreen;
  private int     topBlue;
  private int     bottomRed;
  private int     bottomGreen;
  private int     bottomBlue;
  private int     color;

  private RectShape()
  {
  }

  public static RectShape createRect(int width, int height, int style,
      int red, int green, int blue, int alpha)
  {
    RectShape rect = new RectShape();
    rect.setSize(width, height);
    rect.style = style;
    rect.setColor(red, green, blue, alpha);
    return rect;
  }

  // style 0: outline, 1: filled, otherwise a vertical gradient
  protected final void drawSelf(Graphics g, int ox, int oy)
  {
    int y;

    g.setColor(color);
    if (style == 0) {
      // Subtracting 1 makes the outline span the same width by height pixels as the fill.
      g.drawRect(ox + positionX, oy + positionY, width - 1, height - 1);
    }
    else if (style == 1) {
      g.fillRect(ox + positionX, oy + positionY, width, height);
    }
    else {
      int left = ox + positionX;
      int top = oy + positionY;
      int right = left + width - 1;
      for (y = 0; y < height; y++) {
        int topWeight = height - y;
        // The bottom components are never assigned in this class, so they stay 0 and the gradient
        // runs from the top color to black; height 4 and topRed 200 give rows of 200, 150, 100,
        // 50.
        int red = (topRed * topWeight + bottomRed * y) / height;
        int green = (topGreen * topWeight + bottomGreen * y) / height;
        int blue = (topBlue * topWeight + bottomBlue * y) / height;
        g.setColor(Graphics.getColorOfRGB(red, green, blue));
        g.drawLine(left, top + y, right, top + y);
      }
    }
  }

  public final int getWidth()
  {
    return width;
  }

  public final int getHeight()
  {
    return height;
  }

  public final void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    setPosition(x, y);
    setSize(width, height);
  }

  public final void setColor(int red, int green, int blue, int alpha)
  {
    topRed = red;
    topGreen = green;
    topBlue = blue;
    // Only the top color is stored, so a later fade step reuses it with the new alpha.
    color = Graphics.getColorOfRGB(red, green, blue, alpha);
  }

  protected final void updateSelf(Graphics g)
  {
    if (fadeState == 0) {
      return;
    }
    // Fade state 3 rises to 255 and ends in 4; state 1 falls from 255 and needs duration+1 calls
    // to reach 0 and state 2; states 2 and 4 reset to 0.
    if (fadeState == 3) {
      fadeElapsed++;
      if (fadeElapsed == fadeDuration) {
        fadeState = 4;
      }
      alpha = 255 * fadeElapsed / fadeDuration;
    }
    else if (fadeState == 1) {
      if (fadeElapsed == fadeDuration) {
        fadeState = 2;
        alpha = 0;
      }
      else {
        alpha = 255 - 255 * fadeElapsed / fadeDuration;
        fadeElapsed++;
      }
    }
    else {
      fadeState = 0;
    }
    setColor(topRed, topGreen, topBlue, alpha);
  }
}
