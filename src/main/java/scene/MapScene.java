/*
 * Shows the player's current place and goal on a map as a singleton scene. onShow loads eight
 * resources and reads the row for stage minus one from map.dat and the line for screen minus one
 * from target.dat. It then builds a sprite tree rooted at the map image, holding the place banner,
 * goal banner, location icon, experience counter, back button pair and cursor. onConfirm waits for
 * the fade-in, bobs the cursor until one of two keys is pressed, then fades out and opens
 * RoomMapScene. onHide detaches the tree children-first and releases the loader.
 */
package scene;

import com.nttdocomo.ui.Graphics;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.Node;
import game.NumberSprite;
import game.ResourceLoader2;
import game.SoundManager;
import game.StringUtil;
import game.TextLabel;

/**
 * マップ画面のクラス。
 */
public final class MapScene implements Listener {

	/**
	 * 静的なインスタンスを取得する。
	 *
	 * @return インスタンス
	 */
	public static MapScene getInstance() {
		return instance;
	}

	/** コンストラクタ。 */
	private MapScene() {
	}

	/** シーンを初期化する。 */
	public void onShow(GameContext canvas) {

		final FadeLayer screen = canvas.layer;
		// Each show gets a new loader, released again in onHide.
		this.loader = new ResourceLoader2();
		canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
		this.state = 0;
		final String[] paths = { "map_01.jpg", "font7.gif", "i_mapico.gif", "i_toketa.gif", "map_basyo.gif",
				"map_mokuteki.gif", "map.dat", "target.dat" };

		// リソースを読み込む。
		if (this.loader.load(paths)) {

			this.state = 0;
			this.texts[0] = TextLabel.create("");
			this.texts[1] = TextLabel.create("");

			// 地点を取得する。
			this.mapIndex = canvas.saveData.getStage() - 1;
			// loadMap must run first, because mapId picks which entry of paths becomes the map
			// image: a first column of 1 gives paths[0].
			this.loadMap(this.mapIndex);
			this.loadTarget(canvas.stateBuffer.getScreen() - 1);

			// マップ画像を貼り付ける。
			this.sprites[0] = FrameSprite.createFromImage(this.loader.getImage(paths[0 + this.mapId]));
			((FrameSprite) this.sprites[0]).setAlign(1);
			// The map is anchored at x 120, half of 240. Its children subtract half its width from
			// their x, so for a 240-wide map the banner at 66 gets x -54.
			screen.addChildAt(this.sprites[0], 120, 0);

			this.sprites[3] = FrameSprite.createFromImage(this.loader.getImage("map_basyo.gif"));
			this.sprites[0].addChildAt(this.sprites[3],
					66 - this.sprites[0].getWidth() / 2, 1);

			this.sprites[4] = FrameSprite.createFromImage(this.loader.getImage("map_mokuteki.gif"));
			// The banner's x mixes the screen width with both widths: a 200-wide banner on a
			// 240-wide map gives (240 - 200 - 240) / 2 = -100.
			this.sprites[0].addChildAt(this.sprites[4],
					(240 - this.sprites[4].getWidth() - this.sprites[0].getWidth()) / 2, 192);

			this.sprites[1] = FrameSprite.createFromImage(this.loader.getImage("i_mapico.gif"));
			this.sprites[0].addChildAt(this.sprites[1], this.mapPosition[0] - this.sprites[0].getWidth() / 2,
					this.mapPosition[1]);

			this.texts[1].setText(this.mapName);
			// The name is centred horizontally in the banner, and its y is half the text height
			// minus 2.
			this.sprites[3].addChildAt(this.texts[1],
					(this.sprites[3].getWidth() - this.texts[1].getWidth()) / 2,
					this.texts[1].getHeight() / 2 - 2);

			this.texts[0].setText(this.target);
			this.sprites[4].addChildAt(this.texts[0],
					(this.sprites[4].getWidth() - this.texts[0].getWidth()) / 2,
					6);

			this.sprites[2] = FrameSprite.createFromImage(this.loader.getImage("i_toketa.gif"));
			this.sprites[0].addChildAt(this.sprites[2], 164 - this.sprites[0].getWidth() / 2, 220);

			this.counter = NumberSprite.createFromNumber(this.loader.getImage("font7.gif"), 9, 12, 10, 0);
			this.sprites[0].addChildAt(this.counter, 209 - this.sprites[0].getWidth() / 2, 221);

			((NumberSprite) this.counter).setAlign(0);
			((NumberSprite) this.counter).setText(Integer.toString(canvas.saveData.getExp()));

			this.buttons[0] = FrameSprite.createFromImage(GameContext.resources.getImage("i_back.gif"));
			// Both buttons share one image, and each shows a different 40×15 half of it.
			// buttons[1] is added before buttons[0] at the same spot.
			this.buttons[1] = FrameSprite.copyOf((FrameSprite) this.buttons[0]);
			((FrameSprite) this.buttons[0]).setSourceRegion(0, 0, 40, 15);
			((FrameSprite) this.buttons[1]).setSourceRegion(40, 0, 40, 15);

			// Both offsets are relative to the map: a 40-wide button gives backX -62, and the
			// cursor sits 17 pixels further left, at -79.
			final int backX = -this.buttons[0].getWidth() - 22;
			final int backY = this.sprites[0].getHeight() - this.buttons[0].getHeight() - 9;

			this.sprites[0].addChildAt(this.buttons[1], backX, backY);
			this.sprites[0].addChildAt(this.buttons[0], backX, backY);

			this.cursor = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
			((FrameSprite) this.cursor).setFlipMode(5);
			this.cursorX = backX - 17;
			this.cursorY = backY + 2;
			this.sprites[0].addChildAt(this.cursor, this.cursorX, this.cursorY);

			screen.startFade(1);
		} else {
			// When loading fails nothing is built, and state 99 switches scenes as soon as
			// fadeState reaches 2.
			this.state = 99;
		}
	}

	/** フレームごとの処理を行う。 */
	public boolean onConfirm(GameContext canvas) {

		final FadeLayer screen = canvas.layer;
		int leaving = 0;

		switch (this.state) {

		// 初期化の場合。
		case 0:
			if (screen.fadeState == 0) {
				this.state = 1;
			}
			break;

		// 入力待ちの場合。
		case 1:

			// カーソル座標を更新。
			GameContext.bobSprite((FrameSprite) this.cursor, this.cursorX, this.cursorY, this.frame);
			// frame is never reset in onShow, so the bob phase carries over between shows.
			this.frame++;

			// ボタンが押された場合。
			if (canvas.isPressed(1048576) || canvas.isPressed(4)) {
				SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"),
						100, 0);
				leaving = 1;
			}

			// 次の状態へ移行する。
			if (leaving != 0) {
				this.state = 99;
				screen.startFade(0);
			}
			break;

		// 終了の場合。
		case 99:
			if (screen.fadeState == 2) {
				canvas.setScene(RoomMapScene.getInstance());
			}
			break;
		}
		return true;
	}

	/** 終了する。 */
	public void onHide(GameContext canvas) {

		// データを解除する。
		if (this.cursor != null) {
			this.cursor.detach();
			this.cursor = null;
		}
		// Children are detached before their parents. sprites goes from 4 down to 0, so the map
		// root, the only direct child of the layer, is removed last.
		for (int i = this.buttons.length - 1; i >= 0; i--) {
			if (this.buttons[i] != null) {
				this.buttons[i].detach();
				this.buttons[i] = null;
			}
		}
		if (this.counter != null) {
			this.counter.detach();
			this.counter = null;
		}
		for (int i = this.texts.length - 1; i >= 0; i--) {
			if (this.texts[i] != null) {
				this.texts[i].detach();
				this.texts[i] = null;
			}
		}
		for (int i = 4; i >= 0; i--) {
			if (this.sprites[i] != null) {
				canvas.layer.removeChild(this.sprites[i]);
				this.sprites[i].detach();
				this.sprites[i] = null;
			}
		}
		try {
			this.loader.release();
		} catch (Exception e) {
		}
		this.loader = null;
	}

	/**
	 * 地点情報を取得する。
	 *
	 * @param index 地点タイプ
	 */
	private void loadMap(int index) {
		// The bytes are decoded with the platform default charset and split on CRLF. An index
		// outside the rows falls back to row 0.
		String data = new String(this.loader.getBytes("map.dat"));
		String[] rows = StringUtil.split(data, "\r\n");
		if (index < 0 || index >= rows.length) {
			new StringBuffer().append("現在地の値が不正です:").append(index).toString();
			index = 0;
		}
		// The columns are the 1-based map id, the name, and the icon x and y. A row "1,A,40,80"
		// gives mapId 0 and an icon at (40,80); a non-numeric column throws NumberFormatException
		// out of onShow.
		String[] columns = StringUtil.splitKeepTrailing(rows[index], ",");
		this.mapId = Integer.parseInt(columns[0]) - 1;
		this.mapName = columns[1];
		this.mapPosition[0] = Integer.parseInt(columns[2]);
		this.mapPosition[1] = Integer.parseInt(columns[3]);
	}

	/**
	 * 目的情報を取得する。
	 *
	 * @param index 目的ID
	 */
	private void loadTarget(int index) {
		String data = new String(this.loader.getBytes("target.dat"));
		String[] rows = StringUtil.split(data, "\r\n");
		if (index < 0 || index >= rows.length) {
			new StringBuffer().append("目的IDの値が不正です:").append(index).toString();
			index = 0;
		}
		// Each line of target.dat is one whole goal text, with no column splitting.
		this.target = rows[index];
	}

	/** インスタンス。 */
	private static final MapScene instance = new MapScene();

	/** 画像。 */
	private Node[] sprites = new Node[5];

	/** テキスト。 */
	private TextLabel[] texts = new TextLabel[2];

	/** 状態変数。 */
	private int state;

	/** スプライト用数字。 */
	private Node counter;

	/** ボタン。 */
	private Node[] buttons = new Node[2];

	/** スプライトカーソル。 */
	private Node cursor;

	/** フレーム。 */
	private int frame = 0;

	/** カーソル位置 */
	private int cursorX, cursorY;

	/** スクリプトのロード用。 */
	private ResourceLoader2 loader;

	/** 目的地の文字列。 */
	private String target;

	/** 地名の文字列。 */
	private String mapName;

	/** 現在地アイコンの座標。 { x, y } */
	private int[] mapPosition = new int[2];

	/** 地点種別のID。 */
	private int mapId;

	/** 地点のインデックス。 */
	private int mapIndex;
}
