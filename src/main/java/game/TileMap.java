package game;

/** タイルマップ。 */
public final class TileMap
{
    /** 画像のスプライトシート。 */
    private SpriteSheet images;

    /** マップレイヤの数。 */
    private int layerCount;

    /** タイルマップ。 */
    private int[][][] layers;

    /** 各レイヤの各行の終端数値。 */
    private int[][] lastValues;

    /** タイルマップのタイル個数を数える配列。 */
    private int[][] tileCounts;

    /** コンストラクタ。 */
    private TileMap() {
    }

    /**
     * タイルマップを作る。
     *
     * @param tiles タイルマップの配列。
     * @param imageSheet タイルマップで使用されている画像。
     * @return タイルマップ。
     */
    public static TileMap create(int[][][] tiles, SpriteSheet imageSheet) {
        TileMap tilemap = new TileMap();
        tilemap.layers = tiles;
        tilemap.layerCount = tiles.length;
        tilemap.images = imageSheet;
        tilemap.computeCounts();
        return tilemap;
    }

    /** タイルマップの各レイヤーのタイル数を保持しておく。 */
    private void computeCounts() {
        // Counts are computed once at create. Later edits to the shared tiles array are not
        // reflected in them.
        tileCounts = new int[layers.length][];
        lastValues = new int[layers.length][];
        for (int i = 0; i < layers.length; ++i) {

            tileCounts[i] = new int[layers[i].length];
            lastValues[i] = new int[layers[i].length];
            for (int j = 0; j < layers[i].length; ++j) {
                // Each row holds one terminal value after groups of three values. For example, a
                // row of length 7 gives (7-1)/3 = 2 tiles and last value row[6]. An empty row
                // throws here.
                tileCounts[i][j] = (layers[i][j].length - 1)/3;
                lastValues[i][j] = layers[i][j][layers[i][j].length-1];
            }
        }
    }

    /**
     * 画像のスプライトシートを得る。
     * @return 画像のスプライトシート。
     */
    public final SpriteSheet getImages() {
        return images;
    }

    /**
     * マップレイヤの数を得る。
     * @return レイヤの数。
     */
    public final int getLayerCount() {
        return layerCount;
    }

    /**
     * タイルの相対データ値を得る。
     * @param layer レイヤー。
     * @param tileRow 行。
     * @param tileColumn 列。
     * @return データ値。
     */
    public final int getValue(int layer, int tileRow, int tileColumn) {
        return layers[layer][tileRow][tileColumn];
    }

    /**
     * タイルの個数を得る。
     * @param layer レイヤー。
     * @param tileRow 行。
     * @return タイルの個数。
     */
    public final int getCount(int layer, int tileRow) {
        return tileCounts[layer][tileRow];
    }

    /**
     * 各レイヤーの各行の終端値を得る。
     * @param layer レイヤー。
     * @param tileRow 行。
     */
    public final int getLastValue(int layer, int tileRow) {
        return lastValues[layer][tileRow];
    }

    /**
     * 各レイヤーの行数を得る。
     * @param layer レイヤーのインデックス。
     * @return 行数。
     */
    public final int getRowCount(int layer) {
        // This equals layers[layer].length, since one entry is stored per row.
        return lastValues[layer].length;
    }

    /** マップを破棄する。 */
    public final void clear() {
        images = null;
        layers = null;
        lastValues = null;
        tileCounts = null;
    }
}
