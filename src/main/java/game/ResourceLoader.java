/*
 * Parses a packed resource byte array into images, one sprite sheet and up to 32 animation tile
 * maps, then hands out animations as FrameAnimation objects. load runs parseData, which walks
 * chunks that each start with a three-character tag and a length. "res" chunks decode images;
 * "obj" chunks build the SpriteSheet from those images and TileMaps from that sheet, so a "res"
 * chunk must come before them. The shared remaining counter is set from each chunk length and
 * reduced by every read helper.
 */
package game;

import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * ビットマップデータ・アニメーションデータ読み込みクラス
 */
public final class ResourceLoader {
	private SpriteSheet parts;
	/**
	 * Fixed at 32 slots, so a 33rd animation throws inside the try and makes the whole parse fail.
	 */
	private TileMap [] animations;
	public int remaining;

	/*スプライト取得*/
	public final FrameAnimation getSprite(int index) {
		return FrameAnimation.createFromSheet(animations[index]);
	}
	/*データ解放*/
	public final void release() {
		if (parts != null) {
			parts.release();
		}
		if (animations != null) {
			for (int idx = 0; idx < animations.length; ++idx) if (animations[idx] != null) { animations[idx].clear(); animations[idx] = null; }
		}
		parts = null;
		animations = null;
	}

	/**インスタンス生成（解析に失敗した場合はnull）*/
	public static ResourceLoader load(byte [] data) {
		ResourceLoader loader = new ResourceLoader();
		// A failed parse still releases whatever images and maps were built before the error.
		if (!loader.parseData(data)) { loader.release(); loader = null; }

		return loader;
	}
	/**解析部分*/
	private boolean parseData(byte [] data) {
		boolean result = true;

		remaining = 0;
		animations = new TileMap[32];

		if (data == null) return false;

		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

		try {
			Image[] image  = null;
			Object  meta   = null;
			int     count  = 0;

			while (stream.available() > 0) {
				String header = String.valueOf((char) stream.readByte()).concat(String.valueOf((char) stream.readByte())).concat(String.valueOf((char) stream.readByte()));

				// From here each read helper subtracts the bytes it consumes, which is what ends
				// the "obj" command loop below.
				remaining = readInt(stream);

				if (header.equals("res")) {
					byte [][] png = new byte [readInt(stream)][];
					String[]  str = new String[png.length];

					image  = new Image[png.length];
					for (int idx = 0; idx < image.length; ++idx) {
						str[idx] = readString(stream);
						png[idx] = new byte [readInt(stream)];
						stream.read(png[idx]);
						MediaImage img = MediaManager.getImage(png[idx]);
						img.use();
						image[idx] = img.getImage();
					}

					continue;
				}

				if (header.equals("obj")) {
					while (0 < remaining) {
						String cmd = readString(stream);
						if (cmd.equals("parts")) {
							int [][] prm = new int[readInt(stream)][5];
							for (int idx = 0; idx < prm.length; ++idx) {
								prm[idx][0] = readInt(stream);
								prm[idx][1] = readInt(stream);
								prm[idx][2] = readInt(stream);
								prm[idx][3] = readInt(stream);
								prm[idx][4] = readInt(stream);
							}

							parts = SpriteSheet.create(image, prm);
							continue;
						}

						if (cmd.equals("animation")) {
							int [][][] prm = new int[readInt(stream)][][];
							for (int idx = 0; idx < prm.length; ++idx) {
								prm[idx] = new int[readInt(stream)][];
								for (int frm = 0; frm < prm[idx].length; ++frm) {
									 // Each frame holds count triples plus one trailing value;
									 // with count 2 the array has 7 slots, 7/3 gives 2 triples in
									 // slots 0–5, and slot 6 gets the last int.
									 prm[idx][frm] = new int[readInt(stream) * 3 + 1];
									 for (int p = 0; p < prm[idx][frm].length / 3; ++p) {
										 for (int v = 0; v < 3; ++v) prm[idx][frm][(p * 3) + v] = readInt(stream);
									 }
									 prm[idx][frm][prm[idx][frm].length - 1] = readInt(stream);
								}
							}

							animations[count++] = TileMap.create(prm, parts);
							continue;
						}
					}

					continue;
				}

				// Chunks with any other tag are skipped by their declared length.
				stream.skipBytes(remaining);
			}
		} catch (Exception e) {
			result = false;
		} finally {
			try { stream.close(); } catch (Exception e) {}
		}

		return result;
	}

	// 読み込んだ値は16ビットに切り詰められる
	private int readInt(InputStream stream) throws Exception {
		// The four bytes are combined in the order bigEndian selects, then cast to short, so a
		// stored 0x00011234 yields 4660.
		int result = bigEndian ? (short) (stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read()) :
		                         (short) (stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24);
		remaining -= 4;
		return result;
	}

	private short readShort(InputStream stream) throws Exception {
		short result = bigEndian ? (short) (stream.read() << 8 | stream.read()) :
			                       (short) (stream.read() | stream.read() << 8);
		remaining -= 2;
		return result;
	}

	private String readString(DataInputStream stream) throws Exception {
		// The length is a 16-bit prefix and the text is decoded as Shift_JIS.
		byte [] buffer = new byte[readShort(stream)];
		stream.read(buffer);
		remaining -= buffer.length;
		return new String(buffer, "sjis");
	}

	/**
	 * Static, so the byte order applies to every loader; false means little-endian.
	 */
	public static boolean bigEndian = false;

	/*インスタンス*/
	private ResourceLoader() {}

}
