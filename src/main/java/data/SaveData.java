/*
 * Holds one game's progress (name, play time, gold, level, scores, a 256-row item table, screen
 * flag arrays, map cells and three 20-entry slot lists) and packs it into a fixed byte layout
 * stored through ScratchpadStorage. save and load walk the same field order with a running offset
 * i, so any new field must be added to both at the same position. Multi-byte values are
 * little-endian and every other value takes one byte. Play time is measured between startTiming
 * and stopTiming, and stopTiming has to run before save for the latest time to be written. Scores
 * also have a separate 5-byte record handled by saveScores and loadScores.
 */
package data;

import com.nttdocomo.ui.IApplication;

import game.ScratchpadStorage;
import game.GameContext;

/**
 * セーブデータを持つオブジェクト。
 */
public final class SaveData {
    /**容量 5 */
    private int[] scores = new int[5];
    /**更新されたかどうか */
    private boolean updated = false;

    /*****ここから画面関連*****/
    private int screen;
    private int index;
    /**
     * flags through ruleB are replaced by importState and filled by load, which reads exactly 128,
     * 2, 512, 32, 256 and 256 entries, matching these initial lengths.
     */
    private int[] flags = new int[0x80];
    private int[] slotPair = new int[0x2];
    private int[] cellFlags = new int[0x200];
    private int[] keyBits = new int[0x20];
    private int[] ruleA = new int[0x100];
    private int[] ruleB = new int[0x100];
    /*****ここまで画面関連*****/

    private String name;
    private int gold;
    private int level;
    private int exp;
    private int bonus;
    private int stage;

    /** 全アイテムカウント情報 */
    private int[][] itemTable = new int[256][10];
    /** 
     * 展開フラグ。
     */
    private int progress;

    /**
     * ターン数。
     */
    private int turns;
    /**
     * 進行可能回数
     */
    private int power;
    /** 
     * マップ状態。
     */
    private int[][] mapCells = new int[9][11];

    /**
     * In activeSlots, defaultSlots and pending, 0 marks an empty entry; the add methods fill the
     * first zero entry, so an ID of 0 cannot be stored through them.
     */
    private int[] activeSlots = new int[20];
    /**
     * addActiveSlotで追加されたIDの控え。
     */
    private int[] defaultSlots = new int[20];
    /**
     * 進行待ちのID。
     */
    private int[] pending = new int[20];

    /**
     * A startTime of 0 means timing has not started, and stopTiming then leaves playTime
     * unchanged.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**ゲーム経過時間 */
    public long elapsedTime = 0;

    /**
     * Written as the final byte of the save layout, at offset 3687.
     */
    private int version;

    public SaveData() {
        startTime = 0;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getGold() {
        return gold;
    }

    public final void setGold(int gold) {
        this.gold = gold;
    }

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getExp() {
        return exp;
    }

    public final void setExp(int exp) {
        this.exp = exp;
    }

    public final void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public final int getStage() {
        return stage;
    }

    public final void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * 指定したメモのスコアを更新する。
     * @param m メモのインデックス [1～]
     * @param score スコア値
     */
    public final void updateScore(int m, int score, GameContext ctx) {
        // Cleared on every call, so isUpdated reports only whether the most recent call raised a
        // score.
        updated = false;
        // An index below 1 or above 5 is replaced by 1. Valid indexes are 1..5, mapping to
        // scores[0..4].
        if(m < 1 || scores.length < m) {
            new StringBuffer().append("メモの番号が不正です :").append(m).toString();
            m = 1;
        }
        // Only a higher score is kept: with scores[0] at 1, updateScore(1, 2, ctx) stores 2 and
        // sets updated, while updateScore(1, 1, ctx) changes nothing.
        if(scores[m-1] < score) {
            scores[m-1] = score;
            updated = true;
            // Bit 100 of the context's state buffer is set only when a score actually rises.
            ctx.stateBuffer.setBit(100);
        }
    }

    /**
     * 指定したインデックスのメモの内容を取得する。
     * @param m スコアを取得したいメモのインデックス [1～]
     * @return score メモに設定されている値
     */
    public final int getScore(int m) {
        if(m < 1 || scores.length < m) {
            new StringBuffer().append("メモ取得時の値が不正です :").append(m).toString();
            m = 1;
        }
        return scores[m - 1];
    }

    /**
     * スコアが0より大きいメモの数を取得する。
     */
    public final int getMemoCount() {
        int count = 0;
        for(int i = 0; i < scores.length; i++) {
            // Zero and negative scores are not counted.
            if(scores[i] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * スコアが更新されているかどうか。
     * @return true: 更新あり、false: 更新なし
     */
    public final boolean isUpdated() {
        return updated;
    }

    /**
     * スコアの更新状態を設定する。
     * @param updated true: 更新あり、false: 更新なし
     */
    public final void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Columns of an itemTable row: 0 ID, 1 count, 2 X, 3 Y, 4 state, 5 flag, 8 timer, 9 link. save
     * and load carry columns 0 to 8 as one byte each, so column 9 exists only in memory.
     */
    public final void setItemCount(int key, int value) {
        itemTable[key][1] = value;
    }

    public final void setItemId(int key, int value) {
        itemTable[key][0] = value;
    }

    public final void setItemX(int key, int value) {
        itemTable[key][2] = value;
    }

    public final void setItemY(int key, int value) {
        itemTable[key][3] = value;
    }

    public final void setItemState(int key, int value) {
        itemTable[key][4] = value;
    }

    /**
     * 指定したキャラの設定値の第6マスを変更する。
     * @param key キーのインデックス
     * @param value 設定値
     */
    public final void setItemFlag(int key, int value) {
        itemTable[key][5] = value;
    }

    public final int getItemFlag(int key) {
        return itemTable[key][5];
    }

    public final void setItemTimer(int key, int value) {
        itemTable[key][8] = value;
    }

    public final int getItemTimer(int key) {
        return itemTable[key][8];
    }

    public final void setItemLink(int key, int value) {
        itemTable[key][9] = value;
    }

    public final int getItemLink(int key) {
        return itemTable[key][9];
    }

    /**
     * ターン値をリセットする。
     */
    public final void resetTurns() {
        turns = 0;
    }

    public final int getTurns() {
        return turns;
    }

    public final void setPower(int power) {
        this.power = power;
    }

    public final int getPower() {
        return power;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final int getProgress() {
        return progress;
    }

    public final void setMapCell(int index, int m, int value) {
        mapCells[index][m] = value;
    }

    public final int getMapCell(int index, int m) {
        return mapCells[index][m];
    }

    /**
     * 指定したキャラのIDを、設定情報として有効化する。
     * @param id 有効化したい財宝のリストID
     */
    public final void addActiveSlot(int id) {
        // Fills the first empty entry and also records the ID in defaultSlots. If all 20 entries
        // are taken, nothing changes, including power.
        for(int i = 0; i < 20; i++) {
            if(activeSlots[i] == 0) {
                //進行可能回数を1にする
                setPower(1);
                //設定する
                activeSlots[i] = id;
                //固定に追加
                addDefaultSlot(id);
                return;
            }
        }
    }

    public final void setActiveSlot(int i, int slot) {
        activeSlots[i] = slot;
    }

    public final int getActiveSlot(int i) {
        return activeSlots[i];
    }

    /**
     * 元々の固定キャラを再設定する。
     */
    public final void restoreSlots() {
        // The fresh array already starts as zeros, and copying all 20 defaultSlots entries then
        // makes activeSlots an exact copy of the defaults.
        activeSlots = new int[20];
        for(int i = 0; i < 20; i++) {
            activeSlots[i] = 0;
        }
        System.arraycopy(defaultSlots, 0, activeSlots, 0, defaultSlots.length);
    }

    /**
     * 固定キャラを設定する。
     * @param id IDを設定
     */
    private void addDefaultSlot(int id) {
        for(int i = 0; i < 20; i++) {
            if(defaultSlots[i] == 0) {
                defaultSlots[i] = id;
                return;
            }
        }
    }

    /**
     * 通常進行を待機するキャラのIDを管理する。
     * @param index リスト番号
     */
    public final void addPending(int index) {
        for(int i = 0; i < 20; i++) {
            if(pending[i] == 0) {
                pending[i] = index;
                return;
            }
        }
    }

    /**
     * 通常進行を待機するキャラのIDを取得する。
     * @param i インデックス
     * @return 対応するリストインデックス
     */
    public final int getPending(int i) {
        return pending[i];
    }

    /**
     * 通常進行待ちリストを空にする。
     */
    public final void clearPending() {
        for(int i = 0; i < 20; i++) {
            pending[i] = 0;
        }
    }

    /**
     * プレイ時間の計測を開始する。
     */
    public final void startTiming() {
        // Backdating startTime by the stored playTime lets measurement resume: with playTime
        // 60000, a stopTiming call made 5000 ms later gives elapsedTime 65000.
        startTime = System.currentTimeMillis() - playTime;
    }

    /**
     * プレイ時間計測を終了する。load時は自動的に開始する。
     */
    public final void stopTiming() {
        if(startTime != 0){
            endTime = System.currentTimeMillis();
            elapsedTime = endTime - startTime;
            // 360,000,000 ms is 100 hours. Past that limit playTime keeps its last stored value,
            // while elapsedTime still holds the full figure.
            if(elapsedTime <= 360000000) {
                //4byte表現なので100時間プレイまで
                playTime = (int)elapsedTime;
            }
        }
    }

    private int playTime;

    /**
     * 指定した位置からセーブデータを読み込みリストアする。
     * 1レコードで読み認めるのは4096byteまで
     * @see ScratchpadStorage
     * @see SaveData#save(int)
     */
    public final void load(int index) {
        //読み込む
        byte[] data, blank = new byte[0x1000];
        // Save slot n starts at byte 10 + n * 4096, so slot 0 starts at 10 and slot 1 at 4106.
        // Bytes 5 to 9 hold the separate score record.
        if((data = ScratchpadStorage.readRecord(10 + index * 4096, blank.length)) == null) {
            IApplication.getCurrentApp().terminate();
        }

        //リトルエンディアン
        int i = 0;
        byte[] buf = new byte[16];
        System.arraycopy(data, i, buf, 0, buf.length);
        i = buf.length;
        name = new String(buf).trim();
        //時間を読み込む
        playTime = (data[i++] & 0xFF);
        // Each shifted byte is masked to drop the sign extension of Java's signed byte. For
        // example, byte 0x80 gives 0xFFFF8000 after the shift and 0x8000 after the mask. The top
        // byte needs no mask.
        playTime |= ((data[i++]  << 8) & 0xFFFF);
        playTime |= ((data[i++]  << 16) & 0xFFFFFF);
        playTime |= (data[i++]  << 24);
        //続けて数値
        gold = (data[i++] & 0xFF);
        gold |= ((data[i++]  << 8) & 0xFFFF);
        gold |= ((data[i++]  << 16) & 0xFFFFFF);
        gold |= (data[i++]  << 24);

        // Single-byte fields read back as 0 to 255, at offsets 24 to 27. Scores follow at offsets
        // 28 to 32.
        level = (data[i++] & 0xFF);
        exp = (data[i++] & 0xFF);
        bonus = (data[i++] & 0xFF);
        stage = (data[i++] & 0xFF);
        //スコア取得
        for(int k = 0; k < scores.length; k++) {
            scores[k] = (data[i++] & 0xFF);
        }
        //アイテム数
        for(int k = 0; k < itemTable.length; k++) {
            // Nine bytes per row across 256 rows take offsets 33 to 2336.
            itemTable[k][0] = (data[i++] & 0xFF);
            itemTable[k][1] = (data[i++] & 0xFF);
            itemTable[k][2] = (data[i++] & 0xFF);
            itemTable[k][3] = (data[i++] & 0xFF);
            itemTable[k][4] = (data[i++] & 0xFF);
            itemTable[k][5] = (data[i++] & 0xFF);
            itemTable[k][6] = (data[i++] & 0xFF);
            itemTable[k][7] = (data[i++] & 0xFF);
            itemTable[k][8] = (data[i++] & 0xFF);
        }
        //フラグ
        progress = (data[i++] & 0xFF);
        //画面情報
        screen = (data[i++] & 0xFF);
        this.index = (data[i++] & 0xFF);
        // After progress, screen and index at 2337 to 2339, the screen arrays occupy offsets 2340
        // to 3525. turns and power follow at 3526 and 3527, map cells run from 3528 to 3626, and
        // the three slot lists run from 3627 to 3686.
        for(int k = 0; k < 128; k++) {
            flags[k] = (data[i++] & 0xFF);
        }
        for(int k = 0; k < 2; k++) {
            slotPair[k] = (data[i++] & 0xFF);
        }
        for(int k = 0; k < 512; k++) {
            cellFlags[k] = (data[i++] & 0xFF);
        }
        for(int k = 0; k < 32; k++) {
            keyBits[k] = (data[i++] & 0xFF);
        }
        for(int k = 0; k < 256; k++) {
            ruleA[k] = (data[i++] & 0xFF);
        }
        for(int k = 0; k < 256; k++) {
            ruleB[k] = (data[i++] & 0xFF);
        }
        //ターン数
        turns = (data[i++] & 0xFF);
        //進行権
        power = (data[i++] & 0xFF);
        //マップ状態
        for(int k = 0; k < 9; k++) {
            // Row by row: all 11 cells of map row 0, then row 1, in the same order that save uses.
            for(int l = 0; l < 11; l++) {
                mapCells[k][l] = (data[i++] & 0xFF);
            }
        }
        //activeSlots
        for(int k = 0; k < 20; k++) {
            activeSlots[k] = (data[i++] & 0xFF);
        }
        //defaultSlots
        for(int k = 0; k < 20; k++) {
            defaultSlots[k] = (data[i++] & 0xFF);
        }
        //pending
        for(int k = 0; k < 20; k++) {
            pending[k] = (data[i++] & 0xFF);
        }
        //version
        version = (data[i] & 0xFF);

        // Loading restarts the clock from the stored playTime.
        startTiming();
    }

    /**
     * 指定した位置にセーブデータを書き込む。
     * 1レコードで保持できるのは4096byteまで
     * @see ScratchpadStorage
     * @see SaveData#load(int)
     */
    public final void save(int index) {
        //現状使用領域 0x1000
        final byte[] data = new byte[0x1000];
        int i = 0;
        // The 16-space array is the fixed name field. The name's bytes overwrite its start and the
        // remaining spaces are removed by trim in load.
        byte[] buf, blank = "                ".getBytes();
        //名前
        System.arraycopy(buf = name.getBytes(), 0, blank, 0, buf.length);
        // The destination offset is evaluated while i is still 0, and the length argument then
        // sets i to 16, so writing continues right after the name.
        System.arraycopy(blank, 0, data, i, i = blank.length);
        //プレイ時間
        data[i++] = (byte)(playTime       & 0xFF);
        // Shifting before masking keeps bits 8 to 15, then 16 to 23, and the unmasked top byte
        // keeps bits 24 to 31.
        data[i++] = (byte)(playTime >> 8  & 0xFF);
        data[i++] = (byte)(playTime >> 16 & 0xFF);
        data[i++] = (byte)(playTime >> 24);
        //数値
        data[i++] = (byte)(gold       & 0xFF);
        data[i++] = (byte)(gold >> 8  & 0xFF);
        data[i++] = (byte)(gold >> 16 & 0xFF);
        data[i++] = (byte)(gold >> 24);

        // The cast keeps only the low 8 bits, so a level of 300 is saved and reloaded as 44.
        data[i++] = (byte)level;
        data[i++] = (byte)exp;
        data[i++] = (byte)bonus;
        data[i++] = (byte)stage;
        //スコア情報
        for(int k = 0; k < scores.length; k++) {
            data[i++] = (byte)scores[k];
        }
        //アイテム
        for(int k = 0; k < itemTable.length; k++) {
            data[i++] = (byte)itemTable[k][0];
            data[i++] = (byte)itemTable[k][1];
            data[i++] = (byte)itemTable[k][2];
            data[i++] = (byte)itemTable[k][3];
            data[i++] = (byte)itemTable[k][4];
            data[i++] = (byte)itemTable[k][5];
            data[i++] = (byte)itemTable[k][6];
            data[i++] = (byte)itemTable[k][7];
            data[i++] = (byte)itemTable[k][8];
        }
        //フラグ
        data[i++] = (byte)progress;
        //画面情報
        data[i++] = (byte)screen;
        data[i++] = (byte)this.index;
        // The loops use each array's current length, while load reads fixed counts, so arrays
        // supplied through importState must keep the lengths 128, 2, 512, 32, 256 and 256 for the
        // offsets to line up.
        for(int k = 0; k < flags.length; k++) {
            data[i++] = (byte)flags[k];
        }
        for(int k = 0; k < slotPair.length; k++) {
            data[i++] = (byte)slotPair[k];
        }
        for(int k = 0; k < cellFlags.length; k++) {
            data[i++] = (byte)cellFlags[k];
        }
        for(int k = 0; k < keyBits.length; k++) {
            data[i++] = (byte)keyBits[k];
        }
        for(int k = 0; k < ruleA.length; k++) {
            data[i++] = (byte)ruleA[k];
        }
        for(int k = 0; k < ruleB.length; k++) {
            data[i++] = (byte)ruleB[k];
        }
        //ターン数
        data[i++] = (byte)turns;
        //進行権
        data[i++] = (byte)power;
        //マップ状態
        for(int k = 0; k < 9; k++) {
            for(int l = 0; l < 11; l++) {
                data[i++] = (byte)mapCells[k][l];
            }
        }
        //activeSlots
        for(int k = 0; k < 20; k++) {
            data[i++] = (byte)activeSlots[k];
        }
        //defaultSlots
        for(int k = 0; k < 20; k++) {
            data[i++] = (byte)defaultSlots[k];
        }
        //pending
        for(int k = 0; k < 20; k++) {
            data[i++] = (byte)pending[k];
        }
        //version
        data[i] = (byte)version;

        // Same offset formula as load, so save(n) and load(n) address the same slot. About 3688 of
        // the 4096 bytes are used.
        ScratchpadStorage.writeRecord(10 + index * 4096, data);
    }

    /**
     * ゲーム開始時に現状態を構成する
     */
    public final void reset() {
        // Starting values for a new game: a default name, level 10, stage 1 and turn 1.
        name = "\u304d\u307f";
        gold = 0;
        level = 10;
        exp = 0;
        bonus = 0;
        stage = 1;
        for(int k = 0; k < scores.length; k++) {
            scores[k] = 0;
        }
        turns = 1;
        power = 0;
        version = 0;

        for(int k = 0; k < mapCells.length; k++) {
            for(int l = 0; l < mapCells[k].length; l++) {
                mapCells[k][l] = 0;
            }
        }

        for(int k = 0; k < activeSlots.length; k++) {
            // All three slot lists are emptied together, so restoreSlots afterwards yields an
            // empty activeSlots.
            activeSlots[k] = defaultSlots[k] = pending[k] = 0;
        }
        for(int k = 0; k < itemTable.length; k++) {
            itemTable[k][0] = itemTable[k][1] = itemTable[k][2] = itemTable[k][3] = itemTable[k][4]
            = itemTable[k][5] = itemTable[k][6] = itemTable[k][7] = itemTable[k][8] = 0;
        }

        progress = 0;
        // Zeroing the timing fields and playTime before startTiming makes the new game's clock
        // start at the current time.
        startTime = endTime = elapsedTime = 0;
        playTime = 0;
        startTiming();
    }

    /**
     * 現在の状態を読み込む。
     */
    public final void importState(GameContext ctx) {
        // Copies the current screen state from the context's state buffer so that the next save
        // writes it.
        screen = ctx.stateBuffer.getScreen();
        index = ctx.stateBuffer.getIndex();
        //画面全情報を取得
        flags   = ctx.stateBuffer.getBitFlags();
        slotPair = ctx.stateBuffer.getSlotPair();
        cellFlags = ctx.stateBuffer.getCellFlags();
        keyBits = ctx.stateBuffer.getKeyBits();
        ruleA = ctx.stateBuffer.getRuleA();
        ruleB = ctx.stateBuffer.getRuleB();
    }

    public final int getScreen() {
        return screen;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * The field array itself is returned, so a caller's changes to it alter what save writes.
     */
    public final int[] getFlags() {
        return flags;
    }

    public final int[] getSlotPair() {
        return slotPair;
    }

    public final int[] getCellFlags() {
        return cellFlags;
    }

    public final int[] getKeyBits() {
        return keyBits;
    }

    public final int[] getRuleA() {
        return ruleA;
    }

    public final int[] getRuleB() {
        return ruleB;
    }

    /**
     * 保存済みのスコアと現在のスコアのうち高い方を保存する。
     */
    public final void saveScores() {
        byte[] data, best, buf = new byte[5];

        best = new byte[5];
        // Reads the 5-byte score record at offset 5, just before save slot 0 at offset 10.
        data = ScratchpadStorage.readRecord(5, buf.length);
        for(int i = 0; i < 5; i++) {
            // The result keeps, slot by slot, the higher of the stored score and the current
            // score, and replaces the whole record.
            if(data[i] < scores[i]) {
                best[i] = (byte)scores[i];
            }
            else {
                //保存済みの記録の方が高いのでそれが残る
                best[i] = data[i];
            }
        }
        ScratchpadStorage.writeRecord(5, best);
    }

    public final void loadScores() {
        byte[] blank = new byte[5];
        byte[] data = ScratchpadStorage.readRecord(5, blank.length);
        for(int i = 0; i < scores.length; i++) {
            // Masking turns each stored byte into a score from 0 to 255.
            scores[i] = (data[i] & 0xFF);
        }
    }

    /**
     * スコアを元に最終クリアかどうか判定する。
     */
    public final boolean isCleared() {
        boolean isPerfect = true;
        for(int i = 0; i < scores.length; i++) {
            // The game counts as cleared only if every one of the five scores equals 2, and the
            // loop stops at the first score that does not.
            if(scores[i] != 2) {
                isPerfect = false;
                break;
            }
        }
        return isPerfect;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final int getVersion() {
        return version;
    }
}
