package game;

import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * リソースのロードを司るクラス。<br>
 * 0.dat 1.dat の 2つのデータから 資源の個数とパスの関係を列挙しstringとintと言う配列にし<br>
 * 必要に応じて前記情報を元にロードリストから特定の文字の資源をロードする。<br>
 */
public final class ResourceLoader2 extends ResourcePaths{
	static {
		// init() fills basePaths, headerName and dataName. It must run before any table is read,
		// because basePaths is null until then.
		init();
	}
	/** 資源名の一覧 */
	private static String[][] entryNames = null;
	/** 資源の先頭位置の一覧 */
	private static int[][] entryOffsets = null;
	/** ロードされた資源名の一覧 */
	private String[] loadedNames = null;
	/** ロードされた資源の本体 */
	public Vector resources = null;
	/** 進行レベル */
	private static int level=0;
	/**各レベルの進行の上限値*/
	private static final int[] progressSteps={260,190,200};
	/** テーブル読み込みの進行値 */
	private static int progress = 0;
	/**
	 * テーブルのベースパス一覧を返す
	 */
	public static String[] getPaths() {
		return ResourcePaths.basePaths;
	}


	/**
	 * 指定されたパスのデータを読み込む。<br>
	 * 失敗した場合はnullを返す。<br>
	 * @param storageName　読み込み先のパス。<br>
	 * @return　データ
	 */
	private static byte[] readBytes(String storageName) {

		byte[] datas = null;
		InputStream inputStream = null;
		try {
			inputStream = Connector.openInputStream(storageName);
			datas = readAll(inputStream);
			inputStream.close();
		} catch (Exception e) {
			String errorText = "ストレージ読込失敗 sd_storage_name["
					+ storageName
					+ "]"
					+ "データの確認をお願いします"
					+ " "
					+ e;
			// The stream is closed on a failed read as well.
			try {
				if (inputStream != null) inputStream.close();
			} catch (Exception e2) {
			}
		}
		return datas;
	}

	/**
	 * ロード
	 * 
	 * @param fileNames
	 * @return 成功したか
	 */
	public final boolean load(String[] fileNames) {
		return loadAll(fileNames);
	}

	/**
	 * 指定された名前の資源をロードする。<br>
	 * 資源名以外の情報は先に抱えている<br>
	 * ロード中はロード表示をすること<br>
	 * 
	 * @param names
	 *            ロードするファイルの名前
	 * @return 成功したか
	 */
	private boolean loadAll(String[] names) {
		// Any name not found in a table clears ok. Its pack entry stays 0, so it is grouped with
		// table 0 and fails the lookup below.
		boolean ok = true;
		if (resources != null) {
			release();
		}
		int[] pack = new int[names.length];
		int[] tableOrder = new int[names.length];
		// 各資源名がどのテーブルに属するかを調べる
		search:
		for (int i = 0; i < names.length; i++) {

			for (int j = 0; j < entryNames.length; j++) {
				if (entryNames[j] == null) {
					continue;
				}
				for (int k = 0; k < entryNames[j].length; k++) {
					if (entryNames[j][k].equals(names[i])) {
						pack[i] = j;
						continue search;
					}
				}
			}
			ok = false;
		}
		// tableOrder holds name indexes grouped in table order. Names from one table then come one
		// after another, so each data file is read only once per run of names.
		int k = 0;

		// テーブル順に並べ替える
		for (int i = 0; i < entryNames.length; i++) {

			for (int j = 0; j < names.length; j++) {
				if (pack[j] == i) {
					tableOrder[k] = j;
					k++;
				}
			}
		}

		// loadedNames is in table order, not caller order. resources is filled in the same order,
		// so lookups must go by name through findLoaded.
		loadedNames = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			loadedNames[i] = names[tableOrder[i]];
		}
		resources = new Vector();

		byte[] buf = null;
		int last = -1;
		currentIndex = -1;
		for (int i = 0; i < loadedNames.length; i++) {
			int elem = -1;
			boolean reload = false;
			// 前回と同じパッケージかどうかをチェックして、異なればデータを読み直す
			System.out.print("----　読み込むファイルの情報をチェックする ----");
			for (int j = 0; j < entryNames[pack[tableOrder[i]]].length; j++) {

				if (entryNames[pack[tableOrder[i]]][j].equals(loadedNames[i])) {
					// reload is set only when the table changes. Otherwise buf is reused from the
					// previous name.
					if (last != pack[tableOrder[i]]) {
						reload = true;
					}
					last = pack[tableOrder[i]];
					elem = j;
					break;
				}
			}
						if ( elem == -1) {
							String ignored = "全ｶﾃｺ\uFF9E\uFF98を検索しましたがデータが存在しません　 \n:"
									+ loadedNames[i]+ "\n"
									+ "カテゴリの更新か管理者にデータの確認\u3002\n" +
									"リリースされるときには出てはいけないエラーになります。";

							return false;
								}
		
			if (reload) {
				buf =
					readBytes(ResourcePaths.basePaths[pack[tableOrder[i]]]	
						+ ResourcePaths.dataName);
			}
			if (buf == null) {
				// currentIndex records the failing table so that getFailedIndex and deleteFailedFiles
				// can target it.
				currentIndex = pack[tableOrder[i]];
				return false;
			}
			
			int size;
			// 最後の資源はデータの終端までが範囲になる
			if ((entryOffsets[pack[tableOrder[i]]].length - 1) <= elem) {				
				size = buf.length - entryOffsets[pack[tableOrder[i]]][elem];
			
			} else {
				size = entryOffsets[pack[tableOrder[i]]][elem + 1]
				      - entryOffsets[pack[tableOrder[i]]][elem];
			}
			byte[] entryBytes = new byte[size];
			try {
			System.arraycopy(buf, entryOffsets[pack[tableOrder[i]]][elem], entryBytes, 0, size);	
			}catch(Exception e){
				String adress = ""+e+"\nadress:"+entryOffsets[pack[tableOrder[i]]][elem]+"\nlen"+size;
				currentIndex = pack[tableOrder[i]];
				return false;
			}
			
			// The type is chosen by a substring of the name: .gif or .jpg becomes an Image, .mld a
			// MediaSound, and .dat the raw bytes.
			if (loadedNames[i].indexOf(".gif") != -1
					|| loadedNames[i].indexOf(".jpg") != -1) {
				MediaImage loadImage = null;
				try {
					loadImage = MediaManager.getImage(entryBytes);
					// use() is called before getImage() so that the decoded image is available.
					loadImage.use();
					resources.addElement(loadImage.getImage());
				} catch (Throwable e) {
					String errorText = "img " +  e;
					currentIndex = pack[tableOrder[i]];
					return false;
				}

			} else if (loadedNames[i].indexOf(".mld") != -1) {
				
				MediaSound sound = null;
				try {
					sound = MediaManager.getSound(entryBytes);
					
					sound.use();
					resources.addElement(sound);
				} catch (Throwable e) {
					String errorText = "sound "+e;
					currentIndex = pack[tableOrder[i]];
					return false;
				}
			} else if (loadedNames[i].indexOf(".dat") != -1) {
				resources.addElement(entryBytes);
			} else {
				// Any other type is kept as raw bytes too, so each later name keeps its own element.
				resources.addElement(entryBytes);
			}					
		}

		return ok;
	}

	/**
	 * 使用済みのリソースは開放する。<br>
	 * 
	 */
	public final void release() {
		if (loadedNames != null) {
			// A load that stopped partway filled resources only for the first names.
			for (int i = 0; i < resources.size(); i++) {
				if (loadedNames[i].indexOf(".gif") != -1
						|| loadedNames[i].indexOf(".jpg") != -1) {
					getImage(loadedNames[i]).dispose();
					// Blanking the name makes a later duplicate name find its own entry rather
					// than the one just disposed.
					loadedNames[i] = "";
				} else if (loadedNames[i].indexOf(".mld") != -1) {
					getSound(loadedNames[i]).dispose();
				} else if (loadedNames[i].indexOf(".dat") != -1) {
					getBytes(loadedNames[i]);
				}
			}
			loadedNames = null;
		}
		if (resources != null) {
			resources.removeAllElements();
			resources = null;
		}
	}

	/**
	 * 名前からロードされた資源を捜す
	 * 
	 * @param key
	 *            検索キーの名前
	 * @return 見つかった資源
	 */
	private Object findLoaded(String key) {

		// This requires a prior load, since loadedNames is null otherwise. It returns the first
		// match, or null if the name is absent.
		for(int i = 0; i < loadedNames.length; i++) {
		
			if(loadedNames[i].equals(key)) {
			
				return resources.elementAt(i);
			}
		}
			return null;
		}

	/**
	 * ロードされた画像を戻す
	 * 
	 * @param name
	 *            画像の名前
	 * @return イメージ
	 */
	public final Image getImage(String name) {
		
		// The cast throws if the name refers to a sound or to bytes.
		return (Image) findLoaded(name);
	}

	/**
	 * ロードされたサウンドを戻す
	 * 
	 * @param name
	 *            サウンドの名前
	 * @return サウンド
	 */
	public final MediaSound getSound(String name) {
		return (MediaSound) findLoaded(name);
	}

	/**
	 * データを戻す
	 * 
	 * @param name
	 *            データの名前
	 * @return データ
	 */
	public final byte[] getBytes(String name) {
		return (byte[]) findLoaded(name);
	}
	/**
	 * テーブルのロード
	 * @return 1、失敗時はloadNextTableの負の値
	 */
	
	public static int runLoad() {
		do {

			// Progress counts finished tables. With one path and level 0, the first table gives
			// 1*260/1 = 260 and the loop ends. A -4 return is handed to the caller.
			progress = loadNextTable();
			if (progress < 0) {
				return progress;
			}

		} while (progress < progressSteps[level]);

		// Progress is clamped so it equals the level's limit exactly.
		progress = progressSteps[level];
		GameContext.getInstance().loadCommonResources();
		return 1;
}
	
	/**
	 * 処理中のテーブルインデックス
	 */
	private static int currentIndex;

	/**ロードに失敗した該当のデータパス取得用*/
	public static int getFailedIndex()
	{
		return currentIndex;
	}
	/**
	 * 読み込みに失敗したテーブルのファイルを削除する。
	 */
	public static void deleteFailedFiles()
	{
		FileStorage fs = new FileStorage();
		// currentIndex must point at a table. After a full table load it equals basePaths.length,
		// which is past the end.
		fs.deleteFile(basePaths[currentIndex]+".h");
		fs.deleteFile(basePaths[currentIndex]+headerName);
		fs.deleteFile(basePaths[currentIndex]+dataName);
	
	}
	/**
	 * テーブルをロードする最初にすべてのテーブルをメモリに抱えておく
	 * 
	 * @return 進行値。失敗時は-4
	 * @see InputStream
	 */
	private static final int loadNextTable() {
		// The arrays are created once on the first call, with one slot per base path.
		if (entryNames == null) {
			currentIndex = 0;
			// まだテーブルの取得先配列に何も存在しないので作る。
			entryNames = new String[basePaths.length][];
			entryOffsets = new int[basePaths.length][];
		}
		byte[] bytes = null;
	
		if (currentIndex < basePaths.length) {
			System.gc();
			// A "mov" path is read whole and leaves its entryNames slot null, which loadAll skips.
			if (basePaths[currentIndex].indexOf("mov") == 0) {//movはパスそのものを読み込み、テーブルの解析はしない。
			
				bytes = readBytes(basePaths[currentIndex]);
				if(bytes != null ) {
					currentIndex++;
					return currentIndex * progressSteps[level]/ basePaths.length;
				}
			
			} else {
			
				bytes = readBytes(basePaths[currentIndex]	+ headerName);
				
			}
		
			// 続いてテーブルのデータ数。
			int p = 0;
			int q = 0;
			String str = null;
			int count = 0;
			try {
				str = new String(bytes);

				// Each header line ends in CR LF. The character before '\n' is dropped, and p += 2
				// below skips both. For "2\r\nA.gif,0\r\nB.mld,120\r\n", this gives count 2, A.gif
				// at 0 and B.mld at 120.
				p = str.indexOf('\n', p) - 1;
				count = Integer.parseInt(str.substring(0, p));
				entryNames[currentIndex] = new String[count];

				entryOffsets[currentIndex] = new int[count];
				for (int cnt = 0; cnt < count; cnt++) {
					//テーブル名と格納開始位置を読む
					p += 2;//改行の次へ進む。

					q = str.indexOf(',', p);
					entryNames[currentIndex][cnt] = str.substring(p, q);
					p = q + 1;
					p = str.indexOf('\n', p) - 1;
					entryOffsets[currentIndex][cnt] =
						Integer.parseInt(str.substring(q + 1, p));
				}
				currentIndex++;
			} catch (Throwable t) {
				// Any parse or read failure, including null bytes, returns -4 without advancing
				// currentIndex.
				return -4;
			}
		}
		

       
		return currentIndex*progressSteps[level]/basePaths.length;
	}

	/**
	 * ストリームから全て読み込む
	 * 
	 * @param stream
	 * @return
	 * @throws java.lang.Exception
	 */
	private static byte[] readAll(InputStream stream) throws Exception {
		byte[] buf = null;
		DataInputStream input = new DataInputStream(stream);
		// The buffer is sized by available() and filled by readFully, which reads until it is full.
		buf = new byte[input.available()];

		input.readFully(buf);
		return buf;
	}
	
}
