/*
 * Runs the startup sequence as a singleton state machine that onConfirm advances on each call.
 * forLoading picks the mode, and onShow resets the fields and starts in state -2 when loading or
 * 88 otherwise. State -2 repeats ResourceLoader2.runLoad until it returns 1, showing an error
 * message with a fade-based retry on failure. State -1 loads the title image and logo sound, 0
 * holds the logo for 1500 ms and plays the sound once, and 99 hands over to TitleScene2 when the
 * fade-out ends; onHide detaches sprites and releases the loader.
 */
package scene;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.PhoneSystem;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.GameServiceClient;
import game.Listener;
import game.Node;
import game.ResourceLoader2;
import game.SoundManager;

/**
 * 起動シーンのクラス。
 */
public final class BootScene implements Listener {

	/**
	 * 静的なインスタンスを取得する。
	 *
	 * @param load 初期化のフラグ
	 */
	public static BootScene forLoading(boolean load) {
		// loading is static, so each call sets the mode for the shared instance.
		loading = load;
		return instance;
	}

	/** コンストラクタ。 */
	private BootScene() {
	}

	/** シーンを初期化する。 */
	public void onShow(GameContext canvas) {
		// These values are passed to GameServiceClient only when loading.
		canvas.setTimeout(2041);
		canvas.setInterval(1000);

		GameServiceClient.statusMessageActive = false;
		if(loading) {
			GameServiceClient.setGameInfo(canvas.getTimeout(), canvas.getInterval());
			GameServiceClient.getStatusCode();
		}
		// A new loader is made on every show; onHide releases it and sets it to null.
		loader = new ResourceLoader2();
		retryPending = false;
		// Reset here so the logo sound in state 0 plays once per show.
		firstRun = true;
		canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
		if(!loading) {
			// Without loading there is no fade to wait for, so state 88 counts 21 calls before
			// moving to -1.
			setState(88);
		} else {
			setState(-2);
			// Kept to compare against ResourceLoader2.getFailedIndex during loading.
			loadedIndex = GameContext.getSaveFlag();
			canvas.layer.startFade(1);
			// If this attribute call throws, state 66 shows message 9, and that state has no retry
			// path.
			try {
				PhoneSystem.getAttribute(5);
			} catch(Throwable e) {
				errorCode = 9;
				setState(66);
			}
		}
	}

	private void showSprite(int n) {
		sprites[0].setVisible(false);
		sprites[0 + n].setVisible(true);
	}


	/**
	 * 状態を設定しタイマーをリセットする。
	 * @param n        状態変数
	 */
	private void setState(int n) {
		state = n;
		timer = 0;
	}

	/**
	 * フレームごとの処理を行う。
	 */
	public boolean onConfirm(GameContext canvas) {
		FadeLayer screen = canvas.layer;
		switch(state) {
		case -2:
			// While an error code is set, loading pauses and only the message dialog is handled.
			if(errorCode > 0) {
				if(retryPending) {
					// The retry waits for the fade-out (fadeState 2), then re-checks attribute 5:
					// zero keeps the dialog up as error 2, anything else clears the error so the
					// next call resumes runLoad.
					if(screen.fadeState == 2) {
						canvas.closeMessage();
						canvas.layer.startFade(1);
						if(0 == PhoneSystem.getAttribute(5)) {
							errorCode = 2;
						} else {
							errorCode = 0;
						}
						retryPending = false;
					}
					break;
				}
				// The message is rebuilt on every call, but the answer is acted on only while
				// fadeState is 0; a null answer ends the application.
				String answer = canvas.buildMessage(errorCode);
				if(screen.fadeState == 0) {
					if(answer == null) {
						IApplication.getCurrentApp().terminate();
						break;
					}
					if(answer.equals("はい") || answer.equals("リトライ")) {
						retryPending = true;
						canvas.layer.startFade(0);
					} else if(answer.equals("いいえ") || answer.equals("アプリ終了")) {
						IApplication.getCurrentApp().terminate();
						break;
					}
				}
				break;
			}
			int loadResult;
			// A negative result becomes a positive error code, e.g. -3 gives 3. After a result of
			// 1 there is no break, so the save-slot check below still runs.
			if((loadResult = ResourceLoader2.runLoad()) == 1) {
				screen.startFade(0);
				setState(-1);
			} else if(loadResult < 0) {
				ResourceLoader2.deleteFailedFiles();
				GameContext.applySaveSlot(1);
				errorCode = loadResult * -1;
				break;
			}
			// The slot is applied when the failed index has passed loadedIndex or equals the
			// number of paths.
			if(ResourceLoader2.getFailedIndex() > loadedIndex || ResourceLoader2.getFailedIndex() == ResourceLoader2.getPaths().length) {
				GameContext.applySaveSlot(ResourceLoader2.getFailedIndex());
			}
			break;
		case 88:
			frameCount++;
			if(frameCount > 20) {
				frameCount = 0;
				setState(-1);
			}
			break;
		case -1:
			// When not loading, no fade-out was started, so the check on fadeState is skipped.
			if(screen.fadeState == 2 || !loading) {
				String[] paths = {
						"bg_title0.gif",
						"SP_logo_001.mld"
				};
				// The loop creates a sprite only for the image, which is centred on a 240-wide
				// screen (a 200-wide image lands at x 20); the sound is fetched later by name.
				if(loader.load(paths)) {
					for(int i = 0; i < 1; i++) {
						sprites[0 + i] = FrameSprite.createFromImage(loader.getImage(paths[i]));
					}
					screen.addChildAt(sprites[0], (240 - sprites[0].getWidth()) / 2, 0);
					screen.startFade(1);
					setState(0);
					// With state 0, showSprite hides and then shows the same sprite, leaving it
					// visible.
					showSprite(state);
				} else {
					setState(99);
				}
			}
			break;
		case 0:
			if(screen.fadeState == 0) {
				if(firstRun) {
					SoundManager.playOnceFrom(1, loader.getSound("SP_logo_001.mld"), 100, 0);
					firstRun = false;
				}
				// The timer starts only after the fade-in ends, so the logo stays fully shown for
				// 1500 ms of frame time.
				timer += canvas.getFrameTime();
				if(timer >= 1500) {
					screen.startFade(0);
					setState(99);
				}
			}
			break;
		case 99:
			if(screen.fadeState == 2) {
				canvas.setScene(TitleScene2.getInstance());
			}
			break;
		case 66:
			String answer = canvas.buildMessage(errorCode);
			if(screen.fadeState == 0) {
				if(answer == null) {
					IApplication.getCurrentApp().terminate();
				}
				break;
			}
			break;
		}
		return true;
	}

	/**
	 * シーンを終了する。
	 */
	public void onHide(GameContext canvas) {
		canvas.layer.removeChild(sprites[0]);
		canvas.layer.removeChild(logo);
		if(errorSprite != null) {
			canvas.layer.removeChild(errorSprite);
			errorSprite = null;
			errorImage.dispose();
			errorImage = null;
		}
		for(int i = 0; i < 1; i++) {
			sprites[i] = null;
		}
		for(int i = 0; i < buttons.length; i++) {
			buttons[i] = null;
		}
		logo = null;
		try {
			// Errors from release are ignored so that onHide still sets loader to null.
			loader.release();
		} catch(Exception e) {
		}
		loader = null;
	}


	//// 各種変数の定義 //////////////////////////////////////////

	/** 初期化処理を行うか。 */
	private static boolean loading = false;

	/** 静的なインスタンス。 */
	private static final BootScene instance = new BootScene();

	/** スプライト。 */
	private Node[] sprites = new Node[1];
	/** ロゴ。 */
	private Node logo;

	/** ボタン。 */
	private Node[] buttons = new Node[8];

	/** エラーメッセージ。 */
	private Node errorSprite;

	/** エラーメッセージ。 */
	private Image errorImage;

	/** 状態変数。 */
	private int state;

	/** ロゴ音をまだ再生していないか。 */
	private boolean firstRun = true;

	/** 待機フレーム数。 */
	private int frameCount;

	/** ロード用のデータ。 */
	private ResourceLoader2 loader;

	/** タイマー。 */
	private int timer;

	/** エラーの種類。 */
	private int errorCode;

	/** リトライ待ちかどうか。 */
	private boolean retryPending;

	/** ロード済みインデックス */
	private int loadedIndex;
}
