/*
 * Runs the room screen for the current stage. onShow loads and runs the stage's room script, then
 * builds the background, the room object sprites and a four-entry command menu. onConfirm then
 * moves a small state machine forward once per call until it picks a target scene. A script that
 * reports ended skips the menu and leads to EventPlayer. The static GameContext.lastSelected holds
 * the stage whose caches are loaded, so a second visit to the same stage reuses them. onHide
 * detaches every node and does nothing when onShow returned before building the background.
 */
package scene;

import com.nttdocomo.ui.Graphics;

import data.GameStateBuffer;
import game.FadeLayer;
import game.FrameAnimation;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.Node;
import game.ResourceLoader2;
import game.ScriptInterpreter;
import game.SoundManager;
import game.StringUtil;

/**
 * One shared instance is reached through getInstance; its fields carry over from one showing to
 * the next, so onShow resets the ones it depends on.
 */
public final class RoomMapScene implements Listener {
   /**
    * Values handled in onConfirm: 0 waits for the fade, 1 fades in and then takes input, 3 takes
    * input, 2 holds the pressed button briefly, and 99 switches scene by selectedIndex.
    */
   private int sceneState;
   /**
    * Twelve menu images in four groups of three, where group n holds indices 3n to 3n+2. Variant 0
    * shows when the entry is unselected, 1 when it is selected and 2 when it is confirmed. Indices
    * 12 to 15 hold the four caption images.
    */
   private Node[] buttons = new Node[16];
   private Node background;
   private Node[] roomSprites;
   private Node cursorSprite;
   /**
    * False when the state buffer has no entries. In that case entry 1 (buttons 3 to 5 and caption
    * 13) is not attached and cannot be selected.
    */
   private boolean canMove = false;
   ResourceLoader2 resourceLoader;
   /**
    * 0 to 3 picks a menu entry; 99 is set only when the room script ended and routes to
    * EventPlayer.
    */
   private int selectedIndex = 0;
   private int waitCounter = 0;
   private int cursorFrame = 0;
   private boolean transitioning = false;
   private int transitionTimer = 0;
   private GameStateBuffer roomData;
   private static final RoomMapScene INSTANCE = new RoomMapScene();

   private RoomMapScene() {
   }

   public static RoomMapScene getInstance() {
      return INSTANCE;
   }

   public final void onShow(GameContext canvas) {
      FadeLayer layer = canvas.layer;
      // roomData is the same object as canvas.stateBuffer, so the later roomData calls read what
      // the script writes into it.
      this.roomData = canvas.stateBuffer;
      canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
      canvas.stateBuffer.clearSlots();
      canvas.stateBuffer.clearItems();
      canvas.stateBuffer.clearPending();
      canvas.stateBuffer.clearTexts();
      this.selectedIndex = 0;
      this.sceneState = 0;
      int stage = canvas.saveData.getStage();
      String[] roomFiles = new String[1];
      // Stages below 10 go through StringUtil.padNumber with width 2, and larger ones are appended
      // as they are, so stage 12 gives room_12.dat.
      roomFiles[0] = stage < 10?(new StringBuffer()).append("room_").append(StringUtil.padNumber(stage, 2)).append(".dat").toString():(new StringBuffer()).append("room_").append(String.valueOf(stage)).append(".dat").toString();
      // The caches are reloaded only when the stage differs from the one last loaded. If the
      // script load fails, the method returns with nothing built, which onHide tolerates.
      if(GameContext.lastSelected != stage) {
         canvas.roomScriptCache.release();
         if(!canvas.roomScriptCache.load(roomFiles)) {
            return;
         }

         canvas.stateBuffer.setStatus(1);
         canvas.stateBuffer.setRandomEnabled(true);
      }

      byte[] script = canvas.roomScriptCache.getBytes(roomFiles[0]);
      ScriptInterpreter interpreter = new ScriptInterpreter();
      // Running the script fills the state buffer and sets the bgNames and soundName read below.
      interpreter.run(script, canvas);
      if(interpreter.ended) {
         // Resetting lastSelected forces a full reload on the next visit. Setting both fields to
         // 99 makes the next onConfirm call hand over to EventPlayer.
         GameContext.lastSelected = -1;
         interpreter.ended = false;
         this.sceneState = 99;
         this.selectedIndex = 99;
      } else {
         this.canMove = true;
         if(canvas.stateBuffer.getEntryCount() == 0) {
            this.canMove = false;
         }

         String[] buttonFiles = new String[]{"i_main30.gif", "i_main31.gif", "i_main32.gif", "i_main40.gif", "i_main41.gif", "i_main42.gif", "i_main20.gif", "i_main21.gif", "i_main22.gif", "i_main10.gif", "i_main11.gif", "i_main12.gif", "t_main30.gif", "t_main40.gif", "t_main20.gif", "t_main10.gif"};
         int index;
         if(GameContext.lastSelected != stage) {
            if(canvas.roomDataCache != null) {
               canvas.roomDataCache.release();
               canvas.stateBuffer.releaseLoader();
            }

            // The file list for the background data comes from the script just run, and the data
            // cache is loaded only when that list is present.
            canvas.stateBuffer.fileNames = interpreter.bgNames;
            if(canvas.stateBuffer.fileNames != null) {
               if(!canvas.roomDataCache.load(this.roomData.fileNames)) {
                  return;
               }
            }

            // Updated only after roomDataCache has loaded, so a failed load is retried on the next visit.
            GameContext.lastSelected = stage;
            GameContext.lastPicked = -1;
         }

         for(index = 0; index < 16; ++index) {
            this.buttons[0 + index] = FrameSprite.createFromImage(GameContext.resources.getImage(buttonFiles[index]));
         }

         this.cursorSprite = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
         // The background image is the one named by the state buffer's caption. It is mirrored
         // with setFlipMode(1) when the buffer reports it flipped.
         this.background = FrameSprite.createFromImage(canvas.roomDataCache.getImage(this.roomData.getCaption()));
         if(this.roomData.isFlipped()) {
            ((FrameSprite)this.background).setFlipMode(1);
         } else {
            ((FrameSprite)this.background).setFlipMode(0);
         }

         // Centers the background on a 240-pixel width; a 200-pixel background lands at x 20.
         layer.addChildAt(this.background, (240 - this.background.getWidth()) / 2, 0);
         int pendingCount;
         // Room objects come as pages from a bgoj_ file whose stage number is padded to width 3.
         // Each object is mirrored when marked and placed at its pending position, relative to the
         // background.
         if((pendingCount = this.roomData.getPendingCount()) > 0) {
            String objectFile = "bgoj_".concat(StringUtil.padNumber(stage, 3)).concat(".dat");
            this.roomSprites = canvas.stateBuffer.loadPages(canvas.roomDataCache, objectFile);

            for(index = 0; index < pendingCount; ++index) {
               if(canvas.stateBuffer.isMarked(index)) {
                  ((FrameAnimation)this.roomSprites[index]).setFlipMode(1);
               } else {
                  ((FrameAnimation)this.roomSprites[index]).setFlipMode(0);
               }

               int[] position = this.roomData.getPendingPosition(index);
               this.background.addChildAt(this.roomSprites[index], position[0], position[1]);
            }
         }

         // Entry 1's buttons (indices 3 to 5) are attached only when canMove is true, yet they are
         // still positioned and hidden so that moveCursor can update them. Only variant 0 of each
         // group starts visible.
         for(index = 0; index < 12; ++index) {
            if(this.canMove || index < 3 || index > 5) {
               this.background.addChild(this.buttons[0 + index]);
            }

            if(index % 3 != 0) {
               this.buttons[0 + index].setVisible(false);
            }

            // Groups sit 54 pixels apart, starting at x 27, all at y 196. Index 7 is in group 2,
            // so x = 27 + 2*54 = 135.
            int buttonX = 27 + index / 3 * 54;
            this.buttons[0 + index].setPosition(buttonX, 196);
         }

         this.background.addChildAt(this.buttons[12], 21, 226);
         if(this.canMove) {
            this.background.addChildAt(this.buttons[13], 78, 226);
         }

         this.background.addChildAt(this.buttons[14], 130, 226);
         this.background.addChildAt(this.buttons[15], 188, 226);
         this.background.addChild(this.cursorSprite);
         ((FrameSprite)this.buttons[0]).setPivot(this.buttons[0].getWidth() / 2, this.buttons[0].getHeight() / 2);
         // Shows the starting highlight on entry 0 and places the cursor.
         this.moveCursor(0);
         // Stage 100 skips the menu, so the first onConfirm call in state 99 opens EpisodeScene.
         if(stage == 100) {
            this.sceneState = 99;
            this.selectedIndex = 0;
         }

         // Only a fully faded-out layer (state 2) is faded back in.
         if(layer.fadeState == 2) {
            layer.startFade(1);
         }

         SoundManager.playLoop(0, GameContext.resources.getSound(interpreter.soundName), 100);
      }
   }

   /**
    * Makes one step per call and always returns true. A choice passes through state 2 (a short
    * pause, plus a fade-out for entries 2 and 3) and then state 99 (the scene change).
    */
   public final boolean onConfirm(GameContext canvas) {
      FadeLayer layer = canvas.layer;
      switch(this.sceneState) {
      case 0:
         if(layer.fadeState == 0) {
            this.sceneState = 3;
         }
         break;
      case 1:
         if(layer.fadeState == 2) {
            this.sceneState = 3;
            layer.startFade(1);
         }
         break;
      case 2:
         // Six calls pass before it leaves, as the counter runs from 1 to 6. Entries 2 and 3 start
         // a fade-out that state 99 waits for, while entries 0 and 1 switch scene without a fade.
         ++this.waitCounter;
         if(this.waitCounter > 5) {
            this.waitCounter = 0;
            if(this.selectedIndex > 1) {
               layer.startFade(0);
            }

            this.sceneState = 99;
         }
         break;
      case 3:
         // After the timer passes 20, the menu is hidden and the state becomes 4.
         if(this.transitioning) {
            ++this.transitionTimer;
            if(this.transitionTimer > 20) {
               this.sceneState = 4;
               this.transitionTimer = 0;
               this.transitioning = false;
               this.setMenuVisible(false);
               break;
            }
         }

         // Called every time so the cursor keeps bobbing, because moveCursor advances cursorFrame
         // on each call.
         this.moveCursor(0);
         // Key 65536 lowers the selection by one and skips entry 1 when canMove is false, so from
         // 2 it goes straight to 0. At 0 it clamps and plays no sound.
         if(canvas.isPressed(65536)) {
            --this.selectedIndex;
            if(!this.canMove && this.selectedIndex == 1) {
               this.selectedIndex = 0;
            }

            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
               break;
            }

            SoundManager.playOnce(1, GameContext.resources.getSound("se_018.mld"), 100);
            break;
         }

         // Key 262144 raises the selection and skips entry 1 the same way, so from 0 it goes to 2.
         // It clamps at 3 without a sound.
         if(canvas.isPressed(262144)) {
            ++this.selectedIndex;
            if(!this.canMove && this.selectedIndex == 1) {
               this.selectedIndex = 2;
            }

            if(this.selectedIndex > 3) {
               this.selectedIndex = 3;
               break;
            }

            SoundManager.playOnce(1, GameContext.resources.getSound("se_018.mld"), 100);
            break;
         }

         // Confirms the current entry and shows its pressed variant.
         if(canvas.isPressed(1048576)) {
            this.sceneState = 2;
            this.moveCursor(1);
            SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
            break;
         }

         // Keys 2, 4, 8 and 16 pick entries 0 to 3 directly. Key 4 is ignored when canMove is
         // false.
         if(canvas.isPressed(2)) {
            this.selectedIndex = 0;
            this.sceneState = 2;
            this.moveCursor(1);
            SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
            break;
         }

         if(canvas.isPressed(4)) {
            if(this.canMove) {
               this.selectedIndex = 1;
               this.sceneState = 2;
               this.moveCursor(1);
               SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
            }
            break;
         }

         if(canvas.isPressed(8)) {
            this.selectedIndex = 2;
            this.sceneState = 2;
            this.moveCursor(1);
            SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
            break;
         }

         if(canvas.isPressed(16)) {
            this.selectedIndex = 3;
            this.sceneState = 2;
            this.moveCursor(1);
            SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
         }
         break;
      case 99:
         if(this.selectedIndex == 0) {
            canvas.setScene(EpisodeScene.getInstance());
         }

         if(this.selectedIndex == 1) {
            canvas.setScene(PuzzleScene.getInstance());
         }

         // Entries 2 and 3 wait for the fade-out started in state 2 to finish.
         if(this.selectedIndex == 2 && layer.fadeState == 2) {
            canvas.setScene(BagMenu.getInstance());
         }

         if(this.selectedIndex == 3 && layer.fadeState == 2) {
            canvas.setScene(MapScene.getInstance());
         }

         if(this.selectedIndex == 99) {
            canvas.stateBuffer.setKind(0);
            canvas.setScene(EventPlayer.getInstance());
         }
      }

      return true;
   }

   public final void onHide(GameContext canvas) {
      // A null background means onShow returned early or took the ended-script path, so no nodes
      // were attached.
      if(this.background != null) {
         // All 16 buttons are removed and dropped, including ones that were never attached.
         for(int index = 0; index < 16; ++index) {
            this.background.removeChild(this.buttons[index]);
            this.buttons[index] = null;
         }

         if(this.roomSprites != null) {
            for(int index = 0; index < this.roomSprites.length; ++index) {
               this.background.removeChild(this.roomSprites[index]);
               this.roomSprites[index] = null;
            }
         }

         this.background.removeChild(this.cursorSprite);
         this.cursorSprite = null;
         canvas.layer.removeChild(this.background);
         this.background = null;
         if(this.resourceLoader != null) {
            this.resourceLoader.release();
            this.resourceLoader = null;
         }
      }

   }

   /**
    * Resets each group to variant 0, then shows variant 1 (mode 0) or variant 2 (mode 1) of the
    * selected group. The cursor is placed from variant 1's position: for entry 2 at (135,196) it
    * goes to (123,204). bobSprite then offsets it using cursorFrame, which grows with each call.
    */
   private void moveCursor(int mode) {
      for(int row = 0; row < 4; ++row) {
         this.buttons[0 + row * 3].setVisible(true);
         this.buttons[1 + row * 3].setVisible(false);
         this.buttons[2 + row * 3].setVisible(false);
      }

      this.buttons[0 + this.selectedIndex * 3].setVisible(false);
      if(mode == 0) {
         this.buttons[1 + this.selectedIndex * 3].setVisible(true);
      } else {
         this.buttons[2 + this.selectedIndex * 3].setVisible(true);
      }

      int cursorX = this.buttons[1 + this.selectedIndex * 3].positionX - 12;
      int cursorY = this.buttons[1 + this.selectedIndex * 3].positionY + 8;
      ((FrameSprite)this.cursorSprite).setFlipMode(5);
      this.cursorSprite.setPosition(cursorX, cursorY);
      GameContext.bobSprite((FrameSprite)this.cursorSprite, cursorX, cursorY, this.cursorFrame);
      ++this.cursorFrame;
   }

   /**
    * Toggles variants 0 and 1 of every group, the four captions and the cursor. Variant 2 is left
    * as it is.
    */
   private void setMenuVisible(boolean visible) {
      for(int row = 0; row < 4; ++row) {
         this.buttons[0 + row * 3].setVisible(visible);
         this.buttons[1 + row * 3].setVisible(visible);
         this.buttons[12 + row].setVisible(visible);
      }

      this.cursorSprite.setVisible(visible);
   }

}
