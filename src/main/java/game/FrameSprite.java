/*
 * Draws one image, or a sub-rectangle of it, either directly or through a fixed-point rotation
 * matrix, and can step the sub-rectangle through frames laid out across the image. Factories build
 * a sprite from a plain image, from a paletted image with its own copy of the palette, or from
 * another sprite. drawSelf advances the frame after each sub-rectangle draw, so animation speed
 * counts paint calls; updateSelf writes the fade alpha straight into the image.
 */
package game;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.Palette;
import com.nttdocomo.ui.PalettedImage;
import com.nttdocomo.ui.util3d.FastMath;

public final class FrameSprite extends Node
{
  private Image  image      = null;

  public  Palette palette   = null;
  private int     align;
  private int     alignOffset;
  private int     srcX;
  private int     srcY;
  private int     srcWidth;
  private int     srcHeight;
  private int     flipMode;
  private boolean animated;

  private int     pivotX;
  private int     pivotY;

  private float   scaleX;
  private float   scaleY;

  private float   angle;
  /**
   * Set by setRotation and setPivot and never cleared in this class, so after either call every
   * draw goes through the matrix.
   */
  private boolean transformDirty;
  private int[]   matrix     = null;

  private int     frameCount = 0;
  private int     frameIndex = 0;

  private int     pauseTicks = 0;
  private int     pauseCounter = 0;

  /**
   * advanceFrame runs once per animated draw and, by default, steps the frame on every fourth
   * call.
   */
  private int     ticksPerFrame = 4;
  private int     tickCounter = 0;

  private int[]   frameOffsets = null;

  private boolean paused = false;
  private boolean animationEnabled = false;
  private boolean useFrameOffsets = false;

  private FrameSprite()
  {
    positionX      = 0;
    positionY      = 0;
    pivotX         = 0;
    pivotY         = 0;
    scaleX         = 1.0f;
    scaleY         = 1.0f;
    angle          = 0.0f;
    transformDirty = false;
    alpha          = 255;
  }

  public static FrameSprite createFromImage(Image image)
  {
    FrameSprite sprite = new FrameSprite();
    // The transformed path in drawSelf writes into this six-entry matrix, which each of the three
    // factories allocates.
    sprite.matrix = new int[6];
    sprite.setImage(image);
    sprite.setAlign(0);
    sprite.setFlipMode(0);
    sprite.palette = null;
    return sprite;
  }

  public static FrameSprite createFromPalettedImage(PalettedImage image)
  {
    FrameSprite sprite;
    Palette     srcPalette;
    int         i;

    sprite = new FrameSprite();
    sprite.matrix = new int[6];
    sprite.setImage(image);
    srcPalette = image.getPalette();
    // The entries are copied, so setPaletteEntries changes only this sprite's palette, which
    // drawSelf installs on the image before each plain draw.
    sprite.palette = new Palette(srcPalette.getEntryCount());
    for (i = 0; i < srcPalette.getEntryCount(); i++) {
      sprite.palette.setEntry(i, srcPalette.getEntry(i));
    }
    sprite.setAlign(0);
    sprite.setFlipMode(0);
    return sprite;
  }

  public static FrameSprite copyOf(FrameSprite src)
  {
    FrameSprite sprite;

    sprite = new FrameSprite();
    sprite.matrix = new int[6];
    // The Image object is shared with src, so alpha set on either sprite changes what both draw;
    // source region, rotation and animation state are not copied.
    sprite.setImage(src.image);
    sprite.setAlign(src.align);
    sprite.setFlipMode(src.flipMode);
    sprite.positionX = src.positionX;
    sprite.positionY = src.positionY;
    if (src.palette != null) {
      Palette srcPalette;
      int     i;

      srcPalette = src.palette;
      sprite.palette = new Palette(srcPalette.getEntryCount());
      for (i = 0; i < srcPalette.getEntryCount(); i++) {
        sprite.palette.setEntry(i, srcPalette.getEntry(i));
      }
    }
    return sprite;
  }

  protected final void drawSelf(Graphics g, int ox, int oy)
  {
    if (image == null) {
      return;
    }
    g.setFlipMode(flipMode);
    if (transformDirty) {
      // affine matrix in 4096 fixed point: rotation and scale about the pivot
      float cosA = FastMath.cos(angle);
      float sinA = FastMath.sin(angle);
      // Example: angle 0 and both scales 1 give 4096, 0, 4096*(positionX+ox+alignOffset), 0, 4096,
      // 4096*(positionY+oy): the pivot terms cancel and only translation remains.
      matrix[0] = (int)((4096.0f * cosA * scaleX));
      matrix[1] = (int)((4096.0f * -sinA * scaleY));
      matrix[2] = (int)((4096.0f * ((float)positionX + ox + alignOffset + pivotX
          - pivotX * cosA * scaleX + pivotY * sinA * scaleY)));
      matrix[3] = (int)((4096.0f * sinA * scaleX));
      matrix[4] = (int)((4096.0f * cosA * scaleY));
      matrix[5] = (int)((4096.0f * ((float)positionY + oy + pivotY
          - pivotX * sinA * scaleX - pivotY * cosA * scaleY)));
      if (animated) {
        g.drawImage(image, matrix, srcX, srcY, srcWidth, srcHeight);
        advanceFrame();
      }
      else {
        g.drawImage(image, matrix);
      }
    }
    else {
      // The palette is applied only on this untransformed path.
      if (palette != null) {
        ((PalettedImage)image).setPalette(palette);
      }
      if (animated) {
        g.drawImage(image, positionX + ox + alignOffset, positionY + oy, srcX,
            srcY, srcWidth, srcHeight);
        advanceFrame();
      }
      else {
        g.drawImage(image, positionX + ox + alignOffset, positionY + oy);
      }
    }
    g.setFlipMode(0);
  }

  public final void setRotation(float radians)
  {
    angle = radians;
    transformDirty = true;
  }

  public final void setPivot(int pivX, int pivY)
  {
    pivotX = pivX;
    pivotY = pivY;
    transformDirty = true;
  }

  public final void setSourceRegion(int sx, int sy, int w, int h)
  {
    srcX = sx;
    srcY = sy;
    srcWidth = w;
    srcHeight = h;
    // Marks the region for drawing but does not enable stepping; advanceFrame returns at once
    // unless setAnimatedSource turned it on.
    animated = true;
    setAlign(align);
  }

  public final int getWidth()
  {
    return srcWidth;
  }

  public final int getHeight()
  {
    return srcHeight;
  }

  public final void setImage(Image img)
  {
    image = img;
    if (image != null) {
      // Resets the source rectangle to the whole image, so a region set earlier is lost and must
      // be set again afterwards.
      srcWidth = image.getWidth();
      srcHeight = image.getHeight();
    }
    else {
      srcHeight = 0;
      srcWidth = 0;
    }
    setAlign(align);
    setAlpha(alpha);
  }

  // 1 centers horizontally, 2 right-aligns, anything else is left-aligned
  public final void setAlign(int align)
  {
    this.align = align;
    alignOffset = 0;
    if (this.align == 1) {
      // Offsets use getWidth, the source width, so setImage and both region setters call setAlign
      // again after changing it.
      alignOffset -= getWidth() / 2;
    }
    else if (this.align == 2) {
      alignOffset -= getWidth();
    }
  }

  public final void setFlipMode(int mode)
  {
    flipMode = mode;
  }

  public final int getFlipMode()
  {
    return flipMode;
  }

  public final void setAnimatedSource(int sx, int sy, int w, int h)
  {
    srcX = sx;
    srcY = sy;
    srcWidth = w;
    srcHeight = h;
    animated = true;
    animationEnabled = true;
    useFrameOffsets = false;
    setAlign(align);
    // Frames are counted across one row: a 96-wide image with w 32 gives 3; image must be set and
    // w nonzero or this throws.
    frameCount = image.getWidth() / srcWidth;
  }

  public final void setFrameTiming(int pauseCount, int tickCount)
  {
    pauseTicks = pauseCount;
    ticksPerFrame = tickCount;
  }

  private void advanceFrame()
  {
    if (!animationEnabled) {
      return;
    }
    if (paused) {
      pauseCounter++;
      // With pauseTicks 2 the counter passes 2 on the third call, so the sprite rests on frame 0
      // for three draws.
      if (pauseCounter > pauseTicks) {
        pauseCounter = 0;
        paused = false;
      }
    }
    else {
      tickCounter++;
      if (tickCounter >= ticksPerFrame) {
        tickCounter = 0;
        frameIndex++;
        // After the last frame the strip returns to frame 0 and, when a pause length is set,
        // starts the pause.
        if (frameIndex >= frameCount) {
          frameIndex = 0;
          if (useFrameOffsets) {
            srcX = srcWidth * frameOffsets[frameIndex];
          }
          else {
            srcX = 0;
          }
          if (pauseTicks != 0) {
            paused = true;
          }
        }
        else if (useFrameOffsets) {
          srcX = srcWidth * frameOffsets[frameIndex];
        }
        else {
          srcX = frameIndex * srcWidth;
        }
        srcY = 0;
        // frames past the image width wrap onto the next row
        if (srcX >= image.getWidth()) {
          srcY += srcHeight;
          srcX -= image.getWidth();
        }
      }
    }
  }

  public final void setAlpha(int alpha)
  {
    if (image != null) {
      this.alpha = alpha;
      image.setAlpha(alpha);
    }
    else {
      this.alpha = 255;
    }
  }

  protected final void updateSelf(Graphics g)
  {
    if (fadeState == 0) {
      return;
    }
    // Unlike the other nodes, fade state 1 counts before computing, so alpha reaches 0 and state 2
    // after exactly duration updates; state 3 rises to 255 and ends in 4, and states 2 and 4 fall
    // to 0.
    if (fadeState == 3) {
      fadeElapsed++;
      if (fadeElapsed == fadeDuration) {
        fadeState = 4;
      }
      alpha = 255 * fadeElapsed / fadeDuration;
    }
    else if (fadeState == 1) {
      fadeElapsed++;
      if (fadeElapsed == fadeDuration) {
        fadeState = 2;
        alpha = 0;
      }
      else {
        alpha = 255 - 255 * fadeElapsed / fadeDuration;
      }
    }
    else {
      fadeState = 0;
    }
    image.setAlpha(alpha);
  }

  public final void setPaletteEntries(int[] colors)
  {
    // Writes entries from index 0; sprites built from a plain image have no palette, so nothing
    // changes.
    if (palette != null) {
      int i;

      for (i = 0; i < colors.length; i++) {
        palette.setEntry(i, colors[i]);
      }
    }
  }

  public final void release()
  {
    // After release drawSelf returns at once because image is null.
    image = null;
    palette = null;
    matrix = null;
    frameOffsets = null;
  }
}
