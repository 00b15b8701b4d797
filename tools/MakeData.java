/*
 * MakeData: builds the game's packed data from the readable sources in data/.
 *
 *   java tools/MakeData.java <dataDir> <outDir>
 *
 * writes <outDir>/0.dat (text: "N\r\n", then N lines "name,offset\r\n") and <outDir>/1.dat (all
 * files joined; an entry runs from its offset to the next one's), as game.ResourceLoader2 reads
 * them. In every source file, lines whose first non-blank character is '#' are comments and blank
 * lines are skipped. Sources:
 *
 *   art.txt         one resource per line. "name width height rrggbb" (.gif or .jpg) makes a blank
 *                   image of that size filled with that colour; "name" alone (.mld) makes a few
 *                   placeholder bytes.
 *   tables/X.txt    X.dat: text lines, each written with CR LF after it (map, target, memo,
 *                   monooki).
 *   scripts/X.txt   X.dat: ScriptInterpreter records (room_NN, event_NNN), one command a line:
 *                   the command name, then its arguments separated by blanks. Text with blanks is
 *                   written in double quotes. Each record is written as name (10 bytes, NUL
 *                   padded), payload length (u16 LE), payload. The payload follows the command's
 *                   letters in COMMANDS: b one byte, s s16 LE, t s16 length + text, n u8 length +
 *                   name, # the number of arguments that the [x] group takes (one byte), [x] the
 *                   remaining arguments, each of type x. Script text must be ASCII.
 *   chunks/X.txt    X.dat: tagged chunks (sprite archives bgoj_NNN/cNN, riddle files nazo/NNN).
 *                   "chunk TAG" starts a chunk (3-character tag; its length, 4 bytes LE, counts
 *                   the bytes that follow up to the next chunk); in it "int v..." writes 4-byte LE
 *                   ints, "short v..." 2-byte LE, "byte v..." single bytes, "str text" the rest of
 *                   the line (trimmed) as s16 LE length + Shift_JIS bytes, and "res NAME" the
 *                   entry of the art.txt resource NAME: str NAME, int size, its bytes.
 */

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MakeData {
	/** Script commands ScriptInterpreter reads, each with its payload letters (see above). */
	static final String[] COMMANDS = {
		"addExit bbbssb", "addPot bbbssb", "addEvent bsbbsst[b]", "Return bb", "addBG b",
		"setBGFlip", "addBGObj bss", "setObjFlip b", "if bbbs", "elseif bbbs", "else b", "endif b",
		"Choice #t[t]b", "Case b", "endChoice", "sendNazoba", "FadeIn b", "FadeOut b",
		"SpFadeOut bb", "PluralIn #[b]b", "PluralOut #[b]b", "SpFadeIn bb", "ObjFadeOut bbb",
		"ObjFadeIn bbb", "Vibe b", "Shake bb", "ShakeBG b", "ShakeSP bb", "ShakeALL b", "Wait b",
		"KeyWait", "CQuestion b", "CEvent s", "setEVState b", "GameMode b", "AddObject bbbssb",
		"AddSprite bssb", "ChangeAni bb", "ChangeLAni bb", "reverseSP b", "InfoWindow bb",
		"TextWindow bbt", "addMemo b", "BGMask bbbb", "PlaySound bnb", "StopSound b",
		"PlayRSound bnb", "PlayMovie n", "SetBG b", "reverseBG", "inTitle", "LukeLetter",
		"AdhereMsg", "SolMystery #[b]", "Occur b", "Achieve b", "comMove b", "updateMemo",
		"setStory b", "setBitFlg b", "offBitFlg b", "setItemFlg bb", "setRiddle bb",
		"LoadData #[n]", "LoadBG #[n]", "LoadSP #[b]", "EndScript"
	};

	public static void main(String[] args) throws Exception {
		File data = new File(args[0]);
		File out = new File(args[1]);
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (String[] line : lines(new File(data, "art.txt"))) {
			add(files, line[0], art(line));
		}
		Map<String, byte[]> art = new HashMap<>(files);
		for (File f : sources(data, "tables")) {
			add(files, datName(f), table(f));
		}
		for (File f : sources(data, "scripts")) {
			add(files, datName(f), script(f));
		}
		for (File f : sources(data, "chunks")) {
			add(files, datName(f), chunks(f, art));
		}
		StringBuilder header = new StringBuilder(files.size() + "\r\n");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			header.append(e.getKey()).append(',').append(body.size()).append("\r\n");
			body.write(e.getValue());
		}
		out.mkdirs();
		Files.write(new File(out, "0.dat").toPath(), header.toString().getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(out, "1.dat").toPath(), body.toByteArray());
	}

	static void add(Map<String, byte[]> files, String name, byte[] bytes) throws IOException {
		if (files.put(name, bytes) != null) {
			throw new IOException(name + " is made twice");
		}
	}

	/** A placeholder image of the given size and colour, or placeholder sound bytes. */
	static byte[] art(String[] line) throws IOException {
		String name = line[0];
		if (name.endsWith(".mld")) {
			return "mld\n".getBytes(StandardCharsets.US_ASCII);
		}
		if (line.length != 4) {
			throw new IOException("art.txt: " + name + " needs width, height and colour");
		}
		int w = Integer.parseInt(line[1]);
		int h = Integer.parseInt(line[2]);
		int rgb = Integer.parseInt(line[3], 16);
		BufferedImage img;
		String format;
		if (name.endsWith(".gif")) {
			// sixteen palette entries: GIF is a paletted format, and the riddles' hint images have
			// their first ten entries replaced (BaseScene.PALETTES)
			byte[] r = Arrays.copyOf(new byte[] { (byte) (rgb >> 16) }, 16);
			byte[] g = Arrays.copyOf(new byte[] { (byte) (rgb >> 8) }, 16);
			byte[] b = Arrays.copyOf(new byte[] { (byte) rgb }, 16);
			img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(4, 16, r, g, b));
			format = "gif";
		} else if (name.endsWith(".jpg")) {
			img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			format = "jpg";
		} else {
			throw new IOException("art.txt: " + name + " is not .gif, .jpg or .mld");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, format, bytes);
		return bytes.toByteArray();
	}

	/** A text table: every line followed by CR LF. */
	static byte[] table(File f) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (!skip(line)) {
				text.append(line).append("\r\n");
			}
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** ScriptInterpreter records, one a line. */
	static byte[] script(File f) throws IOException {
		Map<String, String> specs = new HashMap<>();
		for (String c : COMMANDS) {
			String[] p = c.split(" ");
			specs.put(p[0], p.length > 1 ? p[1] : "");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			n++;
			if (skip(line)) {
				continue;
			}
			String where = f.getName() + ":" + n + ": ";
			List<String> args = split(line);
			String name = args.remove(0);
			String spec = specs.get(name);
			if (spec == null) {
				throw new IOException(where + "unknown command " + name);
			}
			int group = args.size() - spec.replaceAll("\\[.\\]|#", "").length();
			if (group < 0 || group > 0 && !spec.contains("[")) {
				throw new IOException(where + name + " takes " + spec);
			}
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			int a = 0;
			for (int i = 0; i < spec.length(); i++) {
				char c = spec.charAt(i);
				if (c == '#') {
					payload.write(group);
				} else if (c == '[') {
					c = spec.charAt(++i);
					i++;
					for (int k = 0; k < group; k++) {
						field(payload, c, args.get(a++), where);
					}
				} else {
					field(payload, c, args.get(a++), where);
				}
			}
			byte[] nameBytes = Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 10);
			out.write(nameBytes);
			out.write(payload.size());
			out.write(payload.size() >> 8);
			payload.writeTo(out);
		}
		return out.toByteArray();
	}

	/** One script argument. */
	static void field(ByteArrayOutputStream out, char type, String arg, String where) throws IOException {
		if (type == 'b' || type == 's') {
			if (!arg.matches("-?\\d+")) {
				throw new IOException(where + arg + " is not a number");
			}
			int v = Integer.parseInt(arg);
			int min = type == 'b' ? -128 : -32768;
			if (v < min || v > -min * 2 - 1) {
				throw new IOException(where + arg + " does not fit " + type);
			}
			out.write(v);
			if (type == 's') {
				out.write(v >> 8);
			}
			return;
		}
		if (!StandardCharsets.US_ASCII.newEncoder().canEncode(arg)) {
			throw new IOException(where + "script text must be ASCII: " + arg);
		}
		byte[] text = arg.getBytes(StandardCharsets.US_ASCII);
		if (type == 't') {
			out.write(text.length);
			out.write(text.length >> 8);
		} else {
			out.write(text.length);
		}
		out.write(text);
	}

	/** Tagged chunks. */
	static byte[] chunks(File f, Map<String, byte[]> art) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream chunk = null;
		String tag = null;
		int n = 0;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			n++;
			if (skip(line)) {
				continue;
			}
			String where = f.getName() + ":" + n + ": ";
			String[] words = line.trim().split("\\s+");
			String rest = line.trim().substring(words[0].length()).replaceFirst("^\\s", "");
			if (words[0].equals("chunk")) {
				endChunk(out, tag, chunk);
				tag = rest;
				if (tag.length() != 3) {
					throw new IOException(where + "a chunk tag has 3 characters");
				}
				chunk = new ByteArrayOutputStream();
				continue;
			}
			if (chunk == null) {
				throw new IOException(where + "no chunk started");
			}
			switch (words[0]) {
			case "int":
			case "short":
			case "byte":
				int size = words[0].equals("int") ? 4 : words[0].equals("short") ? 2 : 1;
				for (int i = 1; i < words.length; i++) {
					long v = Long.parseLong(words[i]);
					for (int k = 0; k < size; k++) {
						chunk.write((int) (v >> (8 * k)));
					}
				}
				break;
			case "str":
				writeString(chunk, rest);
				break;
			case "res":
				byte[] bytes = art.get(rest);
				if (bytes == null) {
					throw new IOException(where + rest + " is not in art.txt");
				}
				writeString(chunk, rest);
				writeInt(chunk, bytes.length);
				chunk.write(bytes);
				break;
			default:
				throw new IOException(where + "unknown line " + words[0]);
			}
		}
		endChunk(out, tag, chunk);
		return out.toByteArray();
	}

	static void endChunk(ByteArrayOutputStream out, String tag, ByteArrayOutputStream chunk) throws IOException {
		if (chunk != null) {
			out.write(tag.getBytes(StandardCharsets.US_ASCII));
			writeInt(out, chunk.size());
			chunk.writeTo(out);
		}
	}

	static void writeString(ByteArrayOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes("Shift_JIS");
		out.write(b.length);
		out.write(b.length >> 8);
		out.write(b);
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		for (int k = 0; k < 4; k++) {
			out.write(v >> (8 * k));
		}
	}

	/** Arguments separated by blanks; "quoted text" is one argument. */
	static List<String> split(String line) {
		List<String> args = new ArrayList<>();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				int end = line.indexOf('"', i + 1);
				if (end < 0) {
					end = line.length();
				}
				args.add(line.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = i;
				while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
					end++;
				}
				args.add(line.substring(i, end));
				i = end;
			}
		}
		return args;
	}

	static boolean skip(String line) {
		String t = line.trim();
		return t.isEmpty() || t.startsWith("#");
	}

	/** The art.txt lines, split at blanks. */
	static List<String[]> lines(File f) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (!skip(line)) {
				result.add(line.trim().split("\\s+"));
			}
		}
		return result;
	}

	/** The .txt files of a folder of dataDir, by name; none if the folder is absent. */
	static List<File> sources(File data, String folder) {
		File[] list = new File(data, folder).listFiles((d, name) -> name.endsWith(".txt"));
		if (list == null) {
			return new ArrayList<>();
		}
		Arrays.sort(list);
		return Arrays.asList(list);
	}

	static String datName(File f) {
		return f.getName().replaceFirst("\\.txt$", ".dat");
	}
}
