/*
 * Plays multi-part animations described by a TileMap, drawing parts cut from the SpriteSheet it
 * supplies. Every drawSelf call first runs advance, which reloads the parts of the current frame
 * and moves the tick and frame counters, so frames advance only as often as the node is painted. A
 * frame row holds three values per part (part id, x offset, y offset), and getLastValue gives the
 * tick count the frame lasts.
 */
package game;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

public final class FrameAnimation extends Node
{
  TileMap    sheet;
  SpriteSheet frameTable;
  private int        frame;
  private int        tick;
  private int        loopMode;
  private int        subMode;
  private int        loopCount;
  private int        repeatTotal;
  private int        animationId;
  private Image[]    images;
  private int        positionMode;
  private int        offsetX;
  private int[]      srcXs;
  private int[]      srcYs;
  private int[]      srcWidths;
  private int[]      srcHeights;
  private int[]      dstXs;
  private int[]      dstYs;
  private int        partCount;
  private int        flipMode;

  private FrameAnimation()
  {
    positionX = 0;
    positionY = 0;
    images = new Image[4];
    srcXs = new int[4];
    srcYs = new int[4];
    srcWidths = new int[4];
    srcHeights = new int[4];
    dstXs = new int[4];
    dstYs = new int[4];
    alpha = 255;
    repeatTotal = 1;
  }

  public static FrameAnimation createFromSheet(TileMap source)
  {
    FrameAnimation animation = new FrameAnimation();
    animation.sheet = source;
    animation.frameTable = source.getImages();
    animation.loopMode = 1;
    return animation;
  }

  private void loadPart(int partIndex, int partId)
  {
    images[partIndex] = frameTable.getImage(partId);
    srcXs[partIndex] = frameTable.getFrameValue(partId, 1);
    srcYs[partIndex] = frameTable.getFrameValue(partId, 2);
    srcWidths[partIndex] = frameTable.getFrameValue(partId, 3);
    srcHeights[partIndex] = frameTable.getFrameValue(partId, 4);
    // Offsets sit at index part*3+1 and part*3+2 of the frame row; index part*3 is the part id
    // read in advance.
    dstXs[partIndex] = (sheet.getValue(animationId, frame, partIndex * 3 + 1));
    dstYs[partIndex] = (sheet.getValue(animationId, frame, partIndex * 3 + 2));
    setPositionMode(positionMode);
  }

  public final void setAnimation(int animationIndex)
  {
    if (animationIndex < sheet.getLayerCount()) {
      animationId = animationIndex;
      tick = 0;
      frame = 0;
    }
  }

  // low nibble: loop mode, second nibble: what to do when repeats end, 0x100: restart
  public final void setLoopMode(int loopMode)
  {
    // Example: 0x112 restarts at frame 0, sets loop mode 2 and keeps 0x10 as the sub mode, which
    // holds the last frame after the repeats.
    if ((loopMode & 0xF00) == 256) {
      frame = 0;
      tick = 0;
    }
    loopCount = 0;
    this.loopMode = (loopMode & 0xF);
    setSubMode(loopMode);
  }

  private void setSubMode(int subMode)
  {
    this.subMode = (subMode & 0xF0);
  }

  protected final void drawSelf(Graphics g, int ox, int oy)
  {
    int index;

    if (images == null) {
      return;
    }
    advance();
    g.setFlipMode(flipMode);
    index = 0;
    while (index < partCount) {
      int partX = dstXs[index];
      // mirror part offsets when flipped horizontally
      if (flipMode == 1 && index != 0) {
        // Example: part 0 width 40 and a part at x 5 with width 10 gives 40-5-10 = 25, mirroring
        // it inside part 0's box.
        partX = srcWidths[0] - partX - srcWidths[index];
      }
      g.drawImage(images[index], offsetX + ox + positionX + partX, positionY + oy
          + dstYs[index], srcXs[index], srcYs[index], srcWidths[index],
          srcHeights[index]);
      index++;
    }
    g.setFlipMode(0);
  }

  private void advance()
  {
    int part;

    partCount = sheet.getCount(animationId, frame);
    part = 0;
    while (part < partCount) {
      loadPart(part, sheet.getValue(animationId, frame, part * 3));
      part++;
    }
    if (tick >= sheet.getLastValue(animationId, frame)) {
      frame++;
      // Loop mode 0 undoes the step, so frame stays and, with no tick increment below, the
      // animation holds.
      if (loopMode == 0) {
        frame--;
        tick--;
      }
      if (frame >= sheet.getRowCount(animationId)) {
        if (loopMode == 1) {
          frame = 0;
          tick = 0;
        }
        else if (loopMode == 2) {
          loopCount++;
          // repeatTotal is 1 from the constructor, so loopCount 1 already ends mode 2 after one
          // pass.
          if (loopCount < repeatTotal) {
            frame = 0;
            tick = 0;
          }
          else {
            loopMode = 0;
            // After the repeats mode 0 freezes the counters: sub mode 0 holds frame 0, sub mode 16
            // steps back to the last frame.
            if (subMode == 0) {
              frame = 0;
              tick = 0;
            }
            else if (subMode == 16) {
              frame--;
              tick--;
            }
          }
        }
      }
    }
    if (loopMode != 0) {
      tick++;
    }
  }

  public final int getWidth()
  {
    // Width and height come from the first part of the current frame.
    return frameTable.getFrameValue(sheet.getValue(animationId, frame, 0), 3);
  }

  public final int getHeight()
  {
    return frameTable.getFrameValue(sheet.getValue(animationId, frame, 0), 4);
  }

  private void setPositionMode(int positionMode)
  {
    this.positionMode = positionMode;
    offsetX = 0;
    if (this.positionMode == 1) {
      // The offset derives from part 0's width: mode 1 shifts left by half of it, mode 2 by all of
      // it.
      offsetX -= getWidth() / 2;
    }
    else if (this.positionMode == 2) {
      offsetX -= getWidth();
    }
  }

  public final void setFlipMode(int flipMode)
  {
    this.flipMode = flipMode;
  }

  public final int getFlipMode()
  {
    return flipMode;
  }

  public final void setAlpha(int alpha)
  {
    int i;

    for (this.alpha = alpha, i = 0; i < images.length; i++) {
      if (images[i] != null) {
        images[i].setAlpha(alpha);
      }
    }
  }

  protected final void updateSelf(Graphics g)
  {
    if (fadeState == 0) {
      return;
    }
    // Fade state 3 raises alpha to 255 and ends in 4; state 1 starts at 255 and needs duration+1
    // calls to reach 0 and state 2; states 2 and 4 fall to 0 on the next call.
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
    setAlpha(alpha);
  }

  public final int getAnimationId()
  {
    return animationId;
  }

  public final void rewind()
  {
    // Jumps to the last row but leaves tick, so the next advance compares the old tick with that
    // row's duration.
    frame = sheet.getRowCount(animationId) - 1;
  }
}
