/*
 * Holds the fixed text for every dialog the game can show, as one constant table indexed by dialog
 * number. Each entry is a three-slot row: the message body followed by up to two choice labels.
 */
package game;

/**
 * Because this is an interface, its one field is implicitly public, static and final. Any class
 * that implements it can refer to the table by its bare name.
 */
public interface DialogMessages {
	/**
	 * There are 15 rows, indexed 0 to 14. In each row, slot 0 is the body text, where [br] marks a
	 * line break and [end] closes the text. Slots 1 and 2 hold two choice labels, or both are null
	 * for a dialog dismissed with the confirm key alone, as in rows 3 to 6, 8 and 12. The trailing
	 * commas in rows 1 and 2 add no extra element. Only the array reference is final, so the rows
	 * and their strings can still be overwritten at run time.
	 */
	String[][] dialogMessages = {
		/*dialogMessages[0]:*/	{
									"◆DENAのダウンロード[br][br]DENAをダウンロードします。[br]ご利用には約２Mbyte以上の空きの[br]あるmicroSDカードが必要です。[br]また、大容量のデータをダウンロード[br]しますので、パケット定額サービスの[br]加入を強くお勧め致します。[br][br]　　　ダウンロードしますか？[end]",
									"はい",
									"いいえ"
								},
		/*dialogMessages[1]:*/	{
									"◆エラー[br][br]電池残量が少ないです。[br]ダウンロード中に電池が切れる可能性[br]があります。[br]ACアダプタをつないだ状態にするか、[br]充電後にダウンロードして下さい。[end]",
									"リトライ",
									"アプリ終了",
								},
		/*dialogMessages[2]:*/	{
									"◆エラー[br][br]通信中にエラーが発生しました。[br]電波状況や、アプリの設定をご確認[br]下さい。[end]",
									"リトライ",
									"アプリ終了",
								},
		/*dialogMessages[3]:*/	{
									"◆エラー[br][br]microSD読み込み中にエラーが発生[br]しました。[br]決定キーでアプリを終了し、microSD[br]を確認して下さい。[end]",
									null,
									null
								},
		/*dialogMessages[4]:*/	{
									"◆エラー[br][br]microSD書き込み中にエラーが発生[br]しました。[br]決定キーでアプリを終了し、microSD[br]を確認して下さい。[end]",
									null,
									null
								},
		/*dialogMessages[5]:*/	{
									"◆エラー[br][br]microSDが挿入されていません。[br]決定キーでアプリを終了し、[br]microSDを確認して下さい。[br][br]※microSDが挿入されているにも[br]　かかわらずこのエラーが出る場合、[br]　microSD内のデータが壊れている[br]　可能性があります。[br]　microSDを確認して下さい。[end]",
									null,
									null
								},
		/*dialogMessages[6]:*/	{
									"◆エラー[br][br]microSDの空き容量が足りません。[br]約２Mbyte以上の空き容量がある[br]状態で、ダウンロードして下さい。[end]",
									null,
									null
								},
		/*dialogMessages[7]:*/	{
									"◆再ダウンロード[br][br]前回起動時にエラーが発生しました。[br]データがダウンロード途中か、データ[br]が壊れている可能性があります。[br][br][br]　　　再ダウンロードしますか？[end]",
									"はい",
									"いいえ"
								},
		/*dialogMessages[8]:*/	{
									"◆確認結果[br][br]ソフト設定項目のアイコン情報設定を[br]「利用する」にして下さい。[br]決定キーでアプリを終了します。[end]",
									null,
									null
								},
		/*dialogMessages[9]:*/	{
									"◆非会員エラー[br][br]非会員の為、本アプリをプレイする事が[br]出来ません。[br]「ﾅｿﾞﾄｷｸﾗﾌﾞ」で会員登録をした後、[br]もう一度アプリを起動してください。[br]会員登録すると、他のさまざまな[br]コンテンツも遊べるようになります。[br][br]「ﾅｿﾞﾄｷｸﾗﾌﾞ」に接続しますか？[end]",
									"はい",
									"いいえ"
								},
		/*dialogMessages[10]:*/	{
									"引き続きプレイするには[br]モバイルポイントが必要です。[br]モバイルピカラットを消費して、[br]次の章を購入しますか？[br][br][br]　　　　【現在のモバイルピカラット】[br]　　　　　　　　　　＞ポイント[end]",
									"はい",
									"いいえ"
								},
		/*dialogMessages[11]:*/	{
									"引き続きプレイするには[br]モバイルポイントが必要です。[br]サイトへ接続して、モバイルピカラット[br]を追加購入しますか？[br][br][br]　　　　【現在のモバイルピカラット】[br]　　　　　　　　　　＞ポイント[end]",
									"はい",
									"いいえ"
								},
		/*dialogMessages[12]:*/	{
									"◆サーバーメンテナンス中[br][br]現在サーバーメンテナンス中です。[br]ご迷惑をおかけいたしますが、[br]しばらく経ってから[br]アプリを起動していただくよう、[br]お願い致します。[br][br]決定キーでアプリを終了します。[end]",
									null,
									null
								},
		/*dialogMessages[13]:*/	{
									"　[br][br]◆サイト接続確認[br][br]サイトに接続すると、アプリが終了し、[br]記録していない進行情報が[br]失われてしまいます。[br][br]セーブしてから接続しますか？[end]",
									"はい",
									"いいえ"
								},
		/*dialogMessages[14]:*/	{
									"　[br][br]◆終了確認[br][br]このままアプリを終了すると、[br]記録していない進行情報が[br]失われてしまいます。[br][br]セーブしてから終了しますか？[end]",
									"はい",
									"いいえ"
								},
	};
}
