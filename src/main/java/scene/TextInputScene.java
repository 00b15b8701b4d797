/*
 * Asks the player for a word and checks it against a keyword list. deserialize reads the image,
 * keywords and maximum length into a template instance. dispatch copies these into this scene and
 * builds the background and a NameEntryScene input whose mode follows the first keyword.
 * setupScene places both on the stage. onFrame forwards keys to the input, compares a confirmed
 * entry with every keyword and reports the result through showResult; runTransition's "pre_return"
 * and "return" results move the scene to phase 2 and back to 0.
 */
package scene;

import com.nttdocomo.ui.Image;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.NameEntryScene;
import game.Node;
import nazo.ScriptLoader;

import java.io.DataInputStream;

public final class TextInputScene extends BaseScene
{
  /**
   * Disposed in releaseResources.
   */
  private Image bgImage;
  private TextInputScene() { }

  public final void updateScene(){
  }



  public static TextInputScene create()//新規インスタンス生成
  {
	  return new TextInputScene();
  }

  /**
   * args[0] must be a TextInputScene holding the settings. The background sprite is built only on
   * the first call, so later calls keep that first sprite. Always returns 1.
   */
  public final int dispatch(GameContext canvas, Object[] args){
	  TextInputScene data = (TextInputScene)args[0];
	  this.bgImage = data.bgImage;
	  this.keywords = data.keywords;
	  this.maxLength = data.maxLength;
	  this.elapsedTime = 0;
	  if(this.background == null){//一回のみ
		  this.background = FrameSprite.createFromImage(this.bgImage);
	  }
	  int code = 0;
	  byte[] sjis = null;
	  try {
		  sjis = this.keywords[0].getBytes("sjis");
		  }
	  catch (Exception e){}
	  // If there are no keywords, no input field is created here.
	  if(sjis != null)
	  {
		  // Joins the first two Shift_JIS bytes of the first keyword into one code; bytes 0x82 and
		  // 0xA0 give 0x82A0, which picks mode 3. A one-byte keyword counts 0 as its second byte.
		  code = ((sjis[0] << 8) & 0xff00) | ((sjis.length > 1 ? sjis[1] : 0) & 0xff);//2バイト分まとめる
		  //先頭文字の文字コードで入力欄の種類を選ぶ
		  if (code <= 0x8258)
			{
			  textField = NameEntryScene.newNameEntryScene(canvas, 6, false, maxLength, false, null);//全角数字まで
			}
			else if (code <= 0x829a)
			{
			  textField = NameEntryScene.newNameEntryScene(canvas, 5, false, maxLength, false, null);//全角英字まで
			}
			else if (code <= 0x82f1)
			{
			  textField = NameEntryScene.newNameEntryScene(canvas, 3, false, maxLength, false, null);//ひらがなまで
			}
			else
			{
			  // Codes above katakana (kanji, half-width kana) have no pad of their own and take it.
			  textField = NameEntryScene.newNameEntryScene(canvas, 4, false, maxLength, false, null);//カタカナまで
			}
	  }
  return 1;
  }


  private Node textField;
  private FadeLayer stage;
  private FrameSprite background = null;
  private int phase = 0;
  private int elapsedTime;
  private String[] keywords;
  private int maxLength;
  /**
   * Phase 0 only falls through into phase 1. Keys reach the input only while elapsedTime is 0;
   * once a name is confirmed, the delay counts up and key forwarding pauses until the check.
   */
  public final void onFrame(GameContext canvas)
  {
	  switch (phase)
	  {
	  	case 0:
	  	{
	  		phase = 1;
	  	}
		case 1:
		{
				this.textField.setVisible(true);
	  		if(this.elapsedTime == 0){
					if (canvas.isPressed(131072)){
						((NameEntryScene)this.textField).onKey(0);
					}
					if (canvas.isPressed(524288)){
						((NameEntryScene)this.textField).onKey(1);
					}
					if (canvas.isPressed(65536)){
						((NameEntryScene)this.textField).onKey(2);
					}
					if (canvas.isPressed(262144)){
						((NameEntryScene)this.textField).onKey(3);
					}
					// Each of the first four keys is forwarded on its own, but only one of these
					// last three is forwarded per call.
					if(canvas.isPressed(1048576)){
						((NameEntryScene)this.textField).onKey(4);
					}
					else if(canvas.isPressed(32)){
						((NameEntryScene)this.textField).onKey(5);
					}
					else if(canvas.isPressed(4)){
						((NameEntryScene)this.textField).onKey(6);
					}
	  		}
					// runTransition is consulted only while no name is confirmed.
					if(!((NameEntryScene)this.textField).getConfirmedName().equals("")){//入力確定済み
						this.elapsedTime += canvas.getFrameTime();
						// After more than 300 of summed frame time, the entry is checked with an
						// exact, case-sensitive match against every keyword.
						if(elapsedTime > 300){//消す準備
							this.textField.setVisible(false);
							String evaluated = ((NameEntryScene)this.textField).getConfirmedName();
							boolean match = false;
			        for(int i = 0; i < this.keywords.length; i++){
			        	if(evaluated.equals(this.keywords[i])){
			        		match = true;//キーワードマッチ
			        		break;
			        	}
			        }
			        showResult(canvas, match);//一致結果を通知
			        // On a match the input is only reset, not reactivated.
			        if(match){
			        	((NameEntryScene)this.textField).reset();
			        	return;
			        }
			        ((NameEntryScene)this.textField).activate(true);
					  ((NameEntryScene)this.textField).reset();//選択肢自体の初期化もする
					  // Back to 0, so key forwarding resumes for the next attempt.
					  this.elapsedTime = 0;
						return;
							}
						}
	  		else if(this.runTransition(canvas).equals("pre_return"))
	  			{this.phase = 2; return;}
	  		break;
		}
	  	case 2:
	  	{
	  		if(this.runTransition(canvas).equals("return"))
	  			{this.resetState();}
	  		break;
	  	}
	  	default:
	  		break;
  	}
  }

  /**
   * Must follow dispatch, which creates background and textField; the input stays hidden until
   * phase 1 of onFrame shows it.
   */
  public final void setupScene(FadeLayer stage){
  	this.stage = stage;
  	stage.addChildAt(this.background, originX, originY);
  	stage.addChildAt(textField, originX, originY);
  	textField.setVisible(false);
  }

  public final void hidePanels(){
  	this.background.setVisible(false);
  }

  public final void resetState(){
  	if(textField != null){
  		this.textField.setVisible(false);}
    this.phase = 0;
  }

  public final void showPanels(){
  	this.background.setVisible(true);
  }

  /**
   * Needs setupScene and dispatch to have run first, since stage, background, bgImage and
   * textField are used without null checks.
   */
  public final void releaseResources(){
  	this.stage.removeChild(this.background);
  	this.background.release();
  	this.background = null;
  	bgImage.dispose();
  	bgImage = null;
  	this.keywords = null;
  	textField.detach();
  	this.textField = null;
  	this.stage = null;
  	return;
	}


  /**
   * Reads, in order, an int that is skipped, the image index, the keyword count and that many
   * strings, then the maximum length. Any exception returns null rather than a partial scene.
   */
  public static Object deserialize(ScriptLoader loader, DataInputStream in){
  	int i;
  	TextInputScene res = TextInputScene.create();
	  try{
		  loader.readInt(in);
		  res.bgImage = loader.getImage(loader.readInt(in));
		  res.keywords = new String[loader.readInt(in)];
		  for(i = 0; i < res.keywords.length; i++){
			  res.keywords[i] = loader.readString(in); }
		  res.maxLength = loader.readInt(in);
	  }
	  catch(Exception E)
	  {
	    res = null;
	  }
	  return res;
  }

}
