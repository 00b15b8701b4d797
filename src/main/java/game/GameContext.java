/*
 * Singleton canvas that runs the whole game loop: each frame it runs logic steps, draws the
 * FadeLayer, then waits out the rest of a 50 ms frame. A logic step reads keys, handles the volume
 * key and icon, advances the save-state mode, applies pending scene changes, and then calls the
 * current scene's onConfirm. Logic steps repeat inside one frame until onConfirm returns true, and
 * a scene switch ends the frame early instead. Key events collect in pendingKeys and are moved
 * into pressedKeys and keyState once per step, and scenes read them through isPressed, isHeld and
 * findNextCell. Scene changes requested with setScene take effect only at the start of the next
 * step, so run must be running before most of the other methods are used.
 */
package game;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.PhoneSystem;
import data.GameStateBuffer;
import data.SaveData;
import scene.BootScene;

/**
 * ゲーム全体を統括するクラス（Canvas継承）。
 * ゲームループ、入力処理、シーン遷移、画面描画を担当する。
 */
public final class GameContext extends Canvas implements DialogMessages {
	/** セーブデータ */
	public SaveData saveData;

	/** 1フレーム前のゲームロジック処理時間（ミリ秒） */
	private int frameTime;

	/** フレーム時間計測開始フラグ */
	private boolean frameTimeValid;

	/** キー入力イベントバッファ */
	private int pendingKeys = 0;

	/** ゲーム状態バッファ */
	public GameStateBuffer stateBuffer;

	/** 画像リソース */
	public static ResourceLoader2 resources;

	/** 現在のフレームで押されているキー */
	private int keyState;

	/** 前フレーム以降に押されたキー */
	private int pressedKeys;

	/** キー押し続け回数 */
	private int repeatCount;

	/** 次に表示するシーン */
	private Listener pendingScene;

	private int timeout = 12 * 170;

	private int interval = 1000;

	/** 最後にキー操作があった時刻 */
	long lastInputTime = System.currentTimeMillis();

	private Node[] bSpr = new Node[4];
	/**
	 * Stays null until loadCommonResources succeeds; until then the loop skips all volume-key
	 * handling.
	 */
	private FrameSprite volumeIcon = null;
	/**
	 * Counts the logic steps the icon has been shown. It is reset on each volume press and the
	 * icon is hidden when it reaches 21.
	 */
	private int iconFrames = 0;

	public static final Font font = Font.getFont(1879049216);

	public static final int fontAscent = font.getAscent();

	/** ゲーム画面描画用バッファ */
	public Graphics graphics = getGraphics();

	/**
	 * Holds a second scene request made while one is already pending. Only one is kept, so a third
	 * request overwrites it.
	 */
	private Listener queuedScene;

	public FadeLayer layer = new FadeLayer(240, 240);

	private int[] bufferCache;

	/**
	 * Dialog created lazily by buildMessage and kept until closeMessage removes it.
	 */
	private ChoiceDialog noticeMessage;

	public ResourceLoader2 roomScriptCache;

	public ResourceLoader2 roomDataCache;

	/**
	 * Created eagerly, so getGraphics and the font setup in the constructor run when the class is
	 * first loaded.
	 */
	private static final GameContext instance = new GameContext();

	public static int lastSelected;

	public static int lastPicked;

	public static int lastHit;

	/**
	 * Reads the first byte of the scratchpad record at (1, 1); run treats 0 as a first launch.
	 */
	public static int getSaveFlag() {
		return ScratchpadStorage.readRecord(1, 1)[0];
	}

	/**
	 * Writes nothing for 0. If the value equals the number of resource paths, that number is
	 * written as a byte; any other value writes 1.
	 */
	public static void applySaveSlot(int which) {
		if (which == 0) {
			return;
		}
		if (which == ResourceLoader2.getPaths().length) {
			ScratchpadStorage.writeByte(1, (byte) which);
		} else {
			ScratchpadStorage.writeByte(1, (byte) 1);
		}
	}

	public static GameContext getInstance() {
		return instance;
	}

	public final void onIdle(int flags) {
	}

	/**
	 * Sets the shared font once, so every draw through graphics uses it.
	 */
	private GameContext() {
		graphics.setFont(font);
	}

	public final void paint(Graphics g) {
		if (!GameServiceClient.isDialogOpen()) {
		}
	}

	public final void processEvent(int type, int param) {
		if (GameServiceClient.isDialogActive()) {
		} else {
			if (type == Display.KEY_PRESSED_EVENT) {
				// Each key event sets bit 1 << param. Presses pile up here until updateKeys moves
				// them into pressedKeys once per logic step, so a tap between frames is not lost.
				pendingKeys |= 1 << param;
			}
		}
	}

	/**
	 * pressedKeys gets the keys pressed since the last call, keyState the keys held now, and
	 * repeatCount counts held steps up to 16, falling to 0 once nothing is held.
	 */
	private void updateKeys() {
		this.pressedKeys = pendingKeys;
		pendingKeys = 0;
		// keyState is the held-key mask reported by the device, not built from events.
		this.keyState = getKeypadState();
		if (this.keyState == 0) {
			this.repeatCount = 0;
		} else {
			// The cap keeps a long hold from growing the counter without bound.
			if (this.repeatCount < 16) {
				this.repeatCount++;
			}
		}

		// 何かキーが押されている場合、画面点灯状態にする
		if (this.keyState != 0 || this.pressedKeys != 0) {
			PhoneSystem.setAttribute(0, 1);
			lastInputTime = System.currentTimeMillis();
		}
	}

	/**
	 * Entry point that never returns, and the objects created before the loop are needed by it.
	 * stateBuffer is used by updateSaveState on the first step.
	 */
	public final void run() {
		Listener currentScene = null; // 現在のシーン
		long time = 0;
		Display.setCurrent(this);

		// 画像リソース
		resources = new ResourceLoader2();

		// On a first launch, default settings and flag 3 are saved and applySaveSlot(1) stores 1;
		// otherwise the saved settings are loaded.
		if (getSaveFlag() == 0) {
			GameStateBuffer.saveSettings();
			GameStateBuffer.saveFlag(3);
			applySaveSlot(1);
		} else {
			GameStateBuffer.loadSettings();
		}
		
		PhoneSystem.setAttribute(0, 1);

		// Queuing the boot scene before the loop makes the first step switch to it before
		// onConfirm is ever called, since currentScene starts as null.
		setScene(BootScene.forLoading(true));
		// 1フレーム前のゲームロジック処理時間の初期化
		this.frameTime = 0;
		this.frameTimeValid = true;
		// キーイベントの初期化。
		clearInput();
		saveData = new SaveData();
		stateBuffer = new GameStateBuffer();

		saveData.startTiming();
		
		while (true) {
			saveData.stopTiming();
			long frameStart = System.currentTimeMillis();
			PhoneSystem.getAttribute(2);
			PhoneSystem.getAttribute(9);

			// Runs logic steps until the scene's onConfirm returns true, so a frame can hold
			// several steps and the screen is redrawn only after them.
			do {
				updateKeys();
				if (volumeIcon != null) {
					// Mask 2048 toggles the volume and redisplays the icon with a fresh 21-step
					// countdown.
					if (isPressed(2048)) {
						if (SoundManager.toggleVolume() == 0) {
							volumeIcon.setImage(resources.getImage("syouon0.gif"));
						} else {
							volumeIcon.setImage(resources.getImage("syouon1.gif"));
						}
						layer.moveChild(volumeIcon, 0);
						volumeIcon.setVisible(true);
						iconFrames = 0;
						layer.addChildAt(volumeIcon, 240, 208);
					}

					// While visible, the image is refreshed each step from the current volume
					// level, so it matches even if the level changed elsewhere.
					if (volumeIcon.isVisible()) {
						iconFrames++;
						if (iconFrames > 20) {
							iconFrames = 0;
							volumeIcon.setVisible(false);
						}

						if (SoundManager.getVolumeLevel() == 0) {
							volumeIcon.setImage(resources.getImage("syouon0.gif"));
						} else {
							volumeIcon.setImage(resources.getImage("syouon1.gif"));
						}
					}
				}
				
				updateSaveState(stateBuffer);
				if (pendingScene != null) {
					currentScene = switchScene(currentScene, pendingScene);
					pendingScene = null;
					if (queuedScene != null) {
						// シーン切り替え処理で新たなシーン切り替えが連続で発生した場合はさらに切り替える
						currentScene = switchScene(currentScene, queuedScene);
						queuedScene = null;
					}
					// ゲームロジックの中断時間を無視
					this.frameTimeValid = false;
					// After a switch, the frame is drawn at once; the new scene's onConfirm first
					// runs on the next frame.
					break;
				}

			} while (!currentScene.onConfirm(this));
			Blinker.tick();
			if (SoundManager.updateFade(0) == 2) {
				SoundManager.stop(0);
			}
			// Drawing happens between lock and unlock, and unlock(true) pushes the finished buffer
			// to the screen.
			graphics.lock();

			if (bufferCache != null) {
				bufferCache = null;
				System.gc();
			}
			graphics.clearRect(0, 0, getWidth(), getHeight());

			layer.paintWithLabel(graphics);
			System.gc();
			graphics.unlock(true);

			// フレーム実行時間の経過を待つ。
			do {
				try {
					Thread.sleep(1);
				} catch (Throwable th) {
				}
			} while ((time = (System.currentTimeMillis() - frameStart)) >= 0
				&& time < 50);
			// Substitutes 50 after a scene switch, a clock jump back, or an overlong frame. For
			// example, a 62 ms frame stores 62, while a 700 ms frame stores 50.
			if (!this.frameTimeValid || time < 0 || time > 500) {
				// 1フレーム前のゲームロジック処理時間の初期化
				this.frameTime = 50;
				this.frameTimeValid = true;
			} else {
				this.frameTime = (int) time;
			}

			// 一定時間キー操作が無ければ画面点灯状態を解除する
			if (System.currentTimeMillis() - this.lastInputTime >= 29900) {
				// Resetting the timestamp makes the backlight-off call repeat only about every
				// 29.9 s while idle, not on every frame.
				this.lastInputTime = System.currentTimeMillis();
				PhoneSystem.setAttribute(0, 0);
			}
		}
	}

	/**
	 * The first request goes to pendingScene and any further one goes to queuedScene. A request
	 * made during onShow of the pending scene is applied within the same step.
	 */
	public final void setScene(Listener next) {
		if (this.pendingScene != null) {
			this.queuedScene = next;
		} else {
			this.pendingScene = next;
		}
	}

	/**
	 * Exceptions from onHide are swallowed so the next scene is still shown. An exception from
	 * onShow is not caught here and leaves run.
	 */
	private final Listener switchScene(Listener current, Listener next) {
		if (current != null) {
			try {
				current.onHide(this);
			} catch (Throwable ex) {
				String exText = "解放処理で例外発生\n" + ex.toString();
			}
			System.gc();
		}

		next.onShow(this);
		return next;
	}

	/**
	 * The value lies between 50 and 500 ms, because the wait loop guarantees at least 50 and
	 * larger values are replaced.
	 */
	public final int getFrameTime() {
		return this.frameTime;
	}

	public final void clearInput() {
		this.pendingKeys = 0;
		this.keyState = 0;
		this.pressedKeys = 0;
		this.repeatCount = 0;
	}

	public final boolean isHeld(int key) {
		return (this.keyState & key) != 0;
	}

	public final boolean isPressed(int key) {
		return (this.pressedKeys & key) != 0;
	}

	/**
	 * Same search as findNextCell, starting from the coordinates of cell startIndex.
	 */
	public final int findNeighbor(int startIndex, int[] cols, int[] rows,
		boolean nowrap) {
		int x = cols[startIndex];
		int y = rows[startIndex];
		return findNextCell(x, y, cols, rows, nowrap);
	}

	/**
	 * Direction comes from pressedKeys with priority up 0x20000, down 0x80000, left 0x10000, right
	 * 0x40000. It returns -1 if none of these was pressed.
	 */
	public final int findNextCell(int x, int y, int[] cols,
		int[] rows, boolean nowrap) {
		int dx = 0;
		int dy = 0;
		if ((this.pressedKeys & 0x20000) != 0) {
			dy = -1;
		} else if ((this.pressedKeys & 0x80000) != 0) {
			dy = 1;
		} else if ((this.pressedKeys & 0x10000) != 0) {
			dx = -1;
		} else if ((this.pressedKeys & 0x40000) != 0) {
			dx = 1;
		} else {
			return -1;
		}
		System.out.print("移動先：");
		// The cell directly adjacent in the pressed direction is tried first.
		int index = indexOfCell(x + dx, y + dy, cols, rows);
		// Fallback search for p = 0..3: two cells further straight ahead by p + 2, then the cells
		// p + 1 ahead shifted one to each side. Moving right from (2,5), this tries (4,5), (3,6),
		// (3,4), then (5,5), (4,6), (4,4), and so on up to (7,5).
		for (int i = 0, p = 0; index == -1 && p < 4; i++) {
			int offsetY;
			int offsetX = dx + dx * p;
			offsetY = dy + dy * p;
			switch (i) {
			case 0:
				offsetX += dx;
				offsetY += dy;
				break;
			case 1:
				if (dx != 0) {
					offsetY = dx;
				} else if (dy != 0) {
					offsetX = dy;
				}
				break;
			case 2:
				if (dx != 0) {
					offsetY = dx * -1;
				} else if (dy != 0) {
					offsetX = dy * -1;
				}
				// Setting i to -1 lets the loop's i++ restart the pattern at case 0 for the next
				// distance.
				i = -1;
				p++;
				break;
			}
			index = indexOfCell(x + offsetX, y + offsetY, cols, rows);
		}
		// When nothing is found and nowrap is true, it jumps to the opposite end. Moving left
		// takes the largest column of all cells, right the smallest, up the largest row and down
		// the smallest. The match must lie in the same row or column, or the result stays -1.
		if (index == -1 && nowrap) {
			int wrapX;
			int wrapY;
			switch (dx) {
			case -1:
				wrapX = x;
				for (int j = 0; j < cols.length; j++) {
					if (cols[j] > wrapX) {
						wrapX = cols[j];
					}
				}
				index = indexOfCell(wrapX, y, cols, rows);
				break;
			case 1:
				wrapX = x;
				for (int j = 0; j < cols.length; j++) {
					if (cols[j] < wrapX) {
						wrapX = cols[j];
					}
				}
				index = indexOfCell(wrapX, y, cols, rows);
				break;
			}
			switch (dy) {
			case -1:
				wrapY = y;
				for (int j = 0; j < rows.length; j++) {
					if (rows[j] > wrapY) {
						wrapY = rows[j];
					}
				}
				index = indexOfCell(x, wrapY, cols, rows);
				break;
			case 1:
				wrapY = y;
				for (int j = 0; j < rows.length; j++) {
					if (rows[j] < wrapY) {
						wrapY = rows[j];
					}
				}
				index = indexOfCell(x, wrapY, cols, rows);
				break;
			}
		}

		// A result at the starting coordinates, such as wrapping onto itself when it is alone in
		// its row, counts as no move.
		if (index != -1 && cols[index] == x && rows[index] == y) {
			index = -1;
		}

		return index;
	}

	/**
	 * Offsets the sprite by a 20-step cycle: 5 for phases 0 to 12, then -1 to -4 for phases 13 to
	 * 16, then -4. Flip mode 0 applies this downward, 2 upward, 5 as a negated horizontal shift,
	 * and other modes as a horizontal shift. For example, count 34 gives phase 14, an offset of
	 * -2, and in mode 0 the position (x, y-2).
	 */
	public static void bobSprite(FrameSprite sprite, int x, int y, int count) {
		int p = count % 20;
		int dx = 0;
		int dy = 0;
		if (p < 13) {
			dx = 5;
		} else if (p < 17) {
			dx = -(p - 12);
		} else if (p < 21) {
			dx = -4;
		}
		switch (sprite.getFlipMode()) {
		case 0:
			dy = dx;
			dx = 0;
			break;
		case 2:
			dy = dx * -1;
			dx = 0;
			break;
		case 5:
			dx = dx * -1;
			break;
		}
		sprite.setPosition(x + dx, y + dy);
	}

	/**
	 * 指定された位置のセル番号を調べる。
	 *
	 * @param cols
	 *            列の配列
	 * @param rows
	 *            行の配列
	 * @param x
	 *            位置のx座標
	 * @param y
	 *            位置のy座標
	 * @return 指定された位置のセル番号。その位置にセルが無いときは-1。
	 */
	private static int indexOfCell(int x, int y, int[] cols, int[] rows) {
		// Returns the first match. The loop runs to rows.length, so cols must be at least as long
		// as rows.
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == y && cols[i] == x) {
				return i;
			}
		}
		return -1;
	}

	public final int getPressedKeys() {
		return this.pressedKeys;
	}

	public final void resumeGame() {
		SoundManager.resumeAll();
		clearInput();
		// Injects mask 32768 so the next updateKeys reports that key as freshly pressed.
		pendingKeys = 32768;

		PhoneSystem.setAttribute(0, 1);
		lastInputTime = System.currentTimeMillis();

		System.gc();
	}

	/**
	 * The volume icon is created only if all common files loaded. If loading fails, no icon is
	 * made and the volume key has no effect.
	 */
	public final void loadCommonResources() {
		if (resources.load(ResourceNames.fileNames)) {
			notifyIdle();
			
			this.volumeIcon = FrameSprite
				.createFromImage(resources.getImage("syouon0.gif"));
			this.volumeIcon.setAlign(2);
			this.volumeIcon.setVisible(false);
			layer.addChildAt(this.volumeIcon, 240, 208);
		}

	}

	/**
	 * Needs run to have created saveData and stateBuffer, because both are reset here.
	 */
	public final void resetStages() {
		lastSelected = -1;
		lastPicked = -1;
		lastHit = -1;

		roomScriptCache = new ResourceLoader2();
		roomDataCache = new ResourceLoader2();

		saveData.reset();
		stateBuffer.resetState();
	}

	private void notifyIdle() {
		onIdle(2);
	}

	int countIme = 0;

	/**
	 * Only event type 0 is counted in countIme, and other event types are ignored.
	 */
	public final void processIMEEvent(int event, String text) {
		if (event == 0) {
			this.countIme++;
			if (text != null && !text.equals("")) {
				try {
					Integer.parseInt(text);
					return;
				} catch (Exception ex) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * Does nothing when no dialog is open, so it is fine to call repeatedly.
	 */
	public final void closeMessage() { /* ダイアログ削除 */
		if (this.noticeMessage != null) {
			layer.removeChild(this.noticeMessage);
			this.noticeMessage.clearChoices();
			this.noticeMessage = null;
		}
	}

	/** メッセージを取得する。 */
	public final String buildMessage(int message) {
		if (this.noticeMessage == null) { /* ダイアログを作成 */
			this.noticeMessage = ChoiceDialog
				.create(
					dialogMessages[message - 1][0],
					dialogMessages[message - 1][1], dialogMessages[message - 1][2]);
			layer.addChild(this.noticeMessage);
		}
		return this.noticeMessage.pollChoice(this);
	}

	private boolean wasFolded = false;

	private void updateSaveState(GameStateBuffer gsb) {
		// With item flags 0, attribute 2 reading 0 in mode 1 arms wasFolded. The next nonzero
		// reading then sets mode 2 once.
		if (gsb.getItemFlags() == 0) {
			if (PhoneSystem.getAttribute(2) == 0) {
				if (gsb.getMode() == 1) {
					wasFolded = true;
				}
			} else {
				if (wasFolded) {
					gsb.setMode(2);
					wasFolded = false;
				}
			}
		}

		// With item flags 2 in mode 1, a timestamp at least 29900 ms old is cleared and the mode
		// becomes 2.
		if (gsb.getItemFlags() == 2) {
			if (gsb.getMode() == 1) {
				if (System.currentTimeMillis() - gsb.getTimestamp() >= 29900) {
					gsb.setTimestamp(0L);
					gsb.setMode(2);
				}
			}
		}
	}

	/**
	 * Starts at 12 * 170 = 2040; the timeout and interval values are only stored and returned in
	 * the shown code.
	 */
	public final int getTimeout() {
		return this.timeout;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final int getInterval() {
		return this.interval;
	}

	public final void setInterval(int interval) {
		this.interval = interval;
	}
}
