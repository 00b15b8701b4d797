package data;

import com.nttdocomo.ui.IApplication;

import game.Blinker;
import game.FrameAnimation;
import game.GameContext;
import game.Node;
import game.ResourceLoader;
import game.ResourceLoader2;
import game.ScratchpadStorage;
import game.SoundManager;
import game.StringUtil;

/**
 * ゲーム状態バッファ。
 */
public final class GameStateBuffer {
    /**
     * ゲームモード
     */
    private int mode;

    /**
     * タイムスタンプ
     */
    private long timestamp = 0;

    /**
     * アクティブ状態フラグ (1=稼働中)
     */
    private int status;

    /**
     * ゲーム種別
     */
    private int kind;

    /**
     * ゲームレベル
     */
    private int level;

    /**
     * カウンタ
     */
    private int index;

    /**
     * スロット配置用: 登録済みエントリ数
     */
    private int entryCount = 0;

    /**
     * スロット配置用: 各エントリの種別
     */
    private int[] slotKind = new int[8];

    /**
     * スロット配置用: 各エントリの第1値
     */
    private int[] slotFirst = new int[8];

    /**
     * スロット配置用: 各エントリの第2値
     */
    private int[] slotSecond = new int[8];

    /**
     * スロット配置用: 各エントリの値ペア
     */
    private int[][] slotPositions = new int[8][2];

    /**
     * スロット配置用: 各エントリの追加情報
     */
    private int[] slotExtra = new int[8];

    /**
     * アイテム配置用: 登録済みアイテム数
     */
    private int itemCount = 0;

    /**
     * アイテム配置用: 各アイテムの種別
     */
    private int[] itemKind = new int[32];

    /**
     * アイテム配置用: 各アイテムのID
     */
    private int[] itemId = new int[32];

    /**
     * アイテム配置用: 各アイテムの値ペア
     */
    private int[][] itemPositions = new int[32][2];

    /**
     * アイテム配置用: 各アイテムの追加情報
     */
    private int[] itemExtra = new int[32];

    /**
     * アイテム配置用: 各アイテムのX位置
     */
    private int[] itemXs = new int[32];

    /**
     * アイテム配置用: 各アイテムのY位置
     */
    private int[] itemYs = new int[32];

    /**
     * アイテム配置用: フラグ
     */
    private int itemFlags = 0;

    /**
     * 表示テキスト数
     */
    private int textCount = 0;

    /**
     * 表示テキスト配列
     */
    private String[] texts = new String[32];

    /**
     * キャプション
     */
    private String caption;

    /**
     * 反転状態フラグ
     */
    private boolean flipped;

    /**
     * 保留エントリ数
     */
    private int pendingCount = 0;

    /**
     * 各保留エントリのスプライトID
     */
    private int[] pendingIds = new int[16];

    /**
     * 各保留エントリの値ペア
     */
    private int[][] pendingPositions = new int[16][2];

    /**
     * 各保留エントリの値
     */
    private int[] pendingValue = new int[16];

    /**
     * 各保留エントリのマーク状態
     */
    private boolean[] pendingMarked = new boolean[16];

    /**
     * 現在画面
     */
    private int screen;

    /**
     * ビットフラグ配列
     */
    private int[] bitFlags = new int[128];

    /**
     * セルフラグ配列
     */
    private int[] cellFlags = new int[512];

    /**
     * マーク識別子
     */
    private int mark;

    /**
     * キービットマップ (32要素 × 8ビット)
     */
    private int[] keyBits = new int[32];

    /**
     * ルールマップA
     */
    private int[] ruleA = new int[256];

    /**
     * ルールマップB
     */
    private int[] ruleB = new int[256];

    /**
     * カーソル
     */
    private int cursor;

    /**
     * スロット状態ペア [slot0, slot1]
     */
    private int[] slotPair = new int[2];

    /**
     * 記録エントリ数 (最大10件)
     */
    private int recordCount = 0;

    /**
     * 各記録の種別
     */
    private int[] recordKind = new int[10];

    /**
     * 各記録のID
     */
    private int[] recordId = new int[10];

    /**
     * 各記録の範囲値
     */
    private int[] recordRange = new int[10];

    /**
     * 各記録の値ペア
     */
    private int[][] recordPositions = new int[10][2];

    /**
     * 各記録のフラグ
     */
    private int[] recordFlag = new int[10];

    /**
     * 各記録の値 (-1=未設定)
     */
    private int[] recordValue = new int[10];

    /**
     * ランダム性有効フラグ
     */
    private boolean randomEnabled = true;

    /**
     * フレーム配列
     */
    public String[][] frames;

    /**
     * 保留ID
     */
    private int pendingId = 0;

    /**
     * 訪問済みフラグ配列
     */
    private int[] visited;

    /**
     * スイープカウンタ
     */
    private int sweep;

    /** ページリーダー */
    ResourceLoader pageReader;

    /** ファイル名リスト */
    public String[] fileNames;

    /**
     * Set game mode.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Get game mode.
     */
    public final int getMode() {
        return mode;
    }

    /**
     * Set timestamp.
     */
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get timestamp.
     */
    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Set status.
     */
    public final void setStatus(int s) {
        this.status = s;
    }

    /**
     * Check if active.
     */
    public final boolean isActive() {
        // Only a status of exactly 1 counts as active.
        return status == 1;
    }

    /**
     * Set game type.
     */
    public final void setKind(int g) {
        this.kind = g;
    }

    /**
     * Check game type.
     */
    public final boolean isKind(int g) {
        return kind == g;
    }

    /**
     * Set game level.
     */
    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * Get game level.
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Advance index by 1.
     */
    public final void advanceIndex() {
        index++;
    }

    /**
     * Compare index with method:
     * 0=equal, 1=less than, 2=greater than, 3=less/equal, 4=greater/equal.
     */
    public final boolean compareIndex(int value, int method) {
        // The method codes are exclusive. An unknown code returns false.
        boolean result = false;

        if (method == 0) {
            result = index == value;
        }

        if (method == 1) {
            result = index < value;
        }

        if (method == 2) {
            result = index > value;
        }

        if (method == 3) {
            result = index <= value;
        }

        if (method == 4) {
            result = index >= value;
        }

        return result;
    }

    /**
     * Get current index.
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Clear slot data.
     */
    public final void clearSlots() {
        for (int i = 0; i < 8; i++) {
            slotKind[i] = 0;
            slotFirst[i] = -1;
            slotSecond[i] = -1;
            slotPositions[i][0] = 0;
            slotPositions[i][1] = 0;
            slotExtra[i] = 0;
        }

        entryCount = 0;
    }

    /**
     * Get slot entry count.
     */
    public final int getEntryCount() {
        return entryCount;
    }

    /**
     * Get slot kind at index.
     */
    public final int getSlotKind(int index) {
        return slotKind[index];
    }

    /**
     * Get slot position at index.
     */
    public final int[] getSlotPosition(int index) {
        // This returns the stored pair itself, so writes by the caller change the slot.
        return slotPositions[index];
    }

    /**
     * Get slot first values array.
     */
    public final int[] getSlotFirsts() {
        // Only the first entryCount values are copied. With no entries the result has length 0.
        int[] result = new int[entryCount];
        System.arraycopy(slotFirst, 0, result, 0, result.length);

        return result;
    }

    /**
     * Get slot second values array.
     */
    public final int[] getSlotSeconds() {
        int[] result = new int[entryCount];
        System.arraycopy(slotSecond, 0, result, 0, result.length);

        return result;
    }

    /**
     * Get slot extra at index.
     */
    public final int getSlotExtra(int index) {
        return slotExtra[index];
    }

    /**
     * Add slot entry.
     */
    public final void addSlot(int kind, int first, int second, int x, int y, int extra) {
        // Once 8 entries exist, further calls are dropped with no signal.
        if (entryCount < 8) {
            slotKind[entryCount] = kind;
            slotFirst[entryCount] = first;
            slotSecond[entryCount] = second;
            slotPositions[entryCount][0] = x;
            slotPositions[entryCount][1] = y;
            slotExtra[entryCount] = extra;
            entryCount++;
        }
    }

    /**
     * Clear item data.
     */
    public final void clearItems() {
        for (int i = 0; i < 32; i++) {
            itemKind[i] = 0;
            itemId[i] = 0;
            itemPositions[i][0] = 0;
            itemPositions[i][1] = 0;
            itemExtra[i] = 0;
            itemXs[i] = -1;
            itemYs[i] = -1;
            itemFlags = 0;
        }

        itemCount = 0;
    }

    /**
     * Add item with flags.
     */
    public final void addItemWithFlags(int kind, int id, int cellX, int cellY, int x, int y, int extra, int eventState, int flags) {
        // The flags are stored even if the item list is already full and addItem drops the item.
        itemFlags = flags;
        addItem(kind, id, cellX, cellY, x, y, extra);
    }

    /**
     * Add item.
     */
    public final void addItem(int kind, int id, int cellX, int cellY, int x, int y, int extra) {
        // Items past 32 are dropped with no signal.
        if (itemCount < 32) {
            itemKind[itemCount] = kind;
            itemId[itemCount] = id;
            itemPositions[itemCount][0] = x;
            itemPositions[itemCount][1] = y;
            itemExtra[itemCount] = extra;
            itemXs[itemCount] = cellX;
            itemYs[itemCount] = cellY;
            itemCount++;
        }
    }

    /**
     * Get item flags.
     */
    public final int getItemFlags() {
        return itemFlags;
    }

    /**
     * Get item kind at index.
     */
    public final int getItemKind(int index) {
        return itemKind[index];
    }

    /**
     * Get item Id at index.
     */
    public final int getItemId(int index) {
        return itemId[index];
    }

    /**
     * Get item count.
     */
    public final int getItemCount() {
        return itemCount;
    }

    /**
     * Get item position at index.
     */
    public final int[] getItemPosition(int index) {
        int[][] results = new int[itemCount][2];
        for (int i = 0; i < itemCount; i++) {
            // A fresh copy of every item is built on each call, so writes to the result never
            // reach the buffer. index must be below itemCount.
            results[i][0] = itemPositions[i][0];
            results[i][1] = itemPositions[i][1];
        }

        return results[index];
    }

    /**
     * Get item extra at index.
     */
    public final int getItemExtra(int index) {
        return itemExtra[index];
    }

    /**
     * Get item xs array.
     */
    public final int[] getItemXs() {
        int[] result = new int[itemCount];
        System.arraycopy(itemXs, 0, result, 0, result.length);

        return result;
    }

    /**
     * Get item ys array.
     */
    public final int[] getItemYs() {
        int[] result = new int[itemCount];
        System.arraycopy(itemYs, 0, result, 0, result.length);

        return result;
    }

    /**
     * Get all item positions.
     */
    public final int[][] getItemPositions() {
        int[][] results = new int[itemCount][2];

        for (int i = 0; i < itemCount; i++) {
            for (int j = 0; j < 2; j++) {
                results[i][j] = itemPositions[i][j];
            }
        }

        return results;
    }

    /**
     * Add text.
     */
    public final int addText(String text) {
        // When full, 0 is returned and the text is dropped. Otherwise the new count is returned,
        // so the first text added returns 1.
        if (textCount >= 32) {
            return 0;
        }

        texts[textCount] = text;
        textCount++;

        return textCount;
    }

    /**
     * Clear all texts.
     */
    public final void clearTexts() {
        for (int i = 0; i < 32; i++) {
            // Cleared slots hold "" rather than null. Before the first clear, slots never added
            // return null.
            texts[i] = "";
        }

        textCount = 0;
    }

    /**
     * Get text at index.
     */
    public final String getText(int number) {
        return texts[number];
    }

    /**
     * Set caption.
     */
    public final void setCaption(String caption) {
        this.caption = caption;
        // A new caption always starts unflipped.
        flipped = false;
    }

    /**
     * Get caption string.
     */
    public final String getCaption() {
        return caption;
    }

    /**
     * Check if flipped.
     */
    public final boolean isFlipped() {
        return flipped;
    }

    /**
     * Toggle flipped state.
     */
    public final void toggleFlipped() {
        flipped = !flipped;
    }

    /**
     * Clear pending data.
     */
    public final void clearPending() {
        for (int i = 0; i < 16; i++) {
            pendingIds[i] = 0;
            pendingValue[i] = 0;
            pendingPositions[i][0] = 0;
            pendingPositions[i][1] = 0;
            pendingMarked[i] = false;
        }

        pendingCount = 0;
    }

    /**
     * Get pending count.
     */
    public final int getPendingCount() {
        return pendingCount;
    }

    /**
     * Get pending position at index.
     */
    public final int[] getPendingPosition(int index) {
        return pendingPositions[index];
    }

    /**
     * Add pending entry.
     */
    public final void addPending(int spriteId, int x, int y) {
        // Pending entries past 16 are dropped. Each new entry starts unmarked.
        if (pendingCount < 16) {
            pendingIds[pendingCount] = spriteId;
            pendingPositions[pendingCount][0] = x;
            pendingPositions[pendingCount][1] = y;
            pendingMarked[pendingCount] = false;
            pendingCount++;
        }
    }

    /**
     * Toggle marked state at index.
     */
    public final void toggleMark(int index) {
        // index is bounded only by the array size of 16, not by pendingCount.
        pendingMarked[index] = !pendingMarked[index];
    }

    /**
     * Check if index is marked.
     */
    public final boolean isMarked(int index) {
        return pendingMarked[index];
    }

    /**
     * Load pending sprites. Entries that fail to load stay null.
     */
    public final Node[] loadPages(ResourceLoader2 packOutput, String filename) {
        // The loader is created once and shared with loadItems. While it is held, the filename
        // argument is ignored. Call releaseLoader before loading from another file.
        if (pageReader == null) {
            pageReader = ResourceLoader.load(packOutput.getBytes(filename));
        }

        Node[] sprites = new Node[pendingCount];

        for (int i = 0; i < pendingCount; i++) {
            try {
                // If a sprite fails to load, its slot is left null and the rest still load.
                // Callers must check each element for null.
                sprites[i] = pageReader.getSprite(pendingIds[i]);
            } catch (Exception e) {
            }
        }

        return sprites;
    }

    /**
     * Release loader.
     */
    public final void releaseLoader() {
        if (pageReader != null) {
            // Releasing the loader means the next loadPages or loadItems reads its file again.
            pageReader.release();
            pageReader = null;
        }
    }

    /**
     * Set screen.
     */
    public final void setScreen(int screen) {
        this.screen = screen;
    }

    /**
     * Get screen.
     */
    public final int getScreen() {
        return screen;
    }

    /**
     * Check screen.
     */
    public final boolean isScreen(int screen) {
        return this.screen == screen;
    }

    /**
     * Set bit true.
     */
    public final void setBit(int index) {
        setBitValue(index, true);
    }

    /**
     * Set bit value.
     */
    public final void setBitValue(int index, boolean value) {
        // Flags are packed 8 per element, using only the low 8 bits of each int. For example,
        // index 13 is element 1, bit 5. The 128 elements give indices 0 to 1023.
        int bitIndex = index % 8;

        if (value) {
            bitFlags[index / 8] |= 0x01 << bitIndex;
        } else {
            bitFlags[index / 8] &= ~(0x01 << bitIndex);
        }
    }

    /**
     * Check bit.
     */
    public final boolean hasBit(int index) {
        // Shift binds tighter than &, so the mask is 1 << (index % 8), matching setBitValue.
        return (bitFlags[index / 8] & 0x01 << index % 8) != 0;
    }

    /**
     * Get bit flags.
     */
    public final int[] getBitFlags() {
        return bitFlags;
    }

    /**
     * Set mark identifier.
     */
    public final void setMark(int id) {
        mark = id;
    }

    /**
     * Get mark identifier.
     */
    public final int getMark() {
        return mark;
    }

    /**
     * OR cell flag with value.
     */
    public final void orCellFlag(int index, int value) {
        // The value is masked to 8 bits so each cell only ever gains bits 0 to 7. Bits can be set
        // here but never cleared; only resetState clears them.
        cellFlags[index] |= value & 0xFF;
    }

    /**
     * Test cell flag.
     */
    public final boolean hasCellFlag(int index, int mask) {
        return (cellFlags[index] & mask) != 0;
    }

    /**
     * Get cell flags.
     */
    public final int[] getCellFlags() {
        return cellFlags;
    }

    /**
     * Set cell flag 2 (event cleared).
     */
    public final void clearEvent(int id) {
        orCellFlag(id, 2);
    }

    /**
     * Test key bit.
     */
    public final boolean hasKeyBit(int index) {
        // Same packing as bitFlags, so the 32 elements cover indices 0 to 255.
        return (keyBits[index / 8] & 0x01 << index % 8) != 0;
    }

    /**
     * Set key bit.
     */
    public final void clearQuestion(int q) {
        keyBits[q / 8] |= 0x01 << q % 8;
    }

    /**
     * Get key bits.
     */
    public final int[] getKeyBits() {
        return keyBits;
    }

    /**
     * Set cursor.
     */
    public final void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /**
     * Get cursor.
     */
    public final int getCursor() {
        return cursor;
    }

    /**
     * OR ruleA at index.
     */
    public final void orRuleA(int index, int value) {
        // As with cell flags, only the low 8 bits are OR'd in, and resetState is the only place
        // they are cleared.
        ruleA[index] |= value & 0xFF;
    }

    /**
     * Get ruleA array.
     */
    public final int[] getRuleA() {
        return ruleA;
    }

    /**
     * Test ruleA at index.
     */
    public final boolean hasRuleA(int index, int mask) {
        return (ruleA[index] & mask) != 0;
    }

    /**
     * Test ruleA at cursor.
     */
    public final boolean hasRuleAtCursor(int mask) {
        return hasRuleA(cursor, mask);
    }

    /**
     * OR ruleB at index.
     */
    public final void orRuleB(int index, int value) {
        ruleB[index] |= value & 0xFF;
    }

    /**
     * Get ruleB array.
     */
    public final int[] getRuleB() {
        return ruleB;
    }

    /**
     * Set slot pair value.
     */
    public final void setSlotPair(int index, int value) {
        slotPair[index] = value;
    }

    /**
     * Get slot pair.
     */
    public final int[] getSlotPair() {
        return slotPair;
    }

    /**
     * Reset state.
     */
    public final void resetState() {
        // Only progress state is cleared here. Slot, item, text, pending and record lists, mode,
        // level and caption keep their contents.
        mark = 0;

        for (int i = 0; i < 256; i++) {
            ruleA[i] = 0;
            ruleB[i] = 0;
        }

        for (int i = 0; i < 512; i++) {
            cellFlags[i] = 0;
        }

        // After the wipe, cell 0 starts with bit 0x02 set.
        cellFlags[0] |= 2;
        index = 0;
        screen = 0;

        for (int i = 0; i < 128; i++) {
            bitFlags[i] = 0;
        }

        setSlotPair(0, 0);
        setSlotPair(1, 0);

        for (int i = 0; i < 32; i++) {
            keyBits[i] = 0;
        }
    }

    /**
     * Enable/disable random.
     */
    public final void setRandomEnabled(boolean value) {
        randomEnabled = value;
    }

    /**
     * Load sprites for records whose flag is 0.
     */
    public final Node[] loadItems(ResourceLoader2 packOutput, String filename, int kind) {
        // This uses the same shared loader as loadPages, so the filename only matters when no
        // loader is held yet.
        if (pageReader == null) {
            pageReader = ResourceLoader.load(packOutput.getBytes(filename));
        }

        // The result holds only records whose flag is 0. For example, 5 records with 2 flagged
        // give an array of 3.
        int resultSize = recordCount;

        for (int i = 0; i < recordCount; i++) {
            if (recordFlag[i] != 0) {
                resultSize--;
            }
        }

        Node[] sprites = new Node[resultSize];
        int index = 0;

        for (int i = 0; i < recordCount; i++) {
            // Kind 0 uses sprite 1 as a FrameAnimation with the record's value as its animation.
            // Any other kind uses sprite 0 with no animation set.
            if (kind == 0) {
                if (recordFlag[i] == 0) {
                    sprites[index] = pageReader.getSprite(1);

                    // Flagged records hold -1. An unflagged record can only hold -1 if the array
                    // slot had it from before, so it falls back to animation 0.
                    if (recordValue[i] == -1) {
                        recordValue[i] = 0;
                    }

                    ((FrameAnimation) sprites[index]).setAnimation(recordValue[i]);
                    index++;
                }
            } else if (recordFlag[i] == 0) {
                sprites[index] = pageReader.getSprite(0);
                index++;
            }
        }

        return sprites;
    }

    /**
     * Add record.
     */
    public final void addRecord(int kind, int cellX, int cellY, int x, int y, int flag) {
        // Records past 10 are dropped. recordCount is never lowered in this class.
        if (recordCount < 10) {
            recordKind[recordCount] = kind;
            recordId[recordCount] = cellX;
            recordRange[recordCount] = cellY;
            recordPositions[recordCount][0] = x;
            recordPositions[recordCount][1] = y;
            recordFlag[recordCount] = flag;

            // When randomness is off, an unflagged record keeps whatever value its slot already
            // held.
            if (recordFlag[recordCount] == 0) {
                if (randomEnabled) {
                    recordValue[recordCount] = StringUtil.nextInt(5);
                }
            } else {
                recordValue[recordCount] = -1;
            }

            recordCount++;
        }
    }

    /**
     * Get record count.
     */
    public final int getRecordCount() {
        return recordCount;
    }

    /**
     * Get record position at index.
     */
    public final int[] getRecordPosition(int index) {
        return recordPositions[index];
    }

    /**
     * Get record flag at index.
     */
    public final int getRecordFlag(int index) {
        return recordFlag[index];
    }

    /**
     * Get pending ID.
     */
    public final int getPendingId() {
        return pendingId;
    }

    /**
     * Query next frame index.
     */
    public final int nextFrame(int index) {
        // With no frames, the index is always 0. Otherwise it wraps, so with 3 frames index 2 goes
        // to 0.
        if (frames == null) {
            return 0;
        }

        index++;

        if (index >= frames.length) {
            index = 0;
        }

        return index;
    }

    /**
     * Allocate visited array.
     */
    public final void allocVisited(int size) {
        // Any previous visited array is replaced, and the sweep counter restarts at 0.
        sweep = 0;
        this.visited = new int[size];

        for (int i = 0; i < size; i++) {
            this.visited[i] = 0;
        }
    }

    /**
     * Set sweep.
     */
    public final void setSweep(int value) {
        sweep = value;
    }

    /**
     * Get sweep counter.
     */
    public final int getSweep() {
        return sweep;
    }

    /**
     * Mark index as visited.
     */
    public final void markVisited(int index) {
        // allocVisited must run first, and index must be below the allocated size.
        visited[index] = 1;
    }

    /**
     * Check visited.
     */
    public final int isVisited(int index) {
        return visited[index];
    }

    /**
     * Load settings from storage.
     */
    public static void loadSettings() {
        byte[] content;

        // Record 2 holds two bytes: byte 0 is the volume level and byte 1 is the blink setting. If
        // the read returns null, the application is terminated.
        if ((content = ScratchpadStorage.readRecord(2, new byte[2].length)) == null) {
            IApplication.getCurrentApp().terminate();
        }

        SoundManager.setVolumeLevel(content[0]);
        // A stored 0 means blinking is on. This is the reverse of the flag, and it must stay
        // matched with readSetting case 1.
        Blinker.enabled = content[1] == 0;
    }

    /**
     * Save all settings to storage.
     */
    public static void saveSettings() {
        byte[] content = new byte[2];

        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) readSetting(0 + i);
        }

        ScratchpadStorage.writeRecord(2, content);
    }

    /**
     * Save single setting byte to storage.
     */
    public static void saveSettingByte(int index) {
        // Setting i lives at storage offset 2 + i, inside the same two-byte record that
        // saveSettings writes at offset 2. Only that one byte is rewritten.
        ScratchpadStorage.writeByte(2 + index, (byte) readSetting(index));
    }

    /**
     * Get setting value by index.
     */
    private static int readSetting(int index) {
        int result = 0;

        // Unknown indices give 0.
        switch (index) {
        case 0:
            result = SoundManager.getVolumeLevel();
            break;
        case 1:
            result = Blinker.enabled ? 0 : 1;
            break;
        }

        return result;
    }

    /**
     * Save flag byte to storage.
     */
    public static void saveFlag(int num) {
        // Offset 4 follows the two setting bytes at offsets 2 and 3, so this byte does not overlap
        // them.
        ScratchpadStorage.writeByte(4, (byte) num);
    }

    /**
     * Load flag byte from storage.
     */
    public static byte loadFlag() {
        return ScratchpadStorage.readRecord(4, 1)[0];
    }

    /**
     * 保存済みの状態を復元する。
     *
     * @param game    ゲームキャンバス
     */
    public final void restoreFrom(GameContext game) {
        this.screen = game.saveData.getScreen();
        this.index = game.saveData.getIndex();
        // Each array field is replaced by the returned reference rather than filled element by
        // element.
        this.bitFlags = game.saveData.getFlags();
        this.slotPair = game.saveData.getSlotPair();
        this.cellFlags = game.saveData.getCellFlags();
        this.keyBits = game.saveData.getKeyBits();
        this.ruleA = game.saveData.getRuleA();
        this.ruleB = game.saveData.getRuleB();
    }
}
