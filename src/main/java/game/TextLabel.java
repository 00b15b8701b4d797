package game;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

/**
 * テキストラベルのノードクラス.
 * Nodeクラスを継承しています.
 */
public final class TextLabel extends Node {	
	private String text;	//文字列
	private int textWidth;	//文字列の幅
	private int textColor;	//文字の色
	private int shadowColor;	//影文字の色
	private int clipX;	//クリップ領域X
	private int clipY;	//クリップ領域Y
	private int clipWidth;	//クリップ領域幅
	private int clipHeight;	//クリップ領域高さ
	private int align;		//表示位置設定
	private int alignOffset;//表示位置補正値
	private int effect;		//エフェクト

	private int fontType;	//フォントの種類
	
	//プライベートコンストラクタ
	private TextLabel() {
		/*テキストラベルを生成します.*/
		//ノード座標の初期化
		positionX = 0;
		positionY = 0;
		
		textWidth = 0;
		align = 0;	//表示位置の初期値設定
		effect = 0;

		shadowColor = Graphics.getColorOfName(0);	//影文字の初期色は黒色
		text = "";	//文字列の初期値
		clipX = 0;
		clipY = 0;
		// The default clip covers a 240x240 area from the origin. createWithFont keeps these
		// values because it never calls setClip.
		clipWidth = 240;
		clipHeight = 240;

		fontType = 0;
	}
	
	/**
	 * テキストラベルを生成します.
	 * 
	 * @param text			標示テキスト
	 * @return				生成されたテキストラベル
	 */
	public static TextLabel create(String text) {
		/*テキストラベルを生成します.*/
		TextLabel textlabel = new TextLabel();

		textlabel.setText(text);
		//文字列の初期色は黒色
		textlabel.setTextColor(0, 0, 0);
		//フォントの種類
		textlabel.fontType = 0;
		//文字列クリップ設定
		textlabel.setClip(0, 0, 240, 240);

		return textlabel;
	}

	/**
	 * テキストラベルを色付きで生成します.
	 * 
	 * @param text			標示テキスト
	 * @param red			テキストのRED値
	 * @param green			テキストのGREEN値
	 * @param blue			テキストのBLUE値
	 * @return				生成されたテキストラベル
	 */
	public static TextLabel createColored(String text, int red, int green, int blue) {
		/*テキストラベルを色付きで生成します.*/
		TextLabel textlabel = new TextLabel();

		textlabel.setText(text);
		//文字列の色
		textlabel.setTextColor(red, green, blue);
		//フォントの種類
		textlabel.fontType = 0;
		//文字列クリップ設定
		textlabel.setClip(0, 0, 240, 240);
		
		return textlabel;
	}

	/**
	 * テキストラベルを指定のフォントタイプで生成します.
	 * 
	 * @param text			標示テキスト
	 * @param fontType		フォントタイプ インデックス
	 * @return				生成されたテキストラベル
	 */
	public static TextLabel createWithFont(String text, int fontType) {
		/*テキストラベルを指定のフォントタイプで生成します.*/
		TextLabel textlabel = new TextLabel();
		
		textlabel.setText(text);
		//文字列の初期色は黒色
		textlabel.setTextColor(0, 0, 0);
		//フォントの種類
		textlabel.fontType = fontType;
		
		return textlabel;
	}
	
	/**
	 * 描画処理を行います.
	 * 
	 * @param graphics		Graphicsクラス
	 * @param x				x座標
	 * @param y				y座標
	 */
	protected final void drawSelf(Graphics graphics, int x, int y){	
		/*描画処理を行います.*/
		//フォントの種類に応じたフォントを設定します
		switch(fontType) {
		case 0:
			// A fontType outside 0 to 3 selects no font, so the text is drawn in whatever font the
			// Graphics already holds.
			graphics.setFont(Font.getFont(1879049216));
			break;
		case 1:
			graphics.setFont(Font.getFont(1879048448));
			break;
		case 2:
			graphics.setFont(Font.getFont(1879048704));
			break;
		case 3:
			graphics.setFont(Font.getFont(1879048960));
			break;
		}

		int px = x + positionX + alignOffset;
		// The vertical offset uses the shared GameContext font's ascent, even when this label uses
		// a different fontType.
		int py = y + positionY + GameContext.fontAscent;

		// Shadows are drawn before clipRect, so only the main text is limited to the clip area.
		// Effect 1 draws one shadow offset down-right; effect 2 draws four shadows, one pixel away
		// on each side.
		if (effect == 1) {
			graphics.setColor(shadowColor);
			graphics.drawString(text, px + 1, py + 1);
		} else if (effect == 2) {
			graphics.setColor(shadowColor);

			graphics.drawString(text, px + 1, py);
			graphics.drawString(text, px - 1, py);
			graphics.drawString(text, px, py + 1);
			graphics.drawString(text, px, py - 1);
		}

		graphics.clipRect(clipX, clipY, clipWidth, clipHeight);

		graphics.setColor(textColor);
		graphics.drawString(text, px, py);

		// clearClip removes all clipping, including any clip the caller set before drawing this
		// label.
		graphics.clearClip();

		//元のフォントに戻します
		graphics.setFont(GameContext.font);
	}
	
	/**
	 * 描画領域を設定します.
	 * 
	 * @param x				X
	 * @param y				Y
	 * @param width			幅
	 * @param height		高さ
	 */
	private void setClip(int x, int y, int width, int height) {
		/*描画領域を設定します.*/
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;		
	}
	
	/**
	 * 表示メッセージを設定します.
	 * 
	 * @param text			表示するメッセージ
	 */
	public final void setText(String text) {
		/*表示メッセージを設定します.*/
		this.text = text;
		// The width is always measured with GameContext.font, not the font chosen by fontType, so
		// alignment follows the shared font's metrics.
		textWidth = GameContext.font.getBBoxWidth(text);
		
		// Alignment is reapplied so the offset follows the new width. With align 0, alignOffset is
		// left as it was.
		if (align != 0)
			setAlign(align);
	}
	
	/**
	 * テキストラベルのRGB値を設定します.
	 * 
	 * @param red			RED値
	 * @param green			GREEN値
	 * @param blue			BLUE値
	 */
	public final void setTextColor(int red, int green, int blue) {
		/*テキストラベルのRGB値を設定します.*/
		textColor = Graphics.getColorOfRGB(red, green, blue);
	}
	
	/**
	 * 表示メッセージを取得します.
	 * 
	 * @return				表示メッセージ
	 */
	public final String getText() {
		/*表示メッセージを取得します.*/
		return text;
	}
	
	/**
	 * 文字列の幅を取得します.
	 * 
	 * @return				文字列の幅
	 */
	public final int getWidth() {
		/*文字列の幅を取得します.*/
		return textWidth;
	}	
	
	/**
	 * 文字列の高さを取得します.
	 * 
	 * @return				文字列の高さ
	 */
	public final int getHeight() {
		return GameContext.font.getHeight();
	}
	
	/**
	 * 表示位置を指定します.
	 * 
	 * @param align			表示位置(1:中央、2:右)
	 */
	public final void setAlign(int align) {
		this.align = align;
		
		alignOffset = 0;
		
		// With a width of 80, centre alignment gives an offset of -40 and right alignment gives
		// -80, so positionX marks the centre or right edge of the text.
		if (this.align == 1)
			alignOffset-=getWidth()/2;
		else if (this.align == 2)
			alignOffset-=getWidth();
	}	
	
	/**
	 * エフェクトを指定します.
	 * 
	 * @param effect		エフェクトの種類
	 */
	public final void setEffect(int effect) {		
		this.effect = effect;
	}	
	

	/**
	 * 更新処理を行います.
	 * 
	 * @param graphics		Graphicsクラス
	 */
	protected final void updateSelf(Graphics graphics) {
		/*更新処理を行います.*/
		if (fadeState == 0) {
			return;
		}
		
		// State 1 hides the label for one frame and then returns to state 0, but the label stays
		// invisible until something sets visible again.
		if (fadeState == 1) {//非表示にする
			visible = false;
			fadeState = 2;
			return;
		} else if (fadeState == 2) {//状態を戻す
			fadeState = 0;
			return;
		} else if (fadeState == 3) {//指定フレーム数待機
			// The wait ends only when fadeElapsed equals fadeDuration exactly, so it must be below
			// fadeDuration when state 3 begins.
			fadeElapsed ++;
			if (fadeElapsed == fadeDuration)
				fadeState = 4;
		} else if (fadeState == 4) {//表示に戻す
			visible = true;
			fadeState = 0;
		}
	}
}
