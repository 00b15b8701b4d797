/*
 * Holds the state of a name-entry screen: a seven-page character table with a grid origin and
 * spacing for each page, the typed and confirmed text, the slot and cursor labels, and fixed
 * layout tables for sprites, popups, highlights and boxes. Subclasses supply the per-frame
 * behaviour. The static helpers addSlot and addCursor create labels and place them in a
 * NameEntryScene. updateCursor, called once per frame, moves the cursor to just after the typed
 * text and blinks it. addCursor must run and inputText must be set before updateCursor, because it
 * reads both.
 */
package game;

import com.nttdocomo.ui.Graphics;

/**
 * Base for the kana name-entry screen. Each update runs updateFade and each draw runs
 * refreshItems, while the reported size is always 0 by 0.
 */
public abstract class KanaInputScreen extends Node {

    protected final void updateSelf(Graphics g) {
        updateFade();
    }

    abstract void updateFade();

    /**
     * The Graphics and position arguments are not used.
     */
    protected final void drawSelf(Graphics g, int x, int y) {
        refreshItems();
    }

    protected abstract void refreshItems();

    public final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return 0;
    }

    /**
     * Maximum number of characters; the constructor creates slotItems with the length this has
     * then, 8.
     */
    protected int slotCount = 8;
    protected String inputText;
    protected String confirmedName;
    protected Node[] textBoxes = new Node[4];
    protected Node[] sprites = new Node[17];
    protected Node[] highlights = new Node[8];
    protected Node[] slotItems;
    protected Node cursorItem;
    protected Node popupText = null;
    protected int selectedIndex;
    protected int[] cursorColumns = new int[3];
    protected int cursorRow;
    protected static final String[] reservedNames = new String[] {"レイトン", "ルーク"};
    protected ResourceLoader2 imageLoader;
    /**
     * Indexed [page][row][column]. The first five pages have five rows of 17 cells. The last two
     * pages have shorter rows (9, 9, 8 and 5, 5), so column bounds depend on the page.
     */
    protected final String[][][] kanaTable;
    public int level;
    protected boolean shiftFlag;
    protected boolean rejectReserved;
    protected int pageIndex;
    protected boolean inputEnabled;
    /**
     * Each of these arrays has one entry per kanaTable page (seven), giving that page's grid
     * origin and cell spacing; pages 5 and 6 use the wider 18-pixel spacing.
     */
    public final int[] gridXs;
    public final int[] gridYs;
    public final int[] columnSpacings;
    public final int[] rowSpacings;
    public static final int[][] spritePositions = new int[][] {
            {8, 45}, {8, 60}, {37, 64}, {73, 64}, {55, 14},
            {9, 121}, {46, 121}, {83, 121}, {121, 121}, {177, 121},
            {90, 153}, {177, 160}
    };
    public static final int[][] popupPositions = new int[][] {{24, 58}};
    public static final int[][] popupTextPositions = new int[][] {{41, 12}, {22, 20}};
    public static final int[][] highlightSizes = new int[][] {
            {14, 15}, {37, 19}, {56, 19}, {62, 25}, {19, 19}
    };
    /**
     * Box x positions, indexed by box count minus one; each entry is one more than the matching
     * entry of the offsets table in updateCursor.
     */
    public static int[][] boxXs = new int[][] {{107}, {94, 121}, {80, 107, 134}, {67, 94, 121, 148}};
    public static int labelOffsetX = 6;
    public static int labelY = 28;
    public static int boxY = 15;
    /**
     * Frame counter for the cursor blink; it cycles through 0..21 in updateCursor.
     */
    private int blinkCounter = 0;

    public KanaInputScreen() {
        this.slotItems = new Node[this.slotCount];
        this.selectedIndex = 0;
        this.imageLoader = new ResourceLoader2();
        this.kanaTable = new String[][][] {
                {
                        {"あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ", "が", "ざ", "だ", "ば", "ぱ", "ゃ", "ぁ"},
                        {"い", "き", "し", "ち", "に", "ひ", "み", "ゆ", "り", "を", "ぎ", "じ", "ぢ", "び", "ぴ", "ゅ", "ぃ"},
                        {"う", "く", "す", "つ", "ぬ", "ふ", "む", "よ", "る", "ん", "ぐ", "ず", "づ", "ぶ", "ぷ", "ょ", "ぅ"},
                        {"え", "け", "せ", "て", "ね", "へ", "め", "！", "れ", "ー", "げ", "ぜ", "で", "べ", "ぺ", "っ", "ぇ"},
                        {"お", "こ", "そ", "と", "の", "ほ", "も", "？", "ろ", "ENCODE_1", "ご", "ぞ", "ど", "ぼ", "ぽ", "・", "ぉ"}
                },
                {
                        {"ア", "カ", "サ", "タ", "ナ", "ハ", "マ", "ヤ", "ラ", "ワ", "ガ", "ザ", "ダ", "バ", "パ", "ャ", "ァ"},
                        {"イ", "キ", "シ", "チ", "ニ", "ヒ", "ミ", "ユ", "リ", "ヲ", "ギ", "ジ", "ヂ", "ビ", "ピ", "ュ", "ィ"},
                        {"ウ", "ク", "ス", "ツ", "ヌ", "フ", "ム", "ヨ", "ル", "ン", "グ", "ズ", "ヅ", "ブ", "プ", "ョ", "ゥ"},
                        {"エ", "ケ", "セ", "テ", "ネ", "ヘ", "メ", "！", "レ", "ー", "ゲ", "ゼ", "デ", "ベ", "ペ", "ッ", "ェ"},
                        {"オ", "コ", "ソ", "ト", "ノ", "ホ", "モ", "?", "ロ", "ENCODE_1", "ゴ", "ゾ", "ド", "ボ", "ポ", "ヴ", "ォ"}
                },
                {
                        {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q"},
                        {"R", "S", "T", "U", "V", "W", "X", "Y", "Z", "．", "…", "「", "」", "（", "）", "‘", "’"},
                        {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q"},
                        {"r", "s", "t", "u", "v", "w", "x", "y", "z", "@", "☆", "○", "△", "□", "＃", "♭", "♪"},
                        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "＋", "ENCODE_2", "×", "÷", "＝", "∞", "＆"}
                },
                {
                        {"あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ", "が", "ざ", "だ", "ば", "ぱ", "ゃ", "ぁ"},
                        {"い", "き", "し", "ち", "に", "ひ", "み", "ゆ", "り", "を", "ぎ", "じ", "ぢ", "び", "ぴ", "ゅ", "ぃ"},
                        {"う", "く", "す", "つ", "ぬ", "ふ", "む", "よ", "る", "ん", "ぐ", "ず", "づ", "ぶ", "ぷ", "ょ", "ぅ"},
                        {"え", "け", "せ", "て", "ね", "へ", "め", "｜", "れ", "｜", "げ", "ぜ", "で", "べ", "ぺ", "っ", "ぇ"},
                        {"お", "こ", "そ", "と", "の", "ほ", "も", "｜", "ろ", "｜", "ご", "ぞ", "ど", "ぼ", "ぽ", "｜", "ぉ"}
                },
                {
                        {"ア", "カ", "サ", "タ", "ナ", "ハ", "マ", "ヤ", "ラ", "ワ", "ガ", "ザ", "ダ", "バ", "パ", "ャ", "ァ"},
                        {"イ", "キ", "シ", "チ", "ニ", "ヒ", "ミ", "ユ", "リ", "ヲ", "ギ", "ジ", "ヂ", "ビ", "ピ", "ュ", "ィ"},
                        {"ウ", "ク", "ス", "ツ", "ヌ", "フ", "ム", "ヨ", "ル", "ン", "グ", "ズ", "ヅ", "ブ", "プ", "ョ", "ゥ"},
                        {"エ", "ケ", "セ", "テ", "ネ", "ヘ", "メ", "｜", "レ", "｜", "ゲ", "ゼ", "デ", "ベ", "ペ", "ッ", "ェ"},
                        {"オ", "コ", "ソ", "ト", "ノ", "ホ", "モ", "｜", "ロ", "｜", "ゴ", "ゾ", "ド", "ボ", "ポ", "ヴ", "ォ"}
                },
                {
                        {"A", "B", "C", "D", "E", "F", "G", "H", "I"},
                        {"J", "K", "L", "M", "N", "O", "P", "Q", "R"},
                        {"S", "T", "U", "V", "W", "X", "Y", "Z"}
                },
                {
                        {"0", "1", "2", "3", "4"},
                        {"5", "6", "7", "8", "9"}
                }
        };
        this.inputEnabled = false;
        this.gridXs = new int[] {9, 9, 9, 9, 9, 39, 74};
        this.gridYs = new int[] {46, 46, 46, 61, 61, 65, 64};
        this.columnSpacings = new int[] {13, 13, 13, 13, 13, 18, 18};
        this.rowSpacings = new int[] {14, 14, 14, 14, 14, 18, 18};
    }

    /**
     * Creates an empty label for slot index and places it at x = 65 + 16 * index, y = 18, so slot
     * 2 sits at (97, 18); index must be below slotCount.
     */
    public static void addSlot(NameEntryScene scene, int index) {
        scene.slotItems[index] = TextLabel.createWithFont("", 0);
        scene.addChildAt(scene.slotItems[index], 65 + index * 16, 18);
    }

    /**
     * The cursor starts at x = 64, one pixel left of slot 0; at level 3 and above it is placed
     * lower, at y = 30.
     */
    public static void addCursor(NameEntryScene scene) {
        scene.cursorItem = TextLabel.createWithFont("_", 0);
        if (scene.level >= 3) {
            scene.addChildAt(scene.cursorItem, 64, 30);
        } else {
            scene.addChildAt(scene.cursorItem, 64, 18);
        }
    }

    /**
     * Puts the cursor over the next free slot, clamped to the last slot when all are full, so 3
     * characters give x = 64 + 48 = 112. At level 3 or above it uses offsets[slotCount - 1][len] +
     * 14, so slotCount must be 1 to 4 there; slotCount 3 with 1 character gives x = 106 + 14 =
     * 120.
     */
    public final void updateCursor() {
        int[][] offsets = new int[][] {
                {106},
                {93, 120},
                {79, 106, 133},
                {66, 93, 120, 147}
        };
        int len = this.inputText.length();
        if (len >= this.slotCount) {
            len = this.slotCount - 1;
        }
        this.cursorItem.positionX = 64 + len * 16;
        if (this.level >= 3) {
            this.cursorItem.positionX = offsets[this.slotCount - 1][len] + 14;
        }
        // The counter runs from 1 to 9 with the underscore shown, then from 10 to 21 with it
        // hidden, and 21 resets it to 0. A full cycle is 21 calls: 9 shown and 12 hidden.
        ++this.blinkCounter;
        if (this.blinkCounter < 10) {
            ((TextLabel) this.cursorItem).setText("_");
        } else {
            if (this.blinkCounter > 20) {
                this.blinkCounter = 0;
            }
            ((TextLabel) this.cursorItem).setText("");
        }
    }
}
