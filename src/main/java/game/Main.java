package game;

import com.nttdocomo.ui.IApplication;

/**
 * ゲームの入り口クラス
 * アプリケーション起動後に処理が開始される
 */
public final class Main extends IApplication {
    @Override
    public final void start() {
        // ゲーム開始処理
        GameContext.getInstance().run();

    }

    @Override
    public final void resume() {
        // Returning from suspension restarts the looping sounds and drops pending input.
        GameContext.getInstance().resumeGame();
    }
}
