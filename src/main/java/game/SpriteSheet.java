package game;

import com.nttdocomo.ui.Image;

/**
 * 画像オブジェクト群で構成される、ゲーム用スプライトをまとめて管理するクラス。
 */
public final class SpriteSheet
{
    /** スプライトの画像オブジェクト。 */
    private Image[] images;

    /** スプライトを切り取る配列。 */
    private int[][] frames;
    
    /** コンストラクタ。 */
    private SpriteSheet() {
    }

    /**
     * スプライトシートを作る。
     *
     * @param sheetImage スプライトを含む画像オブジェクト。
     * @param data スプライトのデータ配列。
     * @return 作ったスプライトシート。
     */
    public static SpriteSheet create(Image[] sheetImage, int[][] data) {
        SpriteSheet s = new SpriteSheet();
        // The arrays are kept as given, not copied. release disposes the caller's images.
        s.images = sheetImage;
        s.frames = data;
        return s;
    }

    /**
     * イメージ資源を開放する。
     */
    public final void release() {
        if (images != null) {
            for (int i = 0; i < images.length; ++i) {
                if (images[i] != null) {
                    // Null slots are skipped. A second call does nothing because images is then
                    // null.
                    images[i].dispose();
                    images[i] = null;
                }
            }
        }
        images = null;
        frames = null;
    }

    /**
     * スプライトのイメージを得る。
     * @param index インデックス。
     * @return イメージ。
     */
    public final Image getImage(int index) {
        // Attribute 0 of a frame is an index into images.
        return images[frames[index][0]];
    }

    /**
     * スプライトのデータ値を取得する。
     * @param index インデックス。
     * @param attr 属性のインデックス。
     * @return 指定したインデックスのデータ値。
     */
    public final int getFrameValue(int index, int attr) {
        return frames[index][attr];
    }
}
