package game;

/**
 * Each callback receives the shared GameContext; onConfirm returning true ends the event.
 */
public interface Listener {
	/**
	 * 開始時の処理を行います
	 * 
	 * @param context	ゲームコンテキスト
	 */
	void onShow(GameContext context);

	/**
	 * イベントが終了状態であるかどうかを返します。
	 * 
	 * @param context	ゲームコンテキスト
	 * @return イベントが終了状態の場合は true
	 */
	boolean onConfirm(GameContext context);

	/**
	 * 終了時の後処理を行います
	 * 
	 * @param context	ゲームコンテキスト
	 */
	void onHide(GameContext context);

}
