/*
 * Implements an on-screen button as a Node whose child parts are shown or hidden each frame
 * according to a kind code fixed by its factory. createAnime gives kind 4, which is visible only
 * while its slot is selected. createButton, or create with kind 2, gives a countdown in state that
 * starts and waits on fades of a shared static FadeLayer. createMenu gives kind 3: four parts,
 * namely the unselected, selected and disabled frames plus a marker that is bobbed while selected.
 * Owners call update with the selected index every frame and act on its return code; kind-2
 * buttons read the static screen, so setScreen must run before their update.
 */
package nazo;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Node;

/**
 * アイテムボタンパーツ。
 * 
 */
public final class ObjectButton extends Node {

	// 自身の識別番号
	public int slot;

	// 表示部品群
	public Node []parts;
	
	// IDのマーカー
	public Node marker;
	
	// マーカーのX座標
	public int posX;
	// マーカーのY座標
	public int posY;
	
	// 表示アニメーションシーケンス
	public int sequence;
	
	// マーカーの反転モード
	public int flipMode;
	
	// マーカーの移動座標保存
	public int baseX;
	/**
	 * Saved marker position. setImage reads baseX and baseY; it and flipMode all at -1 mean no
	 * marker image is set.
	 */
	public int baseY;
	
	// 表示位置（列、行）
	public int col;
	public int row;
	
	// ラベル文字列
	public String label;

	// デフォルトの状態
	public int defaultState;
	
	// カーソルの設定位置
	public int drawX, drawY;
	
	// ボタンの状態 
	public int state;
	
	// 初期状態
	public int initialState;
	
	// 表示オプション
	public int option;
	
	// ボタン種類
	private int kind;
	
	// スクリーン
	private static FadeLayer screen = null;
	
	/**
	 * The field is static, so every ObjectButton uses the last FadeLayer passed here; kind-2
	 * update both starts fades on it and polls its fadeState.
	 */
	public static void setScreen(FadeLayer gs) {
		screen = gs;
	}
	
	/**
	 * defaultStateを設定 
	 */
	private void setDefaultState(int def) {
		// state is set too, so an initialState copied right after this call equals def.
		defaultState = def;
		state = defaultState;
	}
	
	/**
	 * ボタンアニメをリセットする。
	 */
	public final void reset() {
		drawX = 0;
		drawY = 0;
		int i;
		// State returns to defaultState only inside this loop, so with an empty parts array state
		// is left unchanged.
		for(i=0; i<parts.length; i++) {
			state = defaultState;
			parts[i].setVisible(false);
		}
		
		// Only kind 3 shows a part after reset: its unselected frame, parts[0].
		switch(kind) {
		case 2:
			break;

		case 3:
			parts[0].setVisible(true);
			break;
		}
	}

	/**
	 * ボタンの状態を更新する
	 * @param selected 現在選択されているリストのインデックス番号
	 * @return 0=変化なし
	 */
	public final int update(int selected) {
		int i;
		switch(kind) {
		// Return 0 always; state mirrors visibility, 1 while this slot is selected and 0
		// otherwise.
		case 4:
			if(slot == selected) {
				for(i=0; i<=parts.length-1; i++) {
					parts[i].setVisible(true);
				}
				state = 1;
			} else {
				for(i=0; i<=parts.length-1; i++) {
					parts[i].setVisible(false);
				}
				state = 0;
			}
			break;
			
		case 2:
			// カーソル非選択中
			if(slot != selected) {
				for(i=0; i<=parts.length-1; i++) {
					parts[i].setVisible(false);
				}
				state = initialState;
				break;
			}
			// State -1 shows the parts, starts a fade-in for options 1 and 2, and parks in -2.
			if(state == -1) {
				for(i=0; i<=parts.length-1; i++) {
					parts[i].setVisible(true);
				}
				state = -2;
				if(option == 1 
				 ||option == 2) {
					screen.startFade(1);
				}
				break;
			}
			// In -2, 2 is returned on every frame while fadeState is 0 or 2; ObjectItem.handleKey
			// then returns true.
			if(state == -2) {
				if(screen.fadeState == 2
				 ||screen.fadeState == 0) {
					return 2;
				}
				break;
			}
			// Example: diff 3, option 0. Frame 1 shows the parts and counts 3 to 2, frame 2 counts
			// to 1, frame 3 calls startFade(0) and reaches 0, frame 4 returns 1 once the fade
			// reports 0 or 2.
			if(state == initialState) {
				for(i=0; i<=parts.length-1; i++) {
					parts[i].setVisible(true);
				}
				if(option == 1 
				 ||option == 2) {
					screen.startFade(1);
				}
			}
			if(state > 0) {
				if(state == 1
				 &&(option == 0 
				 ||option == 2)) {
					screen.startFade(0);
				}
				state--;
				break;
			}
			if(state != 0) {
				break;
			}
			// Option -1 finishes without waiting for the screen. With diff 0 this happens on the
			// first selected frame.
			if(option == -1) {
				state = initialState;
				for(i=0; i<=parts.length-1; i++) {
					parts[i].setVisible(false);
				}
				return 1;
			}
			if(screen.fadeState == 2
			 ||screen.fadeState == 0) {
				// reset hides the parts and restores defaultState, which equals initialState for
				// buttons built by create or createButton.
				state = initialState;
				reset();
				return 1;
			}
			break;
			
		case 3:
			// State 2 is set by ObjectItem.takeSelection; it pins the disabled frame regardless of
			// selection until reset.
			if(state == 2) {
				parts[1].setVisible(false);
				parts[state].setVisible(true);
			} else
			if(slot == selected) {
				// 移動先のカーソルを表示する
				parts[state].setVisible(false);
				// Parts are indexed by state, so the frame order built in createMenu matters. 1 is
				// returned on every frame while selected, and sequence advances the bob animation.
				state = 1;
				parts[state].setVisible(true);
				marker.setVisible(true);
				
				// アニメする
				GameContext.bobSprite((FrameSprite)marker, 
										  posX, posY, 
										  sequence++);
				return 1;
			} else {
				// もとの位置に戻す
				if(state == 1) {
					// Only a button that was selected (state 1) goes back to the unselected frame
					// and hides its marker; state 0 needs no change.
					parts[state].setVisible(false);
					marker.setVisible(false);
					state = 0;
					parts[state].setVisible(true);
				}
			}
			break;
		}
		return 0;
	}
	
	/**
	 * コンストラクタ。
	 *
	 */
	private ObjectButton() {
	}
	
	/**
	 * フレームアニメを作成する
	 * 
	 * @param slot 自身の識別番号
	 * @param set イメージ
	 * @param x 表示座標Ｘ
	 * @param y 表示座標Ｙ
	 * @return 生成されたアイテム
	 */
	public static ObjectButton createAnime(int slot, Image set, int x, int y) {
		ObjectButton ret;
		
		// 値を記憶する。
		ret = new ObjectButton();
		// パーツを作成する。
		ret.parts = new FrameSprite [1];
		ret.parts[0] = FrameSprite.createFromImage(set);

		ret.addChild(ret.parts[0]);
		
		// アニメの種類を設定
		ret.slot = slot;
		
		// reset is not called here, so visibility is first set by update.
		ret.kind = 4;
		// 位置を設定
		ret.setPosition(x, y);
				
		return ret;
	}
	
	/**
	 * ボタンアニメを作成する
	 * 
	 * @param parts パーツの配列
	 * @param slot 自身の識別番号
	 * @param kind ボタン種類
	 * @return 生成されたアイテム
	 */
	public static ObjectButton create(Node []parts, int slot, int kind, int diff, int option, int x, int y) {
		ObjectButton ret;
		
		ret = new ObjectButton();
		ret.parts = parts;
		
		int i;
		// The caller's Node objects are shifted in place by (x, y), and the button itself is also
		// moved there.
		for(i=0; i<=ret.parts.length-1; i++) {
			ret.parts[i].positionX += x;
			ret.parts[i].positionY += y;
			ret.addChild(ret.parts[i]);
		}

		// アニメの種類を設定
		ret.slot = slot;
		ret.kind = kind;

		// 種類別の初期化を実行する
		switch(ret.kind) {
		// Only kind 2 gets a countdown; other kinds keep state 0 and option 0.
		case 2:
			ret.setDefaultState(diff);
			ret.option = option;
			ret.initialState = ret.state;
			break;
		}

		// 位置を設定する
		ret.setPosition(x, y);
		// アニメの設定をリセットする
		ret.reset();
		
		return ret;
	}
	

	// 表示画面用ボタンアイテムを作成する
	// イメージはフレームスプライト
	public static ObjectButton createButton(int slot, Image set, int diff, int option, int x, int y) {
		ObjectButton ret;

		// ボタンの設定を初期化する
		ret = new ObjectButton();
		
		// デフォルト値を設定する
		ret.setDefaultState(diff);
		ret.initialState = ret.state;
		
		// ボタンアニメをを用意する
		ret.parts = new FrameSprite [1];
		ret.parts[0] = FrameSprite.createFromImage(set);
		// Unlike create, only the sprite is positioned; the button stays at its default position.
		ret.parts[0].setPosition(x, y);
		ret.addChild(ret.parts[0]);
		ret.parts[0].setVisible(false);

		// アニメの種類を設定
		ret.slot = slot;
				
		ret.kind = 2;
		// オプション設定
		ret.option = option;
		// アニメの設定をリセットする
		ret.reset();
		
		return ret;
	}

	/**
	 * メニューパネルを作成する。
	 * 
	 * @param slot 自身の識別番号
	 * @param op_x フレーム左上座標Ｘ
	 * @param op_y フレーム左上座標Ｙ
	 * @param flipMode マーカーの反転モード
	 * @param x 選択時マーカの座標Ｘ
	 * @param y 選択時マーカの座標Ｙ
	 * @return 生成されたアイテム
	 */
	public static ObjectButton createMenu(int slot, 
										  Image pa_back1,
										  Image pa_back2,
										  Image pa_select,
										  int op_x, int op_y, 
										  int flipMode,
										  int x, int y, 
										  int col, int row, String label) {
		ObjectButton ret;
		ret = new ObjectButton();

		// ボタンのデフォルトステータスを設定する
		ret.setDefaultState(0);

		// パーツを作成する。
		int count;
		count = 4;
		// The parts are, in order, unselected, selected, disabled and marker, matching the state
		// values used by update.
		ret.parts = new FrameSprite [count];
		
		// 非選択画像
		int i = 0;
		ret.parts[i] = FrameSprite.createFromImage(pa_back1);
		FrameSprite fs;
		fs = (FrameSprite)ret.parts[i];
		ret.addChildAt(fs, op_x, op_y);
		fs.setVisible(true);

		// 選択中画像
		i++;
		ret.parts[i] = FrameSprite.createFromImage(pa_back2);
		fs = (FrameSprite)ret.parts[i];
		ret.addChildAt(fs, op_x, op_y);
		fs.setVisible(false);
		
		// 選択禁止用
		i++;
		ret.parts[i] = FrameSprite.createFromImage(pa_select);
		fs = (FrameSprite)ret.parts[i];
		ret.addChildAt(fs, op_x, op_y);
		fs.setVisible(false);
		
		// カーソル表示
		i++;
		// The marker starts without an image; setImage supplies one later.
		ret.parts[i] = FrameSprite.createFromImage(null);
		fs = (FrameSprite)ret.parts[i];
		ret.addChildAt(fs, x, y);
		fs.setFlipMode(flipMode);
		fs.setVisible(true);
		
		// カーソル座標を設定する
		ret.posX = x;
		ret.posY = y;
		// コントロールし慣れば選択中マーカーを設定する
		ret.marker = ret.parts[i];
		
		// 自身の識別番号を設定する
		ret.slot = slot;
		
		// 反転コントロール用
		ret.flipMode = flipMode;
		
		ret.kind = 3;
		
		// マーカーの移動座標保存
		ret.baseX = x;
		ret.baseY = y;

		// マトリックス登録
		ret.col = col;
		ret.row = row;
		
		// ラベルに文字列設定
		ret.label = label;
		
		// 状態を設定する
		ret.reset();
		
		return ret;
	}


	/**
	 * メニューパネルを作成する。
	 * 
	 * @param slot 自身の識別番号
	 * @param flipMode マーカーの反転モード
	 * @param x 選択時マーカの座標Ｘ
	 * @param y 選択時マーカの座標Ｙ
	 * @return 生成されたアイテム
	 */
	public static ObjectButton createMenu(int slot, 
										  FrameSprite fs_back1,
										  FrameSprite fs_back2,
										  FrameSprite fs_select,
										  int flipMode,
										  int x, int y, 
										  int col, int row, String label) {
		ObjectButton ret;
		ret = new ObjectButton();

		// ボタンのデフォルトステータスを設定する
		ret.setDefaultState(0);

		// パーツを作成する。
		int count;
		count = 4;
		ret.parts = new FrameSprite [count];
		
		FrameSprite fs;

		// 非選択画像
		int i = 0;
		// Ready-made sprites are added without an offset; only the marker is placed at (x, y).
		ret.parts[i] = fs_back1;
		fs = (FrameSprite)ret.parts[i];
		ret.addChild(fs);
		fs.setVisible(true);

		// 選択中画像
		i++;
		ret.parts[i] = fs_back2;
		fs = (FrameSprite)ret.parts[i];
		ret.addChild(fs);
		fs.setVisible(false);
		
		// 選択禁止用
		i++;
		ret.parts[i] = fs_select;
		fs = (FrameSprite)ret.parts[i];
		ret.addChild(fs);
		fs.setVisible(false);

		// カーソル表示
		i++;
		ret.parts[i] = FrameSprite.createFromImage(null);
		fs = (FrameSprite)ret.parts[i];
		ret.addChildAt(fs, x, y);
		fs.setFlipMode(flipMode);
		fs.setVisible(true);
		
		// カーソル座標を設定する
		ret.posX = x;
		ret.posY = y;
		// コントロールし慣れば選択中マーカーを設定する
		ret.marker = ret.parts[i];
		
		// 自身の識別番号を設定する
		ret.slot = slot;
		
		// 反転コントロール用
		ret.flipMode = flipMode;
		
		ret.kind = 3;
		
		// マーカーの移動座標保存
		ret.baseX = x;
		ret.baseY = y;

		// マトリックス登録
		ret.col = col;
		ret.row = row;
		
		// ラベルに文字列設定
		ret.label = label;
		
		// 状態を設定する
		ret.reset();
		
		return ret;
	}
	
	/**
	 * ボタンアイテムを解放する。
	 * 
	 *
	 */
	public final void dispose() {
		if(parts != null) {
			FrameSprite fs;
			// Failures from the cast or removeAll are ignored so every part is still cleared.
			// After dispose, parts is null, so update, reset and getWidth must not be called.
			for(int i=0; i<parts.length; i++) {
				if(parts[i] != null) {
					try {
						fs = (FrameSprite)parts[i];
						fs.removeAll();
					} catch(Exception e) {
					}
					parts[i] = null;
				}
			}
			parts = null;
		}
		
		// For menus the marker is also parts[3], so its children are removed a second time before
		// release.
		if(marker != null) {
			FrameSprite fs;
			fs = (FrameSprite)marker;
			fs.removeAll();
			fs.release();
			marker = null;
		}

		state = 0;
		slot = 0;
		label = null;
	}
	
	/**
	 * マーカーのイメージを変更
	 * @param pa 新しいイメージ
	 */
	public void setImage(Image pa) {
		if(flipMode == -1 && baseX == -1 && baseY == -1) {
			// マーカー未設定の場合は変更しない
		} else {
			((FrameSprite)marker).setImage(pa);
		}
	}

	protected final void drawSelf(Graphics g, int dx, int dy) {
		// Each draw snaps the button to (drawX, drawY), overriding factory positions except for
		// kind 4. reset zeroes them, and takeSelection with option 1 sets both to 1.
		if(kind != 4) setPosition(drawX, drawY);
	}

	/**
	 * ボタンの幅を関することができる。
	 * 
	 * @return ボタンの幅
	 */
	public final int getWidth() {
		// For menus this is the unselected frame.
		return parts[0].getWidth();
	}
	
	/**
	 * ボタンの高さを調べることができる。
	 * 
	 * @return ボタンの高さ
	 */
	public final int getHeight() {
		return parts[0].getHeight();
	}

	protected final void updateSelf(Graphics g) {
	}
}
