package nazo;

import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Image;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Node;

//ドット絵を表示する クラス
public final class ObjectItem {
	// ゲームスクリーン
	private static FadeLayer screen = null;
	// アイテム郡
	private Object []items;
	// 選択不可項目
	private int []excluded;

	// 選択中のアイテム番号
	public int selected;

	// パネルスプライト
	public FrameSprite panel = null;
	
	// 仕様のアイテム種類
	public int kind = 0;
	
	public int option;
	
	// DEBUG
	private String title = "null";

	// アイテムの数
	public int count;
		
	// 座標（列＋行×2）ごとのフラグ
	private static final int []flggrd = {
										 2,
										 4,
										 16,
										 32
	};
	
	
	/**
	 * コンストラクタ。
	 */
	public ObjectItem() {
	}
	
	/**
	 * ドット絵のクリア。
	 * 
	 */
	public void clear() {
		// Teardown runs only after init has built the item list; the panel leaves the shared
		// screen before its buttons are disposed.
		if(items != null) {
			// フレームスプライトを消去する
			panel.removeAll();
			screen.removeChild(panel);
			
			// アイテムを消去する
			for(int i=0; i<count; i++) {
				if(items[i] != null) {
					((ObjectButton)items[i]).dispose();
					items[i] = null;
				}
			}
			// 数をリセットする
			count = 0;
			// Dropping the list and zeroing kind lets the next init run without the not-released
			// dialog.
			items = null;
			kind = 0;
		}
		// ドット絵パネルを消去する
		if(panel != null) {
			FrameSprite.createFromImage(null);
			panel = null;
		}
		// The exclusion list is cleared too, so it never carries over to the next init.
		excluded = null;
	}
	
	/**
	 * ドット絵の初期化。
	 * 
	 * @param scr ゲームスクリーン
	 * @param name ドット絵の識別子
	 * @param k ドット絵の種類
	 * @param panelImage パネルのイメージ
	 */
	public void init(FadeLayer scr, String name, int k, Image panelImage) {
		// A nonzero kind means the previous contents were not cleared; the dialog reports both
		// kinds and then clears them so init can go on.
		if(kind != 0) {
			Dialog d = new Dialog(Dialog.DIALOG_ERROR, "oObjectItem initial");
			d.setText("解放されていません。\n" +
					  "now obj = " +
					  kind + "+\n" +
					  "new obj = " +
					  k + "\n" +
					  title);
					  d.show();
					  // クリアする。
					  clear();
		}
		
		// The screen is static and shared by every ObjectItem; the last init decides which screen
		// show and clear use.
		screen = scr;

		// タイトルを覚えておく
		title = name;
		// 数をリセットする
		count = 0;
		// アイテムを作成する
		items = new Object [255];
		// 初期選択アイテムを1番目にする。
		selected = 0;
		
		// kind must be set here because the add methods check it to decide what may be added.
		kind = k;
		createPanel(panelImage);
	}
	
	/**
	 * ドット絵の動きをリセットする。
	 */
	public void reset() {
		selected = 0;
		hide();
		
		ObjectButton it;
		for(int i=0; i<count; i++) {
			if((it = (ObjectButton)items[i]) != null) {
				it.reset();
			}
		}
	}
	
	/**
	 * ボタンが選択されているかチェックする。
	 */
	public boolean handleKey() {
		// ボタンを更新する
		ObjectButton it;
		int n;
		for(int i=0; i<count; i++) {
			if((it = (ObjectButton)items[i]) != null) {
				if((n = it.update(selected)) != 0) {
					// Only kind 2 reacts to button results. 2 means a button's fade sequence
					// ended; 1 moves the selection on.
					switch(kind) {
					case 2:
						if(n == 2) {
							return true;
						} else
						if(n == 1) {
							// Move to the next index not in the exclusion list; landing on count
							// wraps to 0 before the check. Example: with count 3, selected 1 and
							// excluded {2}, index 2 is skipped, 3 equals count, so selected
							// becomes 0.
							do {
								selected++;
								if(selected == count) {
									selected = 0;
								}
							} while(isExcluded(selected));
						}
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 選択不可項目かチェックする。
	 * 
	 * @param n チェックする項目
	 * @return true=選択不可
	 */
	private boolean isExcluded(int n) {
		// A null list means every item can be selected.
		if(excluded != null) {
			for(int i=0; i<excluded.length; i++) {
				if(excluded[i] == n) {
					return true;
				}
			}
		}
		return false;		
	}
	
	/**
	 * 選択不可アイテムを設定する。
	 * 
	 * @param excl 選択不可アイテムのリスト（null=なし）
	 */
	public void setExcluded(int []excl) {
		// The array is kept as given, so later changes by the caller affect selection.
		excluded = excl;
	}
	
	/**
	 * 指定番号のボタンを取得する。
	 */
	public ObjectButton getItem(int n) {
		return (ObjectButton)items[n];
	}

	// 指定ラベルの文字列と一致するラベルのボタンを返す。
	public ObjectButton findItem(String label) {
		ObjectButton ret = null;
		ObjectButton it;
		for(int i=0; i<count; i++) {
			it = (ObjectButton)items[i];
			// The loop does not stop at a match, so if labels repeat the last match is returned.
			if(it.label.equals(label)) ret = it;
		}
		return ret;
	}
	
	
	/**
	 * メニューのイメージを変更する。
	 * 
	 * @param pa メニューのイメージ
	 */
	public void setImage(Image pa) {
		for(int i=0; i<count; i++) {
			((ObjectButton)items[i]).setImage(pa);
		}
	}
	
	
	/**
	 * メニューのマーカーすべてを非表示にする。
	 */
	public void hideAll() {
		ObjectButton it;
		for(int i=0; i<count; i++) {
			it = (ObjectButton)items[i];
			it.marker.setVisible(false);
		}
	}



	/**
	 * ドット絵に項目を追加する。
	 * 
	 * @param it ドット絵の識別パーツ
	 */
	private void addItem(Node it) {
		// items has room for 255 entries (allocated in init); count is always the next free index.
		items[count] = it;
		count++;
	}

	/**
	 * ドット絵の表示。
	 * 
	 * @param gc 描画先のスクリーン
	 * @param x 表示座標Ｘ
	 * @param y 表示座標Ｙ
	 */
	public void paint(FadeLayer gc, int x, int y) {
		Node it = null;
		// アイテムを表示する
		for(int i=count-1; i>=0; i--) {
			it = (Node)items[i];
			panel.addChild(it);
		}
		
		// ドット絵の位置を決め、表示する
		gc.addChildAt(panel, x, y);
	}

	// 選択状態のボタンをに表示する。
	public void showSelected() {
		panel.addChild((Node)items[selected]);
	}

	// ドット絵を表示する。
	public void show() {
		panel.setVisible(true);
		
		// スクリーン
		screen.addChild(panel);	
	}

	/**
	 * Only hides the panel; it stays on the screen until clear removes it.
	 */
	public void hide() {
		panel.setVisible(false);
	}

	/**
	 * Shows the panel again, on top of the screen with the selected button in front; the
	 * counterpart of hide. With no button selected (-1) the buttons keep their order.
	 */
	public void open() {
		show();
		if(selected >= 0 && selected < count) {
			showSelected();
		}
	}
	
	/**
	 * ドット絵のパネル表示用スプライトの作成。
	 * 
	 * @param panelImage パネルのイメージ
	 */
	private void createPanel(Image panelImage) {
		panel = FrameSprite.createFromImage(panelImage);
	}

	public void addAnime(Image set, int changeAt, int option, int x, int y) {
		// Countdown buttons are accepted only in a kind 2 list; anything else is reported and
		// ignored.
		if(kind != 2) {
			Dialog d = new Dialog(Dialog.DIALOG_ERROR, "oObjectItem addAnime");
			d.setText("ボタン以外がセットされました\n" +
					  title);
			d.show();
			return;
		}

		ObjectButton anime;

		// イメージをセットする
		anime = ObjectButton.createButton(count, set, changeAt, option, x, y);
		anime.setVisible(true);
		
		// スクリーンを設定する。
		if(option == 0 
		 ||option == 1
		 ||option == 2){
			// ObjectButton.update starts fades on this screen for options 1 and 2, and option 0
			// sets a fade and waits on its fade state, so the static button screen must be set
			// before the first update.
			if(screen != null) {
				ObjectButton.setScreen(screen);
			}
		}
		
		// リストに追加する
		addItem(anime);
	}

	public void addFrames(Image []paset, int x, int y, int dir) {
		ObjectButton anime;

		// Each frame becomes one kind 4 item. dir 0 puts it in row count, otherwise in column
		// count. Example: three frames added to an empty list get rows 0, 1 and 2.
		int frameCount = paset.length;
		
		for(int i=0; i<frameCount; i++) {
			// イメージをセットする
			anime = ObjectButton.createAnime(count, paset[i], x, y);
			// 位置を設定する。
			if(dir == 0) {
				anime.row = count;
			} else {
				anime.col = count;
			}
			anime.setVisible(true);
			
			// リストに追加する
			addItem(anime);
		}
	}
	
	/**
	 * アニメのようにパーツを作成する。
	 * 
	 * @param parts パーツの配列
	 * @param diff パーツの使用レベル差
	 * @param option 表示オプション
	 * @param x 初期表示座標Ｘ
	 * @param y 表示座標Ｙ
	 */
	public void addParts(Node []parts, int diff, int option, int x, int y) {
		// The new button takes this list's kind, so its behaviour in update follows the list.
		addItem(ObjectButton.create(parts, count, kind, diff, option, x, y));
	}
	
	/**
	 * メニューを追加する。
	 * 
	 * @param flipMode マーカーの反転モード
	 */
	public void addButton(Image bgOff, Image bgOn, Image disp,
						  int x, int y, int flipMode,
						  int ex, int ey, int col, int row, String label) {
		// Any exception while building the menu is ignored and nothing is added.
		try {
			if(kind == 3) {
				ObjectButton it;
				
				// メニューパネルを作成する
				it = ObjectButton.createMenu(count, 
										 bgOff, 
										 bgOn,
										 disp,
										 x, y,
										 flipMode,
										 ex, ey, col, row, label);
				it.setVisible(true);
				addItem(it);
			} else {
				Dialog d = new Dialog(Dialog.DIALOG_ERROR, "oObjectItem addButton");
				d.setText("ボタン以外がセットされました\n" +
						  title);
				d.show();
			}
		} catch(Exception e) {
		}
	}

	/**
	 * メニューを追加する。
	 * 
	 * @param flipMode マーカーの反転モード
	 */
	public void addButton(FrameSprite bgOff, FrameSprite bgOn, FrameSprite disp,
						  int x, int y, int flipMode,
						  int ex, int ey, int col, int row, String label) {
		ObjectButton it;
		
		if(kind == 3) {
			// メニューパネルを作成する
			it = ObjectButton.createMenu(count, 
									 bgOff, 
									 bgOn,
									 disp,
									 flipMode,
									 ex, ey, col, row, label);
			it.setVisible(true);
			addItem(it);
		} else {
			Dialog d = new Dialog(Dialog.DIALOG_ERROR, "oObjectItem addButton");
			d.setText("ボタン以外がセットされました\n" +
					  title);
			d.show();
		}
	}
	
	/**
	 * リクエストされたボタンコードを返す。
	 * 
	 * @return ボタンコード
	 */
	public String takeSelection() {
		String ret = "";
		ObjectButton it;
		
		if(kind == 3) {
			for(int i=0; i<count; i++) {
				it = (ObjectButton)items[i];
				// State 1 means the cursor is on the button and 2 means it was already taken. Both
				// are marked taken, and the label of the last such button is returned, or "" if
				// none.
				if(it.state == 1
				 ||it.state == 2) {
					it.state = 2;
					ret = it.label;
					if(option == 1) {
						it.drawX = 1;
						it.drawY = 1;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * 特定の名前のボタンを解除
	 */
	public void clearByName(String name) {
		ObjectButton it;
		
		if(kind == 3) {
			for(int i=0; i<count; i++) {
				it = (ObjectButton)items[i];
				if(it.label.equals(name)) {
					it.reset();
				}
			}
			// After the reset, update runs again on every button so the one under the cursor shows
			// its marker again.
			handleKey();
		}
	}

	/**
	 * スライドメニュー専用での次のカーソルへの移動。
	 * 
	 * @param gc ゲームキャンバス
	 * @return true=移動した
	 */
	public boolean chooseNext(GameContext gc) {
		boolean ret = true;
		int MAX = count;
		
		// レジスタ用変数
		int x, y;
		// Snapshot of every item's column and row for findNextCell.
		int []ox = new int[MAX];
		int []oy = new int[MAX];
		
		// カレント座標を退避する
		ObjectButton it;
		for(int i=0; i<MAX; i++) {
			it = (ObjectButton)items[i];
			ox[i] = it.col;
			oy[i] = it.row;
		}
		
		x = -1;
		y = -1;
		
		// オン状態の座標を得る
		for(int i=0; i<MAX; i++) {
			it = (ObjectButton)items[i];
			// The move starts from the first button whose state is 1; with none, nothing moves.
			if(it.state == 1) {
				x = it.col;
				y = it.row;
				break;
			}
		}

		if(x == -1 && y == -1) {
			return false;
		}
		
		int sel;
		if((sel = gc.findNextCell(x, y, ox, oy, true)) != -1
		 &&((ObjectButton)items[sel]).isVisible()) {
			selected = sel;
			panel.addChild(((ObjectButton)items[sel]));
		} else {
			// In a kind 4 list a failed move adds the current selection to the panel again, so it
			// stays shown.
			if(kind == 4) {
				panel.addChild(((ObjectButton)items[selected]));
			}
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * スライドメニュー専用での次のカーソルへの移動。
	 * 
	 * @param gc ゲームキャンバス
	 * @return true=移動した
	 */
	public boolean chooseNextKeyed(GameContext gc) {
		boolean ret = true;
		int MAX = count;
		
		// レジスタ用変数
		int x, y;
		int []ox = new int[MAX];
		int []oy = new int[MAX];
		
		// カレント座標を退避する
		ObjectButton it;
		for(int i=0; i<MAX; i++) {
			it = (ObjectButton)items[i];
			ox[i] = it.col;
			oy[i] = it.row;
		}
		
		x = -1;
		y = -1;
		
		// オン状態の座標を得る
		for(int i=0; i<MAX; i++) {
			it = (ObjectButton)items[i];
			if(it.state == 1) {
				x = it.col;
				y = it.row;
				break;
			}
		}

		if(x == -1 && y == -1) {
			return false;
		}
		
		int sel;
		// Same as chooseNext, except that the last argument to findNextCell is true only for kind
		// 4 lists.
		if((sel = gc.findNextCell(x, y, ox, oy, kind == 4)) != -1
		 &&((ObjectButton)items[sel]).isVisible()) {
			selected = sel;
			panel.addChild(((ObjectButton)items[sel]));
		} else {
			if(kind == 4) {
				panel.addChild(((ObjectButton)items[selected]));
			}
			ret = false;
		}
		
		return ret;
	}
	
	// 使用可能なカーソルキーの検索。
	public String findByFlags(int flags) {
		String ret = "";
		ObjectButton it;
		int fm, val;
		int i;
		
		for(i=0; i<count; i++) {
			it = (ObjectButton)items[i];
			if(it.isVisible()) {
				// The grid index is col + row * 2, so col and row must each be 0 or 1. Example:
				// col 1, row 1 gives index 3 and flag 32.
				val = it.col+it.row*2;
				fm = flggrd[val];
	
				// The last visible item whose flag is set wins and also becomes the selection.
				if((flags & fm) != 0) {
					ret = it.label;
					selected = i;
				}
			}
		}
		return ret;
	}
	
	public String toString() {
		return "oObjectItem";
	}
}
