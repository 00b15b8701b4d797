/*
 * Shows a save screen with one slot and a yes/no choice, as a singleton whose static mode is set
 * by forMode. onShow loads slot 0, builds a tree under the background sprite with two windows, a
 * cursor, two button pairs and five labels, then waits for the fade-in. In mode 2 it saves at once
 * and skips to the saving display. onConfirm moves the choice between 0 and 1, saves on 0 or
 * leaves on 1, shows the saving label for a set time, and finally picks the next scene from mode
 * and the game mode.
 */
package scene;

import com.nttdocomo.ui.Graphics;

import data.SaveData;
import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.Node;
import game.ResourceLoader2;
import game.SoundManager;
import game.TextLabel;

/**
 * セーブ画面のクラス。
 */
public final class TitleScene3 implements Listener {

	/**
	 * 静的なインスタンスを取得する。
	 * @param mode_arg 動作モード
	 */
	public static TitleScene3 forMode(int mode_arg) {
		mode = mode_arg;
		return instance;
	}

	/**
	 * コンストラクタ。
	 */
	private TitleScene3() {
	}

	/**
	 * シーンを初期化する。
	 */
	public void onShow(GameContext canvas) {
		FadeLayer screen = canvas.layer;
		// The choice starts at 1, the right-hand button, matching positions[1].
		selected = 1;
		timer = 0;
		saved = false;
		loader = new ResourceLoader2();
		// Only slot 0 is read, and it is read again after each save so the labels show the new
		// contents.
		saves = new SaveData[1];
		for(int i = 0; i < 1; i++) {
			saves[i] = new SaveData();
			saves[i].load(i);
		}
		canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
		String[] paths = {
			"bg_hanyou.jpg",
			"win_savedate.gif",
			"win_seve.gif"
		};
		if(loader.load(paths)) {
			sprites[0] = FrameSprite.createFromImage(loader.getImage(paths[0]));
			screen.addChildAt(sprites[0], (240 - sprites[0].getWidth()) / 2, 0);
			sprites[1] = FrameSprite.createFromImage(loader.getImage(paths[1]));
			sprites[0].addChildAt(sprites[1], (sprites[0].getWidth() - sprites[1].getWidth()) / 2, 14);
			sprites[2] = FrameSprite.createFromImage(loader.getImage(paths[2]));
			sprites[0].addChildAt(sprites[2], (sprites[0].getWidth() - sprites[2].getWidth()) / 2, 64);
			sprites[3] = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
			// The cursor's y is set only here, at 143; moveCursor later changes only its x.
			sprites[0].addChildAt(sprites[3], positions[selected][0], positions[selected][1]);
			((FrameSprite)sprites[3]).setFlipMode(5);
			sprites[4] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0.gif"));
			sprites[5] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0f.gif"));
			sprites[6] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1.gif"));
			sprites[7] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1f.gif"));
			// Each pair shares one spot, 4 and 5 at (38,136) and 6 and 7 at (134,136). moveCursor
			// toggles only the second sprite of each pair.
			for(int i = 0; i < 2; i++) {
				sprites[0].addChildAt(sprites[4 + i], 38, 136);
				sprites[0].addChildAt(sprites[6 + i], 134, 136);
			}
			sprites[8] = TextLabel.create("Aucune sauvegarde.");
			// Each label's x is half the background width, and setAlign(1) is applied to all of
			// them.
			sprites[0].addChildAt(sprites[8], sprites[0].getWidth() / 2, 26);
			((TextLabel)sprites[8]).setAlign(1);
			sprites[9] = TextLabel.create("Énigmes résolues : XX");
			sprites[0].addChildAt(sprites[9], sprites[0].getWidth() / 2, 40);
			((TextLabel)sprites[9]).setAlign(1);
			sprites[10] = TextLabel.create("Souhaitez-vous sauvegarder ?");
			sprites[11] = TextLabel.create("Le fichier sera écrasé.");
			sprites[0].addChildAt(sprites[10], sprites[0].getWidth() / 2, 100);
			sprites[0].addChildAt(sprites[11], sprites[0].getWidth() / 2, 113);
			((TextLabel)sprites[10]).setAlign(1);
			((TextLabel)sprites[11]).setAlign(1);
			sprites[12] = TextLabel.create("Sauvegarde...");
			sprites[0].addChildAt(sprites[12], sprites[0].getWidth() / 2, 127);
			((TextLabel)sprites[12]).setAlign(1);
			sprites[12].setVisible(false);
			updateSaveText();
			updateSolvedText();
			moveCursor(selected);
			screen.startFade(1);
			state = 0;
			// Mode 2 uses the same steps as choosing yes in state 1, then hides the buttons,
			// prompts and cursor right away and shows the saving label.
			if(mode == 2) {
				selected = 0;
				saved = true;
				saveGame(canvas);
				saves[0].load(0);
				updateSaveText();
				updateSolvedText();
				sprites[4].setVisible(false);
				sprites[5].setVisible(false);
				sprites[6].setVisible(false);
				sprites[7].setVisible(false);
				sprites[10].setVisible(false);
				sprites[11].setVisible(false);
				sprites[3].setVisible(false);
				sprites[12].setVisible(true);
				state = 2;
			}
		} else {
			state = 99;
		}
	}

	/**
	 * セーブの有無の表示を更新する。
	 */
	private void updateSaveText() {
		if(saves[0].getName().equals("")) {
			((TextLabel)sprites[8]).setText("Aucune sauvegarde.");
		} else {
			((TextLabel)sprites[8]).setText("Fichier actuel.");
		}
	}
	/**
	 * 解いた謎の数の表示を更新する。
	 */
	private void updateSolvedText() {
		// The table covers values 0 to 12 only; an experience value outside that range throws
		// ArrayIndexOutOfBoundsException.
		int n = saves[0].getExp();
		String[] list_exps = {
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"
		};
		((TextLabel)sprites[9]).setText("Énigmes résolues : " + list_exps[n]);
	}

	/**
	 * フレームごとの処理を行う。
	 */
	public boolean onConfirm(GameContext canvas) {
		FadeLayer screen = canvas.layer;
		int leaving = 0;
		switch(state) {
		case 0:
			if(screen.fadeState == 0) {
				state = 1;
			}
			break;
		case 1:
			if(canvas.isPressed(65536)) {
				// The choice is clamped to 0..1, and the sound plays only when it really moves:
				// pressing at 0 gives -1, which is set back to 0 silently.
				selected--;
				if(selected < 0) {
					selected = 0;
				} else {
					SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
				}
			}
			if(canvas.isPressed(262144)) {
				selected++;
				if(selected > 1) {
					selected = 1;
				} else {
					SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
				}
			}
			// saved stops a second save once one has started.
			if(canvas.isPressed(1048576) && saved == false) {
				if(selected == 0) {
					if(saved == false) {
						SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
					}
					saved = true;
					saveGame(canvas);
					saves[0].load(0);
					updateSaveText();
					updateSolvedText();
					state = 2;
				} else {
					SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
					// Choosing no shifts the right-hand pair 2 pixels right and down before the
					// fade-out.
					sprites[6].setPosition(sprites[6].positionX + 2, sprites[6].positionY + 2);
					sprites[7].setPosition(sprites[7].positionX + 2, sprites[7].positionY + 2);
					leaving = 1;
				}
			}
			// This runs on every call in state 1, so the cursor and highlight follow any change to
			// the choice made above.
			moveCursor(selected);
			if(leaving != 0) {
				state = 99;
				screen.startFade(0);
			}
			break;
		case 2:
			timer += canvas.getFrameTime();
			// For the first 300 ms of frame time, the left-hand pair is held at (40,138), 2 pixels
			// off its base spot. After that the prompt is hidden and the saving label shown, and
			// past 1000 ms the scene fades out.
			if(timer < 300) {
				sprites[4].setPosition(40, 138);
				sprites[5].setPosition(40, 138);
			} else {
				sprites[4].setVisible(false);
				sprites[5].setVisible(false);
				sprites[6].setVisible(false);
				sprites[7].setVisible(false);
				sprites[10].setVisible(false);
				sprites[11].setVisible(false);
				sprites[3].setVisible(false);
				sprites[12].setVisible(true);
			}
			if(timer > 1000) {
				state = 99;
				screen.startFade(0);
			}
			break;
		case 99:
			if(screen.fadeState == 2) {
				// After a mode 2 save, the next scene depends on the game mode: 1 and 11 each
				// go to their own scene, and anything else returns to the room map. Other modes
				// always return to the bag menu.
				if(mode == 2) {
                    if(canvas.stateBuffer.getMode() == 1) {
                        canvas.setScene(EventPlayer.getInstance());
                    } else if(canvas.stateBuffer.getMode() == 11) {
                        canvas.setScene(BootScene.forLoading(false));
                    } else {
                        canvas.setScene(RoomMapScene.getInstance());
                    }
				} else {
					canvas.setScene(BagMenu.getInstance());
				}
			}
			break;
		}
		return true;
	}

	/**
	 * セーブを行う。
	 */
	private void saveGame(GameContext canvas) {
		// The order matters: state is gathered, written to slot `selected` (0 at both call sites),
		// read back, then copied into stateBuffer.
		canvas.saveData.importState(canvas);
		canvas.saveData.save(selected);
		canvas.saveData.load(selected);
		canvas.stateBuffer.restoreFrom(canvas);
	}

	/**
	 * カーソルを移動させる。
	 * @param n カーソルに設定するインデックス
	 */
	private void moveCursor(int n) {
		// Both highlight sprites are hidden, then sprites[5 + n * 2] is shown: 0 gives 5 and 1
		// gives 7.
		sprites[3].positionX = positions[n][0];
		sprites[5].setVisible(false);
		sprites[7].setVisible(false);
		sprites[5 + n * 2].setVisible(true);
	}

	/**
	 * 終了する。
	 */
	public void onHide(GameContext canvas) {
		// Sprites are detached from 12 down to 0, so the background root goes last. saves and
		// loader are recreated by the next onShow.
		for(int i = 12; i >= 0; i--) {
			if(sprites[i] != null) {
				sprites[i].detach();
				sprites[i] = null;
			}
		}
		try {
			loader.release();
		} catch(Exception e) {
		}
		loader = null;
		saves = null;
	}

	//// 各種画像の定義 //////////////////////////////////////////

	/** カーソルの座標。 */
	private static final int[][] positions = {
		{ 28, 143 },
		{ 124, 143 }
	};

	//// 各種変数の定義 //////////////////////////////////////////

	/** インスタンス。 */
	private static final TitleScene3 instance = new TitleScene3();

	/** 動作モード。 */
	private static int mode = 0;

	/** 状態変数。 */
	private int state;

	/** 保存選択。 */
	private int selected = 1;

	/** 経過時間。 */
	private int timer = 0;

	/** セーブを実行済みか。 */
	private boolean saved = false;

	/** セーブデータ。 */
	private SaveData[] saves;

	/** ロード用のデータ。 */
	private ResourceLoader2 loader;

	/** スプライト。 */
	private Node[] sprites = new Node[13];
}
