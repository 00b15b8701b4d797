/*
 * Holds the table folder paths and the header and data file names that ResourceLoader2 reads; init
 * sets them all.
 */
package game;

abstract class ResourcePaths {
	
	/**アクセス先ベースの「フォルダ」をリスト*/
	protected static String[] basePaths = null;
	/**テーブルヘッダのファイル名*/	protected static String headerName = "";
	/**データ本体のファイル名*/	protected static String dataName = "";
	protected static void init() {
		basePaths = new String[] {"resource:///tbl/"};
		headerName = "0.dat";
		dataName = "1.dat";
	}
}
