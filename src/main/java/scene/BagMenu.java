/*
 * Runs the bag screen as one shared listener. onShow loads the bag images and builds a single
 * sprite tree under sprites[0]: four item slots with normal, flashing and pressed icons, item and
 * close cursors, a return button and a hidden confirmation dialog. onHide saves the cursor and
 * tears that tree down. onConfirm is called repeatedly and steps a state machine: 0 waits for the
 * fade-in, 2 reads keys, 4 runs the dialog, 1 pauses before the fade-out, and 99 waits for the
 * fade to end and switches scene by nextAction. Pressed looks shift sprites by 2 pixels, and those
 * shifted positions double as the flags that time each press.
 */
package scene;

import com.nttdocomo.ui.Graphics;

import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.Node;
import game.RectShape;
import game.ResourceLoader2;
import game.SoundManager;
import game.TextLabel;

public final class BagMenu implements Listener
{
	/**
	 * Phase of onConfirm: 0 fade-in, 1 short pause before fade-out, 2 normal input, 4 confirmation
	 * dialog, 99 waiting for the fade-out to finish.
	 */
	private int state;
	/**
	 * 1 while the return button has focus; item movement keys are then ignored and the item cursor
	 * and flash icons are hidden.
	 */
	private int returnSelected = 0;//戻るボタン選択中
	private ResourceLoader2 bagData;
	/**
	 * Index 0 is the bag window and parent of every other node; 1-16 come from the files of the
	 * same index; item slot j uses 2+3j (normal), 3+3j (flash) and 4+3j (pressed); 14-16 are
	 * option icons over slot 1; 17/18 are the item and close cursors; 19/20 are the close button
	 * and its alternate look.
	 */
	private Node[] sprites = new Node[21];//バッグ
  /**
   * 0/1 return button normal and pressed, 2 dialog window, 3/4 OK normal and focused, 5/6 cancel
   * normal and focused, 7 dialog cursor, 8 return-button cursor, 9/10 dialog text.
   */
  private Node[] buttons = new Node[11];//ボタン類
  private Node[] dialogs = new Node[1];//確認ダイアログ
  private Node[] newIcons = new Node[2];//新着アイコン
  /**
   * Set when leaving for scenes 0-3 so the next onShow restores savedCursor; cleared on close or
   * confirm, so the cursor restarts at minCursor.
   */
  private boolean keepPosition = false;
  private int minCursor;//カーソルの最小可動域
  private int savedCursor;//現在のカーソル位置退避領域
  /**
   * 0-3 select an item slot, 4 selects the close button.
   */
  private int cursor;//現在のカーソル位置
  private int previousCursor;//終了へ切り替える前のカーソル位置
  /**
   * Progress value read in onShow; only the value 3 enables the option icons over slot 1.
   */
  private int kind;//どこから見たか
  /**
   * Scene chosen in state 99: 0-3 the selected item's scene, 4 the room map, 5 the title after
   * confirming in the dialog.
   */
  private int nextAction;
  /**
   * Counts calls spent in state 1.
   */
  private int waitTimer;
  /**
   * 0 is OK, 1 is cancel; onShow sets 1 so the dialog opens on cancel.
   */
  private int menuIndex;//メニューのカーソル位置
  /**
   * Sum of getFrameTime values since a button press; a press takes effect once it passes 300.
   * While non-zero, the dialog ignores keys.
   */
  private int holdTimer;//押下演出タイマー
  /**
   * Positions of the four item slots inside the bag window, indexed by cursor 0-3; the item cursor
   * is placed relative to these.
   */
  private final int[][] itemPositions = {//所持品描画座標
 		{ 11,40},
 		{ 70,82},
 		{125,40},
 		{175,75},
 	};
  /**
   * Rest positions of the dialog's OK and cancel images; the pressed look adds 2 to both
   * coordinates.
   */
  private static final int[][] buttonPositions = {
 		{ 41,97},//OK
 		{131,97},//キャンセル
 	};

  private static final BagMenu instance = new BagMenu();

  //シングルトンなのでコンストラクタはプライベート
  private BagMenu(){}

  public static BagMenu getInstance() {
    return instance;
  }

  public final void onShow(GameContext canvas)
  {
  	kind = canvas.saveData.getProgress(); //見た位置をチェック
  	FadeLayer layer = canvas.layer;
  	// A fresh loader on each show; onHide releases it and sets it to null.
  	bagData = new ResourceLoader2();
  	minCursor = 0;
  	// Without keepPosition the saved cursor restarts at slot 0.
  	if(!keepPosition){
	    savedCursor = minCursor;
  	}
    returnSelected = 0;
    cursor = savedCursor;
    waitTimer = 0;
    this.menuIndex = 1;
    holdTimer = 0;
    canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
    //素材データ読み込み
    String[] resFileNames = new String[]{
    		"bag.gif",//00:ウィンドウ本体
    		"i_bag_mono3.gif",//01:
    		"i_bag_suiri0.gif",//02:
    		"i_bag_suiri1.gif",//03:
    		"i_bag_suiri2.gif",//04:
    		"i_bag_mono0.gif",//05:
    		"i_bag_mono1.gif",//06:
    		"i_bag_mono2.gif",//07:
    		"i_bag80.gif",//08:
    		"i_bag81.gif",//09:
    		"i_bag82.gif",//10:
    		"i_bag40.gif",//11:
    		"i_bag41.gif",//12:
    		"i_bag42.gif",//13:
    		"i_bag_mono4.gif",//14:
    		"i_bag_mono5.gif",//15:
    		"i_bag_mono6.gif",//16:
    		"new_spr.gif",//17:新着マーク
    		"i_bag_close.gif",//18:終了
    		"i_bag_return.gif",//19:戻る
      };
    // If loading fails nothing is built, and state 99 with nextAction 4 returns to the room map
    // once the layer reports fadeState 2.
    boolean loadSuccess = bagData.load(resFileNames);
    if(!loadSuccess)
    {
			nextAction = 4;
			state = 99;
    }
    else
    {//ロード成功
      state = 0;
      //まずバッグ本体をロード
      for(int i = 0; i < 17; i++){
      	// Files 0-16 fill sprites[0..16] in order; files 17-19 are fetched by name further down.
      	sprites[0 + i] = FrameSprite.createFromImage(bagData.getImage(resFileNames[i]));
      }
      //画面内に入るようにX座標を変えているので注意
      layer.addChildAt(sprites[0], (240 - sprites[0].getWidth()) / 2, 0);
      //バッグに未選択アイテムアイコンを付ける
      for(int i = 0; i < 3; i++){
      	for(int j = 0; j < 4; j++){
      		// Slot j gets its three icons stacked at one spot. For example, slot 2 uses sprites 8,
      		// 9 and 10, and only the normal icon (i 0) stays visible.
      		sprites[0].addChildAt(sprites[2 + i+j * 3], itemPositions[j][0], itemPositions[j][1]);
        	if(i > 0)sprites[2 + i + j * 3].setVisible(false);//背面ボタンを隠蔽
      	}
      }
      //選択アイコンを配置
      for(int i = 0; i < 3; i++)
      {
      	// Option icons 14-16 also sit on slot 1. Outside kind 3 they are all hidden. In kind 3,
      	// the slot's flash icon 6 and option icons 15 and 16 are hidden instead, leaving 14 as the
      	// normal look.
      	sprites[0].addChildAt(sprites[14 + i], itemPositions[1][0], itemPositions[1][1]);
        if(kind != 3)sprites[14 + i].setVisible(false);//背面ボタンを隠蔽
        else
        {
        	sprites[6].setVisible(false);//選択アイコンを隠蔽
        	sprites[15].setVisible(false);
        	sprites[16].setVisible(false);
        }
      }
      //カーソルロード
      sprites[17] = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
      // The close cursor stays at (164,164); updateCursor only toggles its visibility.
      sprites[18] = FrameSprite.copyOf((FrameSprite)sprites[17]);//終了ボタン用カーソル
      sprites[0].addChildAt(sprites[17], sprites[0].getWidth() / 2, 0);
      sprites[0].addChildAt(sprites[18], 164, 164);
      ((FrameSprite)sprites[17]).setFlipMode(3);
      ((FrameSprite)sprites[18]).setFlipMode(5);
      //バッグ内を実際の状況に合わせる
      if(canvas.saveData.getPower() == 0)
      {
      	// With power 0, sprite 1 is laid over slot 1 and the slot's normal icon 5 is hidden; the
      	// cursor keys also skip slot 1 in this case.
      	sprites[0].addChildAt(sprites[1], itemPositions[1][0], itemPositions[1][1]);
      	sprites[5].setVisible(false);
      }
      if(canvas.saveData.getPower() == 3)
      {
      	sprites[5].setVisible(false);
      }
      newIcons[0] = FrameSprite.createFromImage(bagData.getImage("new_spr.gif"));
      newIcons[1] = FrameSprite.createFromImage(bagData.getImage("new_spr.gif"));
      ((FrameSprite)newIcons[0]).setAnimatedSource(0, 0, 30, 10);
      ((FrameSprite)newIcons[1]).setAnimatedSource(0, 0, 30, 10);
      // Each "new" marker is added only when its condition holds; both use the first 30x10 frame
      // of the same image.
      if(canvas.stateBuffer.hasBit(100)){
      	sprites[0].addChildAt(newIcons[0], 40, 60);}
      if(canvas.saveData.getPower() == 1){
      	sprites[0].addChildAt(newIcons[1], 100, 100);}
	    sprites[19] = FrameSprite.createFromImage(bagData.getImage("i_bag_close.gif"));//ウィンドウ終了ボタン
	    sprites[20] = FrameSprite.copyOf((FrameSprite)sprites[19]);//終了ボタン用
      // Both close images share one spot. sprites[20] shows the second 54-pixel frame and is only
      // made visible by updateCursor when the close button is targeted.
      sprites[0].addChildAt(sprites[20], 173, 154);
      sprites[0].addChildAt(sprites[19], 173, 154);
      ((FrameSprite)sprites[20]).setSourceRegion(54, 0, 54, 31);
      ((FrameSprite)sprites[19]).setSourceRegion(0, 0, 54, 31);
      // Hidden until the return button gets focus in state 2.
      buttons[8] = FrameSprite.copyOf((FrameSprite)sprites[17]);//戻るボタン用カーソル
      sprites[0].addChildAt(buttons[8], 203, 8);
      ((FrameSprite)buttons[8]).setFlipMode(5);
      buttons[8].setVisible(false);
      buttons[0] = FrameSprite.createFromImage(bagData.getImage("i_bag_return.gif"));//戻るボタン
      // The pressed copy shows the second 24-pixel frame of the same image, starting hidden.
      buttons[1] = FrameSprite.copyOf((FrameSprite)buttons[0]);//戻るボタン押下時用
      sprites[0].addChildAt(buttons[0], 214, 2);
      sprites[0].addChildAt(buttons[1], 214, 2);
      ((FrameSprite)buttons[0]).setSourceRegion(0, 0, 24, 24);
      ((FrameSprite)buttons[1]).setSourceRegion(24, 0, 24, 24);
      buttons[1].setVisible(false);
      //確認ウィンドウ
      dialogs[0] = RectShape.createRect(sprites[0].getWidth(), sprites[0].getHeight(),
    		1, 255, 255, 255, 128);
      sprites[0].addChild(dialogs[0]);//確認ダイアログ
      dialogs[0].setVisible(false);
      buttons[2] = FrameSprite.createFromImage(GameContext.resources.getImage("win_small1.gif"));
      dialogs[0].addChildAt(buttons[2], (240 - buttons[2].getWidth()) / 2, 50);
      buttons[3] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0.gif"));
      buttons[4] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0f.gif"));
      dialogs[0].addChildAt(buttons[3], buttonPositions[0][0], buttonPositions[0][1]);
      dialogs[0].addChildAt(buttons[4], buttonPositions[0][0], buttonPositions[0][1]);
      buttons[4].setVisible(false);
      buttons[5] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1.gif"));//キャンセルボタン
      buttons[6] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1f.gif"));//キャンセルボタン押下時用
      dialogs[0].addChildAt(buttons[5], buttonPositions[1][0], buttonPositions[1][1]);
      dialogs[0].addChildAt(buttons[6], buttonPositions[1][0], buttonPositions[1][1]);
      buttons[7] = FrameSprite.copyOf((FrameSprite)sprites[17]);//確認ダイアログ用カーソル
      dialogs[0].addChildAt(buttons[7], 122, 104);
      ((FrameSprite)buttons[7]).setFlipMode(5);
      buttons[9] = TextLabel.create("Retourner au menu principal \uff1f");//本文
      buttons[10] = TextLabel.createWithFont("Vos donn\u00e9es seront perdues.", 0);//補足
      dialogs[0].addChildAt(buttons[9], dialogs[0].getWidth() / 2, 62);
      dialogs[0].addChildAt(buttons[10], dialogs[0].getWidth() / 2, 74);
      ((TextLabel)buttons[9]).setAlign(1);
      ((TextLabel)buttons[10]).setAlign(1);
      // Sets the initial flash and cursor visibility from the restored cursor before the fade-in
      // starts.
      this.updateCursor(0);//カーソル点滅の初期化
      if(kind == 3)updateOptionIcons(0);//カーソル点滅の初期化(オプションアイコン設定)
      layer.startFade(1);
    }
    return;
  }

  /**
   * Advances the bag state machine by one step and always returns true. In state 2, every key
   * check runs in a single call, and the cursor and return-button visuals are then refreshed from
   * the result.
   */
  public final boolean onConfirm(GameContext canvas)
  {
    FadeLayer layer = canvas.layer;
    boolean chosen = false;
    switch (this.state)
    {
      case 0:
      {//フェードイン待ち
        // fadeState 0 is taken as fade-in done; keys are read only after this.
        if (layer.fadeState == 0)
        {
		      this.state = 2;
        }
        break;
      }
      case 1:
      {//フェードアウト開始
        waitTimer++;
        // Waits six calls after a choice so the pressed look is shown before the fade-out starts.
        if(waitTimer > 5)
        {
        	waitTimer = 0;
        	layer.startFade(0);
          this.state = 99;
        }
        break;
      }
      case 2://点滅待受
      {
        if (canvas.isPressed(131072)) {//戻るボタン選択へ
        	// Leaving close returns to the item stored in previousCursor; returnSelected stays 0, so a
        	// second press is needed to select the return button.
        	if(cursor == 4)//終了中ならば作業中項目に戻す
        	{
        		cursor = previousCursor;
            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
        	}
        	else
        	{//項目選択中の場合
        		// The sound plays only when focus actually moves to the return button.
        		if(returnSelected == 0)
        		{
            	SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
        		}
        		returnSelected = 1;//戻るボタン選択状態
        	}
        }
        if (canvas.isPressed(524288)) {//終了へ移動、または戻るボタン選択解除
        	// From an item, this saves the slot in previousCursor and moves to close. Pressing
        	// again while on close just sets 4 again without a sound.
        	if(returnSelected == 0)
        	{
        		if(cursor != 4)
        		{
	          	SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
        			previousCursor = cursor;//終了移行時に選択項目記憶
        		}
        		cursor = 4;//終了
        	}
        	else
        	{
      			SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
        	  returnSelected = 0;//選択解除
        	}
        }
		  	if(canvas.isPressed(65536))
		  	{
		  		if(this.returnSelected == 0)
		  		{
		  			// With power 0, slot 1 is skipped: from 2 the cursor jumps straight to 0.
		  			if(cursor == 2 && canvas.saveData.getPower() == 0)
		  			{
		  				this.cursor -= 2;
		        	SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
		  			}
		  			else if(cursor != 4)//カーソル移動
		  			{
		  				this.cursor--;
		  				// Clamped at minCursor, and the sound plays only on a real move; for
		  				// example, 0 becomes -1, is clamped back to 0 and stays silent.
		  				if(cursor < minCursor)
		  				{
		  					cursor = minCursor;
		  				}
		        	else SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
		  			}
		  		}
		  	}
		  	if(canvas.isPressed(262144))
		  	{
		  		if(this.returnSelected == 0)
		  		{
		  			// Mirror of the skip above: with power 0, the cursor jumps from 0 to 2.
		  			if(cursor == 0 && canvas.saveData.getPower() == 0)
		  			{
		  				cursor+=2;
		        	SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
		  			}
		  			else if(cursor != 4)//カーソル移動
		  			{
		  				this.cursor++;
		  				// The item keys stop at 3; the close button (4) is reached only through
		  				// its own key.
		  				if(cursor > 3)
		  				{
		  					cursor = 3;
		  				}
		        	else SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
		  			}
		  		}
		  	}
        if (canvas.isPressed(1048576))
        {
        	if(returnSelected == 0)
        	{
        		// The slot number 0-3, or 4 for close, becomes the scene choice read in state 99.
        		nextAction = cursor;
        		if(cursor != 4)
        		{
         		SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
        		}
        		else 
        		SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
            chosen = true;
        	}
        	else if(this.buttons[1].positionX == 214)
        	{
        	// A press on the return button shifts both return images from x 214 to 216. The
        	// shifted x then marks the press as in progress and blocks repeats until they move
        	// back.
        	SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
        	this.buttons[1].setPosition(this.buttons[1].positionX + 2, this.buttons[1].positionY + 2);
        	this.buttons[0].setPosition(this.buttons[0].positionX + 2, this.buttons[0].positionY + 2);
        	}
        }
        // This key closes at once, whatever the cursor or the return-button state, and clears
        // returnSelected.
        if (canvas.isPressed(4)) {//終了
        	nextAction = 4;
		  		cursor = 4;
          SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
          returnSelected = 0;
          chosen = true;
        }
        // Redraws after the keys. When the return button has focus, the flash icon just shown is
        // hidden again below.
        this.updateCursor(0);//カーソル点滅
	      if(kind == 3)updateOptionIcons(0);//カーソル点滅(オプションアイコン)
      	if(returnSelected == 0)
      	{
    			buttons[8].setVisible(false);
    			buttons[1].setVisible(false);
      	}
      	else if(returnSelected == 1)
      	{
	        // Hides the flash icon of each slot and the item cursor while focus is on the return
	        // button.
	        for(int i = 0; i < 4; i++)
	        {
	        	sprites[3 + i * 3].setVisible(false);
	        }
	        sprites[17].setVisible(false);
    			buttons[8].setVisible(true);
    			buttons[1].setVisible(true);
      	}
      	// x 216 means a return press is in progress. After more than 300 of summed frame time, the
      	// dialog opens in state 4 and the images move back to 214.
      	if(buttons[1].positionX == 216)
      	{//戻るボタン押下中
      		this.holdTimer += canvas.getFrameTime();
      		if(this.holdTimer > 300)
      		{
      			this.holdTimer = 0;
      			dialogs[0].setVisible(true);
      			this.state = 4;
      	  	this.buttons[1].setPosition(this.buttons[1].positionX - 2, this.buttons[1].positionY - 2);
      	  	this.buttons[0].setPosition(this.buttons[0].positionX - 2, this.buttons[0].positionY - 2);
      		}
      	}
      	// A chosen item or close enters state 1 and switches the icons to their pressed look.
      	if(chosen)
      	{
       		waitTimer = 0;
      		this.state = 1;
      		this.updateCursor(1);
          if(kind == 3)updateOptionIcons(1);//押下表示(オプションアイコン)
      	}
        break;
      }
      case 4:
      {//確認ウィンドウ
      	// Keys are ignored while holdTimer is non-zero, from a dialog button press until
      	// handleConfirm finishes it.
      	if(canvas.isPressed(65536) && this.holdTimer == 0)
      	{
      		this.menuIndex--;
      		// menuIndex stays within 0-1, and the sound plays only on a real move.
      		if(menuIndex < 0)menuIndex = 0;
      		else SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
      	}
      	if(canvas.isPressed(262144) && this.holdTimer == 0)
      	{
      		this.menuIndex++;
      		if(menuIndex > 1)menuIndex = 1;
      		else SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
      	}
      	if(canvas.isPressed(1048576) && this.holdTimer == 0)
      	{
      		// A press shifts the chosen button's two images by 2; handleConfirm detects the press
      		// from that shifted x.
      		if(this.menuIndex == 0)
      		{
          	this.buttons[3].setPosition(this.buttonPositions[0][0] + 2, this.buttonPositions[0][1] + 2);
          	this.buttons[4].setPosition(this.buttonPositions[0][0] + 2, this.buttonPositions[0][1] + 2);
            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
      		}
      		else
      		{
      	  	this.buttons[5].setPosition(this.buttonPositions[1][0] + 2, this.buttonPositions[1][1] + 2);
      	  	this.buttons[6].setPosition(this.buttonPositions[1][0] + 2, this.buttonPositions[1][1] + 2);
            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
      		}
      	}
      	// Runs each step so the dialog cursor and the focused image follow menuIndex.
      	this.setConfirmCursor(menuIndex);
      	this.handleConfirm(canvas);
      	break;
      }
      case 99://フェードアウト終了
      {
        if (layer.fadeState == 2)
        {
            // Scenes 0-3 keep the cursor for the next visit. Close, confirm and unknown values
            // clear keepPosition, so the cursor restarts at slot 0.
            switch(nextAction){
	      		case 0:
	      		{
	      			this.keepPosition = true;
	            canvas.setScene(MemoIndexScene.forMode(1));
	            break;
	      		}
	      		case 1:
	      		{
	      			this.keepPosition = true;
              canvas.setScene(LightPuzzleScene.getInstance());
              break;
	      		}
	      		case 2:
	      		{
	      			this.keepPosition = true;
	            // Passes this bag instance to the title scene.
	            canvas.setScene(TitleScene.getInstance(getInstance()));
	            break;
	      		}
	      		case 3:
	      		{
	      			this.keepPosition = true;
	            canvas.setScene(TitleScene3.forMode(0));
	            break;
	      		}
	      		case 4://バッグを閉じる
	      		{
	      			this.keepPosition = false;
	      			canvas.setScene(RoomMapScene.getInstance());
	      			break;
	      		}
	      		case 5://確認ダイアログでOK
	      		{
	      			this.keepPosition = false;
	      			canvas.setScene(TitleScene2.getInstance());
	      			break;
	      		}
	      		default:
	      		{
	      			this.keepPosition = false;
	      			canvas.setScene(RoomMapScene.getInstance());
	      			new StringBuffer().append("例外数値計測:").append(nextAction).toString();
	              break;
	      		}
            }
        }
        break;
      }
      default:
        break;
    }
    return true;
  }

  /**
   * flashMode 0 turns on the flash icon of the selected slot, or the close button's alternate
   * look. Any other value swaps that slot to its pressed icon shifted 2 pixels; for close, it
   * shifts both close images and switches their frames to 108 and 162. Afterwards it shows either
   * the close cursor or the item cursor.
   */
  private void updateCursor(int flashMode)
  {//カーソルの表示・点滅処理
    //まず全ての点滅表示を消去
    for(int i = 0; i < 4; i++)
    {
    	sprites[3 + i * 3].setVisible(false);
    }
    sprites[20].setVisible(false);
  	if(flashMode == 0)//点滅中
  	{
  		if(this.cursor < 4)
  		{
	  	  sprites[3 + this.cursor * 3].setVisible(true);
  		}
      else//終了カーソルのみ
      {
    	  sprites[20].setVisible(true);
      }
  	}
  	else//選択時クリック
  	{
  		if(this.cursor < 4)
  		{
	  		sprites[2 + this.cursor * 3].setVisible(false);
	  		sprites[4 + this.cursor * 3].setVisible(true);
	  		sprites[4 + this.cursor * 3].setPosition(sprites[4 + this.cursor * 3].positionX + 2, sprites[4 + this.cursor * 3].positionY + 2);
  		}
  		else//終了クリック
  		{
    	  sprites[20].setVisible(true);
    	  sprites[19].setPosition(sprites[19].positionX + 2, sprites[19].positionY + 2);
    	  sprites[20].setPosition(sprites[20].positionX + 2, sprites[20].positionY + 2);
	      ((FrameSprite)sprites[19]).setSourceRegion(108, 0, 54, 31);
	      ((FrameSprite)sprites[20]).setSourceRegion(162, 0, 54, 31);
  		}
  	}
  	if(this.cursor == 4)
  	{//終了用カーソル表示
  		this.sprites[17].setVisible(false);
  		this.sprites[18].setVisible(true);
  	}
  	else
  	{//項目用カーソル表示
  		this.sprites[18].setVisible(false);
  		this.sprites[17].setVisible(true);
  		// The item cursor sits 15 right of the slot and 3 above it. For example, slot 1 at (70,82)
  		// gives x 85 and y 79 minus the cursor height.
  		sprites[17].setPosition(itemPositions[this.cursor][0] + 15, itemPositions[this.cursor][1] - sprites[17].getHeight() - 3);
  	}
  }

  /**
   * Used only when kind is 3. It hides slot 1's own icons 5-7 and option flash 15, then, only for
   * cursor 1 without return focus, shows flash 15 or, on a press, swaps 14 for 16 shifted 2
   * pixels.
   */
  private void updateOptionIcons(int flashMode)
  {//オプションアイコンの表示切り替え
  	sprites[5].setVisible(false);
  	sprites[6].setVisible(false);
  	sprites[7].setVisible(false);
  	sprites[15].setVisible(false);
  	if(this.cursor != 1 || returnSelected == 1)return;//項目1以外を選択しているか戻るボタン選択中ならreturn;
  	if(flashMode == 0){//点滅処理
  		  sprites[15].setVisible(true);
  	}
  	else//押下処理
  	{
  		sprites[14].setVisible(false);
		  sprites[16].setVisible(true);
  		sprites[16].setPosition(sprites[16].positionX + 2, sprites[16].positionY + 2);
  	}
  }

  private void setConfirmCursor(int pos)
  {
  	// Cursor at x 32 for OK or x 122 for cancel, both at y 104; pos must be 0 or 1, and only that
  	// button's focused image is shown.
  	int[][] pattern = {{32,104}, {122,104}};
  	buttons[7].setPosition(pattern[pos][0], pattern[pos][1]);
  	buttons[4].setVisible(false);
  	buttons[6].setVisible(false);
  	if(pos == 0)buttons[4].setVisible(true);//OK
  	else buttons[6].setVisible(true);//NO
  }

  /**
   * Detects a dialog press from the shifted x set in onConfirm. Once the summed frame time passes
   * 300, OK sets nextAction 5 and enters state 1 to fade out, while cancel hides the dialog and
   * returns to state 2.
   */
  private void handleConfirm(GameContext canvas)
  {
  	int selected = 0;//1ならOKボタン、2ならNOボタン
  	if(this.buttons[3].positionX == this.buttonPositions[0][0] + 2)selected = 1;
  	if(this.buttons[5].positionX == this.buttonPositions[1][0] + 2)selected = 2;
  	if(selected != 0)
  	{
  		this.holdTimer += canvas.getFrameTime();
  		if(this.holdTimer > 300)
  		{
  			this.holdTimer = 0;
  	  	this.buttons[5].setPosition(this.buttonPositions[1][0], this.buttonPositions[1][1]);
  	  	this.buttons[6].setPosition(this.buttonPositions[1][0], this.buttonPositions[1][1]);
  			if(selected == 1)
  			{
  				nextAction = 5;
  				this.state = 1;
  			}
  			else
  			{
  	  		this.dialogs[0].setVisible(false);
  	  		state = 2;
  			}
  		}
  	}
  }

  /**
   * Saves the cursor for the next onShow, detaches every created node in reverse index order and
   * nulls each slot, then releases the loaded images.
   */
  public final void onHide(GameContext canvas)
  {
  	int i;
  	savedCursor = this.cursor;
  	//生成した部品を破棄
  	for(i = 1; i >= 0; i--){
  		if(this.newIcons[i] != null){
  			newIcons[i].detach();
  			newIcons[i] = null;
  		}
  	}
  	for(i = 20; i >= 0; i--)
  	{
  		if(sprites[i] != null){
  			canvas.layer.removeChild(sprites[0]);
  			sprites[i].detach();
  			sprites[i] = null;
  		}
  	}
  	for(i = 10; i >= 0; i--){
  		if(buttons[i] != null){
  			buttons[i].detach();
  			buttons[i] = null;
  		}
  	}
  	for(i = 0; i >= 0; i--){
  		if(dialogs[i] != null){
  			dialogs[i].detach();
  			dialogs[i] = null;
  		}
  	}
  	// A release failure is ignored, and bagData is cleared either way.
  	try {
			bagData.release(); }
			catch (Exception e){};
		bagData = null;
  }
}
