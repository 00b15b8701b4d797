/*
 * Draws a row of glyphs cut from one image laid out as a grid, where glyph index d comes from
 * column d % digitsPerRow and row d / digitsPerRow. Text is mapped to indices through digitChars,
 * and an index of -1 leaves a blank slot. setNumber rewrites the indices right-aligned within the
 * existing length without changing the width. setAlign shifts drawing left by half or all of
 * textWidth, and updateSelf steps a fade by setting alpha on the image.
 */
package game;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

public final class NumberSprite extends Node {
	private Image digitImage; /* 数字イメージ */
	private int digitWidth; /* 数字の幅 */
	private int cellHeight; /* 数字の高さ */
	private int digitsPerRow; /* 画像の1行に入っている数字の個数 */
	private int[] digits; /* 数字 */
	private int textWidth; /* 文字列全体の幅 */
	private int height; /* 文字列の高さ */
	private int align; /* 水平アラインメント */
	private int offsetX; /* 表示X座標のオフセット */
	private String digitChars; /* 数字の文字。指定順に画像に入っている */
	private int minusIndex; /* minus文字のインデックス */
	private int spacing; /* 文字間隔 */

	static {
		(new int[1][])[0] = new int[] { 0, 30, 60, 10 };
		String[] digitSets = { "0123456789" };
	}

	/**
	 * コンストラクタ。
	 */
	private NumberSprite() {
	}

	/**
	 * Uses digits 0 to 9, no minus glyph (-1), no extra spacing, and left alignment.
	 */
	public static NumberSprite createFromText(Image digitImage, int digitWidth,
		int cellHeight, int digitsPerRow, String text) {
		final NumberSprite sprite = new NumberSprite();
		final String defaultChars = "0123456789";
		sprite.init(digitImage, digitWidth, cellHeight, digitsPerRow,
			defaultChars, -1, 0);
		sprite.setText(text);
		sprite.setAlign(0);
		return sprite;
	}

	public static NumberSprite createFromTextAligned(Image digitImage,
		int digitWidth, int cellHeight, int digitsPerRow, String text, int spacing) {
		final NumberSprite sprite = new NumberSprite();
		final String defaultChars = "0123456789";
		sprite.init(digitImage, digitWidth, cellHeight, digitsPerRow,
			defaultChars, -1, spacing);
		sprite.setText(text);
		sprite.setAlign(0);
		return sprite;
	}

	/**
	 * A negative number keeps its '-' character, which is not in digitChars, so it maps to -1 and
	 * draws as a blank slot. For example, -42 gives [-1, 4, 2].
	 */
	public static NumberSprite createFromNumber(Image digitImage, int digitWidth,
		int cellHeight, int digitsPerRow, int number) {
		final NumberSprite sprite = new NumberSprite();
		final String defaultChars = "0123456789";
		sprite.init(digitImage, digitWidth, cellHeight, digitsPerRow,
			defaultChars, -1, 0);
		sprite.setText(Integer.toString(number));
		sprite.setAlign(0);
		return sprite;
	}

	/**
	 * Must run before setText, which reads digitChars and digitWidth.
	 */
	private void init(Image digitImage, int digitWidth, int cellHeight,
		int digitsPerRow, String digitChars, int minusIndex, int spacing) {
		this.digitImage = digitImage;
		this.digitWidth = digitWidth;
		this.cellHeight = cellHeight;
		this.digitsPerRow = digitsPerRow;
		this.height = cellHeight;
		this.digitChars = digitChars;
		this.minusIndex = minusIndex;
		this.spacing = spacing;
	}

	/**
	 * Characters missing from digitChars become -1; they are not drawn but still take width.
	 * setAlign is reapplied so the offset follows the new width.
	 */
	public final void setText(String text) {
		byte[] chars = text.getBytes();
		int n = text.length();
		this.digits = new int[n];
		for (int i = 0; i < n; i++) {
			// バイトデータとして格納されている
			this.digits[i] = this.digitChars.indexOf(chars[i]);
		}
		this.textWidth = this.digitWidth * n;
		setAlign(this.align);
	}

	/**
	 * Fills from the right within the current length. With length 4, the number 37 gives [-1, -1,
	 * 3, 7], and 12345 in length 3 keeps only [3, 4, 5]. A sign goes just left of the digits if
	 * there is room, and it is blank when minusIndex is -1.
	 */
	public final void setNumber(int num) {
		boolean negative = false;
		if (num < 0) {
			negative = true;
			num = -num;
		}
		int i = this.digits.length - 1;
		do {
			this.digits[i] = num % 10;
			num /= 10;
		} while (--i >= 0 && num != 0);
		if (negative && i >= 0)
			this.digits[i--] = this.minusIndex;
		for (; i >= 0; i--) {
			/* 余った上位の桁は非表示にする */
			this.digits[i] = -1;
		}
	}

	/**
	 * Glyph i lands at x + i * (digitWidth + spacing + 1), so with width 8 and spacing 0 the
	 * glyphs sit at 0, 9 and 18. textWidth leaves out these extra pixels.
	 */
	protected final void drawSelf(Graphics g, int x, int y) {
		x += this.positionX + this.offsetX;
		y += this.positionY;
		for (int i = 0; i < digits.length; i++) {
			int d = this.digits[i];
			if (d >= 0) {
				g.drawImage(digitImage, x + i * spacing + i, y,
					(d % digitsPerRow) * digitWidth, (d / digitsPerRow)
						* cellHeight, digitWidth, cellHeight);
			}
			x += digitWidth;
		}
	}

	public final int getWidth() {
		return this.textWidth;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * Mode 0 keeps the position as the left edge, 1 centres the text (width 30 gives an offset of
	 * -15), and 2 makes the position the right edge.
	 */
	public final void setAlign(int align) {
		this.align = align;
		this.offsetX = 0;
		if (this.align == 1) {
			this.offsetX -= getWidth() / 2;
		} else if (this.align == 2) {
			this.offsetX -= getWidth();
		}
	}

	/**
	 * State 3 fades in: alpha rises as 255 * elapsed / duration and the state becomes 4 at the
	 * end. State 1 fades out from 255 and ends in state 2 with alpha 0. Any other nonzero state
	 * returns to 0 on the next call. fadeDuration must be positive.
	 */
	protected final void updateSelf(Graphics g) {
		if (this.fadeState != 0) {
			if (this.fadeState == 3) {
				this.fadeElapsed++;
				if (this.fadeElapsed == this.fadeDuration) {
					this.fadeState = 4;
				}
				this.alpha = 255 * this.fadeElapsed / this.fadeDuration;
			} else if (this.fadeState == 1) {
				if (this.fadeElapsed == this.fadeDuration) {
					this.fadeState = 2;
					this.alpha = 0;
				} else {
					this.alpha = 255 - 255 * this.fadeElapsed / this.fadeDuration;
					this.fadeElapsed++;
				}
			} else {
				this.fadeState = 0;
			}
			this.digitImage.setAlpha(this.alpha);
		}
	}
}
