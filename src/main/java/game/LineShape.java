/*
 * A colored line node drawn from its position to an end point; both ends get the parent offset, so
 * the end point is in the same parent-relative coordinates as the position, not relative to it.
 */
package game;

import com.nttdocomo.ui.Graphics;

public final class LineShape extends Node
{
  private int red;
  private int green;
  private int blue;
  private int color;
  private int endX;
  private int endY;

  private LineShape()
  {
    positionX = 0;
    positionY = 0;
    endX = 0;
    endY = 0;
    red = 0;
    green = 0;
    blue = 0;
    color = 0;
  }

  public static LineShape createLine(int startX, int startY, int endX,
      int endY, int red, int green, int blue)
  {
    LineShape line = new LineShape();
    line.setColor(red, green, blue);
    line.setPosition(startX, startY);
    line.endX = endX;
    line.endY = endY;
    return line;
  }

  protected final void drawSelf(Graphics g, int ox, int oy)
  {
    g.setColor(color);
    g.drawLine(positionX + ox, positionY + oy, endX + ox, endY + oy);
  }

  public final int getHeight()
  {
    // Extents are absolute differences, so a line drawn right to left still reports a positive
    // width.
    return Math.abs(positionY - endY);
  }

  public final int getWidth()
  {
    return Math.abs(positionX - endX);
  }

  private void setColor(int red, int green, int blue)
  {
    this.red = red;
    this.green = green;
    this.blue = blue;
    color = Graphics.getColorOfRGB(red, green, blue);
  }

  protected final void updateSelf(Graphics g)
  {
    if (fadeState == 0) {
      return;
    }
    // Fade state 3 rises to 255 and ends in 4; state 1 starts at 255 and, with duration 10, gives
    // 255-102 = 153 at elapsed 4, reaching 0 and state 2 on call 11.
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
    setColor(red, green, blue);
  }
}
