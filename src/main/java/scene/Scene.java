/*
 * A puzzle in which each item cycles through its own images and is solved when every item shows
 * its answer index. deserialize reads the item data from a script stream, and dispatch copies
 * those arrays into the live instance. setupScene builds the sprites and must run before
 * resetState, showPanels and updateScene, which rely on itemSprites, cursor and selected. onFrame
 * acts on the message from runTransition: it checks answers, resets, hides the cursor, or cycles
 * images and moves the cursor. releaseResources disposes the images and clears every array.
 */
package scene;

import com.nttdocomo.ui.Image;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.SoundManager;
import nazo.ScriptLoader;

import java.io.DataInputStream;

/**
 * 画像を切り替えて正解に合わせる謎解きのクラス。
 */
public final class Scene extends BaseScene {

	/**
	 * インスタンスを生成する。
	 *
	 * @return 新しいインスタンス
	 */
	public static Scene create() {
		// Used by deserialize as a bare data holder; sprites and selection state are only built
		// later by setupScene.
		return new Scene();
	}

	/** コンストラクタ。 */
	private Scene() {
	}

	/**
	 * 画像と数字のデータを復帰する。
	 *
	 * @param canvas ゲームキャンバス
	 * @param params データ列
	 * @return 常に1
	 */
	public int dispatch(final GameContext canvas, final Object[] params) {

		// データを復帰する。
		final Scene source = (Scene) params[0];
		// Copies array references from the instance built by deserialize, so both objects share the
		// same arrays. Sprites are not copied and must be created by setupScene.
		this.background = source.background;
		this.frames = source.frames;
		this.posX = source.posX;
		this.posY = source.posY;
		this.cursorFrame = source.cursorFrame;
		this.cursorX = source.cursorX;
		this.cursorY = source.cursorY;
		this.navX = source.navX;
		this.navY = source.navY;
		this.answers = source.answers;
		return 1;
	}

	/** フレームごとの処理を行う。 */
	public void onFrame(final GameContext canvas) {

		String msg;

		// 正解判定を行う場合。
		if ((msg = this.runTransition(canvas)).equals("answer")) {

			// 正解チェックを行う。
			int answerNum = 0;
			for (int i = 0; i < posX.length; i++) {
				if (this.answers[i] == this.selected[i]) {
					answerNum++;
				}
			}

			// 全問正解の場合は正解を通知する。
			if (answerNum == posX.length) {
				this.showResult(canvas, true);
			} else {
				this.showResult(canvas, false);
			}

		} else {

			/** 問題を再設定する場合。 */
			if (msg.equals("reset")) {

				// A reset takes the panels off, restores the first frames, puts them back on, and
				// re-adds the visible cursor, in that order.
				this.resetState();
				this.showPanels();
				this.updateScene();
			}

			/** シーン移行前の場合。 */
			else if (msg.equals("pre_return")) {

				// カーソル非表示。
				this.cursor.setVisible(false);
			}

			/** 戻る場合。 */
			else if (msg.equals("return")) {

				// カーソル非表示。
				this.cursor.setVisible(false);
			}

			/* 入力した項目の表示状態を切り替える。 */
			else if (canvas.isPressed(1048576)) {

				// 表示しているオブジェクトのフレームを進める。
				this.selected[current]++;
				// The selection wraps around: with 3 frames, index 2 moves to 3 and is reset to 0.
				if (this.selected[current] >= frames[current].length) {
					this.selected[current] = 0;
				}
				itemSprites[current].setImage(frames[current][this.selected[current]]);
				SoundManager.playOnce(1, sounds[1], 100);
			} else

			/** キーが入力された時の場合。 */
			{
				// navY and navX guide the neighbour search; -1 means no move, so the cursor, sound
				// and tick stay unchanged.
				final int next = canvas.findNeighbor(this.current, navY, navX, false);
				if (next != -1) {
					this.current = next;
					this.cursor.setPosition(cursorX[this.current], cursorY[this.current]);
					this.cursor.setFlipMode(this.cursorFrame[this.current]);
					SoundManager.playOnce(1, sounds[8], 100);

					this.tick = 0;
				}
			}
			// カーソル座標を更新。
			GameContext.bobSprite(this.cursor, this.cursorX[this.current], this.cursorY[this.current], this.tick);
			this.tick++;
		}
	}

	/**
	 * パネルを生成する。
	 *
	 * @param layer 描画レイヤー
	 */
	public void setupScene(final FadeLayer layer) {

		screen = layer;

		// Sprites are created only while null, so repeated setup calls reuse them until
		// releaseResources clears them. selected is always a new all-zero array sized to the item
		// count.
		if (this.backdrop == null) {
			this.backdrop = FrameSprite.createFromImage(this.background);
		}
		if (this.itemSprites == null) {
			this.itemSprites = new FrameSprite[posX.length];
			for (int i = 0; i < this.itemSprites.length; i++) {
				this.itemSprites[i] = FrameSprite.createFromImage(this.frames[i][0]);
				this.itemSprites[i].setPosition(posX[i], posY[i]);
			}
		}
		if (this.cursor == null) {
			this.cursor = FrameSprite.createFromImage(cursorImage);
			this.cursor.setVisible(false);
		}
		screen.setVisible(true);
		paused = false;
		selected = new int[posX.length];
	}

	/** リセットを行う。 */
	public void resetState() {

		// Panels and cursor are detached first, so the later showPanels and updateScene calls can
		// add them again without duplicates.
		if (this.screen != null) {
			this.screen.removeChild(this.backdrop);
			for (int i = 0; i < this.itemSprites.length; i++) {
				this.backdrop.removeChild(this.itemSprites[i]);
			}
			this.backdrop.removeChild(this.cursor);
		}
		for (int i = 0; i < this.selected.length; i++) {
			this.selected[i] = 0;
			this.itemSprites[i].setImage(this.frames[i][0]);
		}
		// The first item whose navX and navY are both 0 becomes the start cell; if none matches,
		// current keeps its old value.
		for (int i = 0; i < this.posX.length; i++) {
			if (this.navX[i] == 0 && this.navY[i] == 0) {
				this.current = i;
				this.cursor.setPosition(this.cursorX[this.current], this.cursorY[this.current]);
				this.cursor.setFlipMode(this.cursorFrame[this.current]);
				break;
			}
		}
		this.tick = 0;

		// While paused is set, hidePanels leaves the layer visible; showPanels clears it.
		this.paused = true;
	}

	/** カーソルを表示する。 */
	public void updateScene() {

		this.cursor.setVisible(true);
		this.backdrop.addChild(this.cursor);
	}

	/** パネルを隠す。 */
	public void hidePanels() {

		if (!paused) {
			screen.setVisible(false);
		}
	}

	/** パネルを表示する。 */
	public void showPanels() {

		screen.setVisible(true);

		if (this.screen != null) {
			// The backdrop is placed at originX, originY, and each item is added to it, so item
			// positions are relative to the backdrop.
			this.screen.addChildAt(this.backdrop, originX, originY);
			this.screen.moveChild(this.backdrop, -2);
			for (int i = 0; i < this.itemSprites.length; i++) {
				this.backdrop.addChild(this.itemSprites[i]);
			}
		}
		paused = false;
	}

	/** リソースを解放する。 */
	public void releaseResources() {

		if (this.backdrop != null) {
			this.backdrop.release();
			this.backdrop = null;
		}
		if (this.itemSprites != null) {
			for (int i = 0; i < this.itemSprites.length; i++) {
				this.itemSprites[i].release();
			}
			this.itemSprites = null;
		}
		if (this.cursor != null) {
			this.cursor.release();
			this.cursor = null;
		}
		this.screen = null;
		this.selected = null;
		// dispatch shares these arrays with the deserialized instance, so the images disposed here
		// are the same objects that instance holds.
		if (this.background != null) {
			this.background.dispose();
			this.background = null;
		}
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; i++) {
				for (int j = 0; j < this.frames[i].length; j++) {
					if (this.frames[i][j] != null) {
						this.frames[i][j].dispose();
					}
				}
			}
			this.frames = null;
		}
		this.posX = null;
		this.posY = null;
		this.cursorFrame = null;
		this.cursorX = null;
		this.cursorY = null;
		this.navX = null;
		this.navY = null;
		this.answers = null;
	}

	/**
	 * スクリプトから画像と数字のデータを取得する。
	 *
	 * @param loader スクリプトロード用
	 * @param in 入力ストリーム
	 * @return パネルのデータ(失敗時はnull)
	 */
	public static Object deserialize(final ScriptLoader loader, final DataInputStream in) {

		// データを生成する。
		final Scene scene = Scene.create();

		try {
			// 各種データを格納する。
			final int imageCount = loader.readInt(in);
			scene.background = loader.getImage(loader.readInt(in));
			scene.frames = new Image[imageCount - 1][];
			scene.posX = new int[imageCount - 1];
			scene.posY = new int[imageCount - 1];
			scene.cursorFrame = new int[imageCount - 1];
			scene.cursorX = new int[imageCount - 1];
			scene.cursorY = new int[imageCount - 1];
			scene.navX = new int[imageCount - 1];
			scene.navY = new int[imageCount - 1];
			scene.answers = new int[imageCount - 1];
			for (int i = 1; i < imageCount; i++) {
				// Each item holds its frame count and that many image ids, then position, cursor
				// flip mode, cursor x and y, the two nav values and the answer, all read in this
				// fixed order.
				final int frameCount = loader.readInt(in);
				scene.frames[i - 1] = new Image[frameCount];
				for (int j = 0; j < frameCount; j++) {
					scene.frames[i - 1][j] = loader.getImage(loader.readInt(in));
				}
				scene.posX[i - 1] = loader.readInt(in);
				scene.posY[i - 1] = loader.readInt(in);
				scene.cursorFrame[i - 1] = loader.readInt(in);
				scene.cursorX[i - 1] = loader.readInt(in);
				scene.cursorY[i - 1] = loader.readInt(in);
				scene.navX[i - 1] = loader.readInt(in);
				scene.navY[i - 1] = loader.readInt(in);
				scene.answers[i - 1] = loader.readInt(in);
			}
		} catch (Exception ex) {
			// Any failure, including a count of 0 where new int[-1] throws, discards the partly
			// filled scene and returns null; a count of 1 gives a puzzle with no items.
			return null;
		}
		return scene;
	}

	//// 各種変数の定義 /////////////////////////////////////////

	/** リセット直後でパネルを隠さない状態か。 */
	private boolean paused = false;
	/** 各アイテムで選択中の画像番号。 */
	private int[] selected;
	/** 現在のセル位置。 */
	private int current;
	/** タイマー。 */
	private int tick;

	/** 背景画像。 */
	private Image background;
	/** 問題の数字画像。 */
	private Image[][] frames;

	/** 問題の表示開始位置(x)。 */
	private int[] posX;

	/** 問題の表示開始位置(y)。 */
	private int[] posY;

	/** カーソルのミラー状態。 */
	private int[] cursorFrame;

	/** カーソルの表示開始位置(x)。 */
	private int[] cursorX;

	/** カーソルの表示開始位置(y)。 */
	private int[] cursorY;

	/** 各アイテムのナビゲーションマップ(x)。 */
	private int[] navX;

	/** 各アイテムのナビゲーションマップ(y)。 */
	private int[] navY;

	/** 正解とする画像。 */
	private int[] answers;

	//// 各種画像の定義 /////////////////////////////////////////
	/** 背景スプライト。 */
	private FrameSprite backdrop = null;
	/** 問題の数字画像。 */
	private FrameSprite[] itemSprites = null;
	/** スプライトカーソル。 */
	private FrameSprite cursor = null;
	/** スプライトの描画レイヤー。 */
	private FadeLayer screen = null;
}
