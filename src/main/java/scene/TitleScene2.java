/*
 * Runs the title screen. onShow loads the title images, five menu buttons, two cursors, a white
 * flash rectangle and a no-save notice, all hidden, and starts the title music. onConfirm, called
 * repeatedly, plays an intro in phases, then takes menu input. When a fade-out completes it
 * switches scene according to menuIndex. sceneState starts at 5 for the intro, uses 0 and 1 for
 * the menu, 2 and 3 for a confirmed entry or the notice, and 99 to dispatch. Sprites live at fixed
 * indices in one array, which onHide clears.
 */
package scene;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;

import data.SaveData;
import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.GameServiceClient;
import game.Listener;
import game.Node;
import game.RectShape;
import game.ResourceLoader2;
import game.SoundManager;
import game.TextLabel;

public final class TitleScene2
   implements Listener {
   private int sceneState;
   /**
    * Slots 0 to 9 hold button pairs for the five entries (even: normal, odd: pressed). 10 and 11
    * are cursors and 12 to 15 make up the no-save notice. 16 is the background root, 17, 19 and 21
    * are intro images, 18 is the blinking prompt and 20 is the optional font image.
    */
   private Node[] sprites = new Node[22];
   private Node flashRect;
   private ResourceLoader2 resourceLoader;
   private int menuIndex;
   /**
    * 1 when save slot 0 has a non-empty name. State 1 reads it to decide whether entry 1 may
    * proceed.
    */
   private int hasSaveData;
   private int messageId;
   /**
    * Steps through the intro in state 5. phaseTimer counts calls in most phases but accumulates
    * canvas.getFrameTime in phase 6.
    */
   private int phase = 0;
   private int phaseTimer = 0;
   private static final TitleScene2 INSTANCE = new TitleScene2();
   /**
    * True when getTimeout differs from 2040; it adds a title image chosen by that value in slot
    * 20.
    */
   private boolean usesCustomFont = false;
   SaveData[] saveSlots;

   private TitleScene2() {
   }

   public static TitleScene2 getInstance() {
      return INSTANCE;
   }

   public final void onShow(GameContext canvas) {
      FadeLayer layer = canvas.layer;
      this.resourceLoader = new ResourceLoader2();
      this.hasSaveData = 0;
      this.menuIndex = 0;
      this.saveSlots = new SaveData[1];

      // Only slot 0 is checked. A saved name preselects entry 1 and lets it proceed.
      for(int slot = 0; slot < 1; ++slot) {
         this.saveSlots[slot] = new SaveData();
         this.saveSlots[slot].load(slot);
         if(!this.saveSlots[slot].getName().equals("")) {
            this.menuIndex = 1;
            this.hasSaveData = 1;
         }
      }

      this.saveSlots = null;
      this.phase = 0;
      this.phaseTimer = 0;
      canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
      this.sceneState = 5;
      // These indices are used directly below: 0 to 7 for the buttons, 8 for the two-part button,
      // 9 to 11 for the title images, 12 for the optional font image, 13 for slot 21 and 14 for
      // the music.
      String[] fileNames = new String[]{"title_btn_a0.gif", "title_btn_a1.gif", "title_btn_b0.gif", "title_btn_b1.gif", "title_btn_e0.gif", "title_btn_e1.gif", "title_btn_c0.gif", "title_btn_c1.gif", "btn_3.gif", "bg_title.jpg", "bg_title_chara.gif", "bg_title2.gif", "title_btn_a0.gif", "kenri.gif", "bg_001.mld"};
      this.usesCustomFont = false;
      int timeout;
      // For example, a timeout of 2043 replaces index 12 with font_title3.gif.
      if((timeout = canvas.getTimeout()) != 2040) {
         this.usesCustomFont = true;
         fileNames[12] = (new StringBuffer()).append("font_title").append(timeout - 2040).append(".gif").toString();
      }

      // On failure nothing is built, and state 99 dispatches on menuIndex once the layer reports
      // faded out.
      if(!this.resourceLoader.load(fileNames)) {
         this.sceneState = 99;
      } else {
         int index;
         for(index = 0; index < 8; ++index) {
            this.sprites[0 + index] = FrameSprite.createFromImage(this.resourceLoader.getImage(fileNames[index]));
         }

         // Slots 8 and 9 share btn_3.gif. Slot 8 shows the left half and slot 9 the right, so a
         // 100-pixel-wide image splits into x 0 to 49 and 50 to 99.
         this.sprites[8] = FrameSprite.createFromImage(this.resourceLoader.getImage(fileNames[8]));
         ((FrameSprite)this.sprites[8]).setSourceRegion(0, 0, this.sprites[8].getWidth() / 2, this.sprites[8].getHeight());
         this.sprites[9] = FrameSprite.createFromImage(this.resourceLoader.getImage(fileNames[8]));
         ((FrameSprite)this.sprites[9]).setSourceRegion(this.sprites[9].getWidth() / 2, 0, this.sprites[9].getWidth() / 2, this.sprites[9].getHeight());
         // Both cursors use the shared i_cur.gif. Slot 11 is a copy with a different flip mode.
         this.sprites[10] = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
         ((FrameSprite)this.sprites[10]).setFlipMode(4);
         this.sprites[11] = FrameSprite.copyOf((FrameSprite)this.sprites[10]);
         ((FrameSprite)this.sprites[11]).setFlipMode(5);
         this.sprites[10].setVisible(false);
         this.sprites[11].setVisible(false);
         this.sprites[16] = FrameSprite.createFromImage(this.resourceLoader.getImage(fileNames[9]));
         this.sprites[17] = FrameSprite.createFromImage(this.resourceLoader.getImage(fileNames[10]));
         this.sprites[19] = FrameSprite.createFromImage(this.resourceLoader.getImage(fileNames[11]));
         this.sprites[21] = FrameSprite.createFromImage(this.resourceLoader.getImage(fileNames[13]));
         // The prompt is aligned on the background's horizontal middle at y 160 and stays hidden
         // until phase 6.
         this.sprites[18] = TextLabel.create("APPUYEZ SUR ENTRÉE");
         ((TextLabel)this.sprites[18]).setAlign(1);
         ((TextLabel)this.sprites[18]).setEffect(2);
         ((TextLabel)this.sprites[18]).setTextColor(255, 255, 255);
         this.sprites[16].addChildAt(this.sprites[18], this.sprites[16].getWidth() / 2, 160);
         this.sprites[18].setVisible(false);
         canvas.onIdle(3);
         layer.addChildAt(this.sprites[16], 0, 0);
         this.sprites[16].addChildAt(this.sprites[17], this.sprites[16].getWidth() - this.sprites[17].getWidth(), this.sprites[16].getHeight() - this.sprites[17].getHeight());
         this.sprites[16].addChildAt(this.sprites[19], (this.sprites[16].getWidth() - this.sprites[19].getWidth()) / 2, 4);
         this.sprites[16].addChildAt(this.sprites[21], 2, 181);
         // Each image is started fading out and then hidden, so a later startFade(1) brings it in.
         this.sprites[17].startFade(0);
         this.sprites[19].startFade(0);
         this.sprites[21].startFade(0);
         this.sprites[16].setVisible(false);
         this.sprites[17].setVisible(false);
         this.sprites[19].setVisible(false);
         this.sprites[21].setVisible(false);
         if(this.usesCustomFont) {
            this.sprites[20] = FrameSprite.createFromImage(this.resourceLoader.getImage(fileNames[12]));
            this.sprites[16].addChildAt(this.sprites[20], (this.sprites[16].getWidth() - this.sprites[20].getWidth()) / 2, 71);
            this.sprites[20].startFade(0);
            this.sprites[20].setVisible(false);
         }

         this.flashRect = RectShape.createRect(240, 192, 1, 255, 255, 255, 255);
         layer.addChildAt(this.flashRect, 0, 0);
         this.flashRect.setVisible(false);

         // Five rows sit 19 pixels apart from y 94 (94, 113, 132, 151, 170), each centered on a
         // 240-pixel width. Both images of a pair share the same spot.
         for(index = 0; index < 5; ++index) {
            this.sprites[16].addChildAt(this.sprites[0 + index * 2], (240 - this.sprites[0 + index * 2].getWidth()) / 2, 94 + index * 19);
            this.sprites[16].addChildAt(this.sprites[1 + index * 2], (240 - this.sprites[1 + index * 2].getWidth()) / 2, 94 + index * 19);
            this.sprites[0 + index * 2].setVisible(false);
            this.sprites[1 + index * 2].setVisible(false);
         }

         // These starting spots are replaced by onConfirm on its first call.
         layer.addChildAt(this.sprites[11], (240 - this.sprites[11].getWidth()) / 2 - 70, 30 + 30 * this.menuIndex);
         layer.addChildAt(this.sprites[10], (240 - this.sprites[10].getWidth()) / 2 + 70, 30 + 30 * this.menuIndex);
         // The no-save notice: a rectangle holding a window, its message and a two-frame animated
         // icon.
         this.sprites[15] = RectShape.createRect(240, 240, 1, 255, 255, 255, 128);
         this.sprites[12] = FrameSprite.createFromImage(GameContext.resources.getImage("win_small1.gif"));
         this.sprites[14] = FrameSprite.createFromImage(GameContext.resources.getImage("i_event4.gif"));
         this.sprites[13] = TextLabel.create("Aucune sauvegarde trouvée.");
         layer.addChildAt(this.sprites[15], (240 - this.sprites[15].getWidth()) / 2, 0);
         this.sprites[15].addChildAt(this.sprites[12], (240 - this.sprites[12].getWidth()) / 2, 70);
         this.sprites[15].addChildAt(this.sprites[14], 205, 133);
         this.sprites[12].addChildAt(this.sprites[13], (this.sprites[12].getWidth() - this.sprites[13].getWidth()) / 2, (this.sprites[12].getHeight() - this.sprites[13].getHeight()) / 2);
         ((FrameSprite)this.sprites[14]).setAnimatedSource(0, 0, this.sprites[14].getWidth() / 2, this.sprites[14].getHeight());
         ((FrameSprite)this.sprites[14]).setFrameTiming(1, 3);
         this.sprites[15].setVisible(false);
         SoundManager.playLoopFrom(0, this.resourceLoader.getSound("bg_001.mld"), 100, 0);
      }
   }

   public final boolean onConfirm(GameContext canvas) {
      FadeLayer layer = canvas.layer;
      // After a failed load there are no sprites; state 99 then needs none.
      if(this.sprites[10] != null) {
         // Runs on every call. The right cursor goes one pixel past the selected button's right
         // edge and the left cursor 9 pixels before it, one pixel below the row's top, so
         // menuIndex 2 gives y 133.
         this.sprites[10].setPosition(this.sprites[0 + this.menuIndex * 2].positionX + this.sprites[0 + this.menuIndex * 2].getWidth() + 1, 95 + this.menuIndex * 19);
         this.sprites[11].setPosition(this.sprites[0 + this.menuIndex * 2].positionX - 9, 95 + this.menuIndex * 19);
      }
      switch(this.sceneState) {
      case 0:
         if(layer.fadeState == 0) {
            this.sceneState = 1;
         }
         break;
      case 1:
         // Key 131072 lowers and key 524288 raises menuIndex within 0 to 4. The sound plays only
         // when the index actually changed.
         if(canvas.isPressed(131072)) {
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = 0;
            } else {
               SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
            }
         }

         if(canvas.isPressed(524288)) {
            ++this.menuIndex;
            if(this.menuIndex > 4) {
               this.menuIndex = 4;
            } else {
               SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
            }
         }

         // Shows the pressed image. Entry 1 without save data opens the notice (state 3) instead
         // of proceeding.
         if(canvas.isPressed(1048576)) {
            this.sprites[0 + this.menuIndex * 2].setVisible(false);
            this.sprites[1 + this.menuIndex * 2].setVisible(true);
            if(this.menuIndex == 1) {
               if(this.hasSaveData == 0) {
                  this.sceneState = 3;
               } else {
                  this.sceneState = 2;
               }
            } else {
               this.sceneState = 2;
            }

            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
         }
         break;
      case 2:
         // The pressed image stays for one call; then the layer fades out and state 99 waits for
         // that.
         this.sceneState = 99;
         layer.startFade(0);
         break;
      case 3:
         // The notice stays up until the confirm key restores the button and returns to state 1.
         this.sprites[15].setVisible(true);
         if(canvas.isPressed(1048576)) {
            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
            this.sprites[15].setVisible(false);
            this.sprites[0 + this.menuIndex * 2].setVisible(true);
            this.sprites[1 + this.menuIndex * 2].setVisible(false);
            this.sceneState = 1;
         }
         break;
      case 5:
         // Phase 0 waits 21 calls, then shows the background and fades the layer in.
         if(this.phase == 0) {
            ++this.phaseTimer;
            if(this.phaseTimer > 20) {
               this.phaseTimer = 0;
               this.phase = 1;
               this.sprites[16].setVisible(true);
               canvas.layer.startFade(1);
            }
         } else if(this.phase == 1) {
            // After the fade-in ends, the white rectangle shows for exactly two single calls, at
            // phaseTimer 21 and 51. It is hidden from 22 to 50 and from 52 to 60, and at 61 phase
            // 2 begins.
            if(layer.fadeState == 0) {
               ++this.phaseTimer;
               if(this.phaseTimer > 60) {
                  this.phaseTimer = 0;
                  this.phase = 2;
                  this.flashRect.setVisible(false);
               } else if(this.phaseTimer > 51) {
                  this.flashRect.setVisible(false);
               } else if(this.phaseTimer > 50) {
                  this.flashRect.setVisible(true);
               } else if(this.phaseTimer > 21) {
                  this.flashRect.setVisible(false);
               } else if(this.phaseTimer > 20) {
                  this.flashRect.setVisible(true);
               }
            }
         } else if(this.phase == 2) {
            // Phases 2 to 5 fade in the image groups in turn. Each wait lasts until the group's
            // fadeState is 0, plus six more calls.
            this.sprites[17].setVisible(true);
            this.sprites[17].startFade(1);
            this.phase = 3;
         } else if(this.phase == 3) {
            if(this.sprites[17].fadeState == 0) {
               ++this.phaseTimer;
               if(this.phaseTimer > 5) {
                  this.phaseTimer = 0;
                  this.phase = 4;
               }
            }
         } else if(this.phase == 4) {
            this.sprites[19].setVisible(true);
            this.sprites[19].startFade(1);
            this.sprites[21].setVisible(true);
            this.sprites[21].startFade(1);
            if(this.usesCustomFont) {
               this.sprites[20].setVisible(true);
               this.sprites[20].startFade(1);
            }

            this.phase = 5;
         } else if(this.phase == 5) {
            if(this.sprites[19].fadeState == 0) {
               ++this.phaseTimer;
               if(this.phaseTimer > 5) {
                  this.phaseTimer = 0;
                  this.phase = 6;
               }
            }
         } else if(this.phase == 6) {
            // The prompt shows while phaseTimer is 500 to 999 and hides below 500. Reaching 1000
            // wraps the count to 0, so the prompt blinks every 1000 units.
            this.phaseTimer += canvas.getFrameTime();
            if(this.phaseTimer >= 500) {
               if(this.phaseTimer >= 1000) {
                  this.phaseTimer = 0;
               }

               this.sprites[18].setVisible(true);
            } else {
               this.sprites[18].setVisible(false);
            }
         }

         // Phase 7 is reached only through the hold check below. Once the layer is faded out,
         // every title element and the normal buttons appear at once, the layer fades back in, and
         // state 0 waits for that fade to end.
         if(this.phase == 7 && layer.fadeState == 2) {
            this.flashRect.setVisible(false);
            this.sprites[16].setVisible(true);
            this.sprites[17].setVisible(true);
            this.sprites[17].startFade(1);
            this.sprites[19].setVisible(true);
            this.sprites[19].startFade(1);
            this.sprites[21].setVisible(true);
            this.sprites[21].startFade(1);
            if(this.usesCustomFont) {
               this.sprites[20].setVisible(true);
               this.sprites[20].startFade(1);
            }

               for(int i = 0; i < 5; ++i) {
                   this.sprites[0 + i * 2].setVisible(true);
               }

            this.sprites[10].setVisible(true);
            this.sprites[11].setVisible(true);
            this.sprites[18].setVisible(false);
            this.sceneState = 0;
            layer.startFade(1);
            this.phase = 0;
         }

         // Holding key 1048576 while the layer is fully faded in skips the remaining intro from
         // any phase.
         if(canvas.isHeld(1048576) && layer.fadeState == 0) {
            layer.startFade(0);
            this.phase = 7;
         }
         break;
      case 99:
         // Dispatch waits for the fade-out started in state 2.
         if(layer.fadeState == 2) {
            switch(this.menuIndex) {
            case 0:
               // Entry 0 resets the stages, sets mark 0, opens EventPlayer and stops the music on
               // channel 0.
               canvas.resetStages();
               canvas.stateBuffer.setMark(0);
               canvas.setScene(EventPlayer.getInstance());
               SoundManager.stop(0);
               break;
            case 1:
               // Entry 1 loads save slot 0 into the save data, restores the state buffer from it
               // and opens RoomMapScene.
               canvas.resetStages();
               canvas.saveData.load(0);
               canvas.stateBuffer.restoreFrom(canvas);
               canvas.setScene(RoomMapScene.getInstance());
               break;
            case 2:
               canvas.setScene(MemoIndexScene.forMode(0));
               break;
            case 3:
               canvas.setScene(TitleScene.getInstance(getInstance()));
               break;
            case 4:
               // Entry 4 stays on this screen. After the launch it restores the button and fades
               // the layer in, and state 0 returns to the menu.
               GameServiceClient.launchFromApp();
               this.sceneState = 0;
               this.sprites[0 + this.menuIndex * 2].setVisible(true);
               this.sprites[1 + this.menuIndex * 2].setVisible(false);
               canvas.layer.startFade(1);
            }
         }
         break;
      case 555:
         // Once the layer is fully faded in, a null answer or the second fixed answer ends the
         // application. The first fixed answer launches a page and clears the input.
         String answer = canvas.buildMessage(this.messageId);
         if(layer.fadeState == 0) {
            if(answer == null) {
               IApplication.getCurrentApp().terminate();
            } else if(answer.equals("はい")) {
               String[] urls = new String[]{"http://www.portal.example/index.html"};

               try {
                  // A failing launch is caught, so the input is still cleared.
                  IApplication.getCurrentApp().launch(1, urls);
               } catch (Exception e) {
                  String message = (new StringBuffer()).append("URL:").append(urls[0]).toString();
               }

               canvas.clearInput();
            } else if(answer.equals("いいえ")) {
               IApplication.getCurrentApp().terminate();
            }
         }
      }

      return true;
   }

   /**
    * Clears all 22 slots, including the ones onShow did not fill, and the flash rectangle.
    */
   public final void onHide(GameContext canvas) {
      for(int index = 0; index < 22; ++index) {
         canvas.layer.removeChild(this.sprites[index]);
         this.sprites[index] = null;
      }

      canvas.layer.removeChild(this.flashRect);
      this.flashRect = null;

      // Exceptions from release are swallowed, so the field is still set to null.
      try {
         this.resourceLoader.release();
      } catch (Exception e) {
         ;
      }

      this.resourceLoader = null;
   }
}
