/*
 * Shows a screen of five memo texts chosen by saved scores, then returns to the title or bag
 * screen. forMode stores the mode in a static field and returns the single shared instance. onShow
 * loads the background and memo.dat, parses fifteen memos, and for slot i shows memo i + scores[i]
 * * 5, so a slot's score chooses among entries i, i+5 and i+10. onConfirm runs a fade-in, input
 * and fade-out state machine, and onHide detaches the sprites and releases the resources.
 */
package scene;

import com.nttdocomo.ui.Graphics;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.MarkupText;
import game.Node;
import game.ResourceLoader2;
import game.SoundManager;

public final class MemoIndexScene implements Listener {
	private static final MemoIndexScene instance = new MemoIndexScene();
	private static int mode;

	/**
	 * 0 waits for the fade-in, 1 reads input, and 99 fades out and changes scene; 99 is also set
	 * when loading fails.
	 */
	private int state;
	private String[][] memos;
	private int[] scores;
	private static final int[][] positions = {{16, 31}, {16, 60}, {16, 89}, {16, 118}, {16, 147}};
	/**
	 * Slot 0 is the background, 1 the cursor, 2 and 3 two 40 by 15 regions of the same button
	 * image, and 4 to 8 the memo texts.
	 */
	private Node[] sprites;
	private ResourceLoader2 resources;

	private MemoIndexScene() {
		sprites = new Node[9];
	}

	public static MemoIndexScene forMode(int m) {
		mode = m;
		return instance;
	}

	public final void onShow(GameContext canvas) {
		FadeLayer layer = canvas.layer;
		this.resources = new ResourceLoader2();
		canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
		this.scores = new int[5];
		if (mode == 0) {
			canvas.saveData.loadScores();
		}

		for (int i = 0; i < 5; i++) {
			this.scores[i] = canvas.saveData.getScore(i + 1);
		}
		String[] resourceNames = new String[]{"bg_suiri.gif", "memo.dat"};
		if (!this.resources.load(resourceNames)) {
			state = 99;
		} else {
			state = 0;
			this.parseMemo();
			sprites[0] = FrameSprite.createFromImage(this.resources.getImage("bg_suiri.gif"));
			layer.addChildAt(sprites[0], (240 - sprites[0].getWidth()) / 2, 0);
			sprites[1] = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
			((FrameSprite) sprites[1]).setFlipMode(5);
			sprites[0].addChildAt(sprites[1], 180, 175);
			sprites[2] = FrameSprite.createFromImage(GameContext.resources.getImage("i_back.gif"));
			sprites[3] = FrameSprite.copyOf((FrameSprite) sprites[2]);
			((FrameSprite) sprites[2]).setSourceRegion(0, 0, 40, 15);
			((FrameSprite) sprites[3]).setSourceRegion(40, 0, 40, 15);
			sprites[0].addChildAt(sprites[3], 190, 175);
			sprites[0].addChildAt(sprites[2], 190, 175);

			for (int i = 0; i < 5; i++) {
				// With scores[i] of 2 in slot 3, memo index 3 + 10 = 13 is shown; a score above 2
				// would index past the fifteen entries.
				sprites[4 + i] = MarkupText.create(this.memoTextAt(i + this.scores[i] * 5));
				sprites[0].addChildAt(sprites[4 + i], positions[i][0], positions[i][1]);
			}

			layer.startFade(1);
		}
	}

	public final boolean onConfirm(GameContext canvas) {
		FadeLayer layer = canvas.layer;
		boolean back = false;
		switch (state) {
			case 0:
				if (layer.fadeState == 0) {
					state = 1;
				}
				break;
			case 1:
				if (layer.fadeState == 2) {
					layer.startFade(1);
				}

				if (layer.fadeState == 0) {
					if (canvas.isPressed(1048576)) {
						SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
						back = true;
					}

					if (canvas.isPressed(4)) {
						SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
						back = true;
					}
				}

				if (back) {
					// Both button regions shift 2 pixels right and down from 190, 175 as a pressed
					// look.
					sprites[2].setPosition(192, 177);
					sprites[3].setPosition(192, 177);
					state = 99;
					layer.startFade(0);
				}
				break;
			case 99:
				if (layer.fadeState == 2) {
					// Mode 1 clears state bit 100 before opening the bag menu; mode 0 returns to
					// the title.
					if (mode == 1) {
						canvas.stateBuffer.setBitValue(100, false);
						canvas.setScene(BagMenu.getInstance());
					} else if (mode == 0) {
						canvas.setScene(TitleScene2.getInstance());
					}
				}
		}

		return true;
	}

	private String memoTextAt(int idx) {
		return memos[idx][1];
	}

	// Each entry holds the title line at [0] and the text up to and including "[end]" at [1].
	private void parseMemo() {
		// Expects fifteen "[TITLE-n]" blocks with n from 1 to 15, each stored at n - 1 so the file
		// order can vary. The title line starts past the closing bracket and the next two
		// characters and ends at CRLF; the body starts 9 characters after the title ends and runs
		// to the end of "[end]". Example: "[TITLE-12]" is stored at memos[11].
		String textData = new String(this.resources.getBytes("memo.dat"));
		memos = new String[15][2];
		int searchFrom = 0;

		for (int counter = 0; counter < 15; counter++) {
			int titleStart = textData.indexOf("[TITLE-", searchFrom);
			titleStart += 7;
			int bracketPos = textData.indexOf("]", titleStart);
			String numberStr = textData.substring(titleStart, bracketPos);
			int num = Integer.parseInt(numberStr);
			int lineStart = titleStart + (3 + numberStr.length());
			int lineEnd = textData.indexOf("\r\n", lineStart);
			memos[num - 1][0] = textData.substring(lineStart, lineEnd);
			int bodyStart = lineStart + (9 + memos[num - 1][0].length());
			searchFrom = textData.indexOf("[end]", bodyStart);
			int bodyEnd = searchFrom + 5;
			memos[num - 1][1] = textData.substring(bodyStart, bodyEnd);
			// searchFrom moves 2 past the "[end]" it found, so the next search finds the following
			// title tag.
			searchFrom += 2;
		}
	}

	public final void onHide(GameContext canvas) {
		// Detaches from the highest slot down, so the memo texts and buttons go before the
		// background they hang on.
		for (int i = 8; i >= 0; i--) {
			if (sprites[i] != null) {
				sprites[i].detach();
				sprites[i] = null;
			}
		}

		scores = null;
		memos = null;

		try {
			resources.release();
		} catch (Exception e) {
		}

		resources = null;
	}
}
