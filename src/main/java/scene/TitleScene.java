/*
 * Shows an options screen with three rows (volume level, a Blinker toggle, and a bottom row
 * holding back and end) plus a quit confirmation dialog. onShow loads the images into the buttons
 * array, whose slot indexes fix each node's role. onConfirm runs once per frame: it redraws the
 * highlights from volumeLevel, vibrationOn, backSelected and selectedRow, then advances a state
 * machine. Back fades out to the Listener passed to getInstance, and confirming quit terminates
 * the application once its sound stops. onHide removes every node and releases the loader.
 */
package scene;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;

import game.Blinker;
import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.Node;
import game.RectShape;
import game.ResourceLoader2;
import game.SoundManager;
import game.TextLabel;
import data.GameStateBuffer;

public final class TitleScene implements Listener {
    private static final TitleScene INSTANCE = new TitleScene();
    /**
     * Slots: 0 is the screen parent and 1 a second background; 2, 3, 4 and 6 are the volume images
     * and 5 and 7 the toggle states; 8 is the dialog window, with 9 to 12 its two choices and
     * their alternate images; 13 and 14 are the i_back.gif regions, 15 and 16 the row cursors, 17
     * and 18 the i_end.gif regions, and 19 the dialog cursor.
     */
    private Node[] buttons = new Node[20];
    /**
     * Ranges from 0 to 3 and wraps at both ends.
     */
    private int volumeLevel;
    private boolean vibrationOn;
    /**
     * Row 0 is volume, 1 the toggle and 2 the bottom row.
     */
    private int selectedRow;
    private int backSelected;
    private Node quitMessage;
    /**
     * 0 waits for the fade-in, 1 handles the rows, 2 the quit dialog, 3 starts the dialog sound, 4
     * acts on the choice, and 99 waits for the fade-out before switching scene.
     */
    private int state;
    private Node dialogBackground;
    /**
     * Dialog choice: 0 for the button at x 20, which quits, and 1 for the one at x 115, which
     * cancels; the dialog opens on 1.
     */
    private int selectedChoice;
    private ResourceLoader2 resourceLoader;
    /**
     * rowY gives each row's cursor y, and rowX the right-hand cursor x before the half-width
     * shift.
     */
    private final int[] rowY;
    private final int[] rowX;

    /**
     * Set on every getInstance call, so the most recent caller decides where back leads.
     */
    private static Listener nextScene;

    private TitleScene() {
        rowY = new int[]{68, 108, 167};
        rowX = new int[]{173, 173, 179};
    }

    public static TitleScene getInstance(Listener next) { nextScene = next; return INSTANCE; }

    public final void onShow(GameContext canvas) {
        FadeLayer layer = canvas.layer;
        resourceLoader = new ResourceLoader2();
        canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
        selectedRow = 0;
        backSelected = 1;
        volumeLevel = SoundManager.getVolumeLevel();
        vibrationOn = Blinker.enabled;
        GameStateBuffer.saveSettingByte(1);
        state = 0;

        String[] files = new String[]{
                "bg_hanyou.jpg", "bg_option0.gif", "i_option0.gif", "i_option1.gif",
                "i_option2.gif", "i_option3.gif", "i_option4.gif", "i_option4.gif",
                "i_end.gif"
        };

        // If loading fails, nothing is built and state jumps to 99; onConfirm then skips its
        // refresh because buttons[0] stays null.
        if (!resourceLoader.load(files)) {
            state = 99;
        } else {
            // Fills slots 0 to 8 in file order.
            for (int idx = 0; idx < files.length; idx++) {
                buttons[0 + idx] = FrameSprite.createFromImage(resourceLoader.getImage(files[idx]));
            }
            buttons[13] = FrameSprite.createFromImage(GameContext.resources.getImage("i_back.gif"));
            ((FrameSprite) buttons[13]).setSourceRegion(0, 0, 40, 15);
            buttons[14] = FrameSprite.copyOf((FrameSprite) buttons[13]);
            ((FrameSprite) buttons[14]).setSourceRegion(40, 0, 40, 15);
            buttons[17] = FrameSprite.createFromImage(resourceLoader.getImage("i_end.gif"));
            ((FrameSprite) buttons[17]).setSourceRegion(0, 0, 55, 15);
            buttons[18] = FrameSprite.copyOf((FrameSprite) buttons[17]);
            ((FrameSprite) buttons[18]).setSourceRegion(55, 0, 55, 15);
            // The row cursors differ only by flip mode: 4 for slot 15, and 5 for slot 16 and the
            // dialog cursor 19.
            buttons[15] = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
            ((FrameSprite) buttons[15]).setFlipMode(4);
            buttons[16] = FrameSprite.copyOf((FrameSprite) buttons[15]);
            ((FrameSprite) buttons[16]).setFlipMode(5);
            buttons[19] = FrameSprite.copyOf((FrameSprite) buttons[15]);
            ((FrameSprite) buttons[19]).setFlipMode(5);
            quitMessage = TextLabel.create("Quitter le jeu ？");
            // Dialog layout: message centred at y 24, the choice-0 pair at (20, 45), the choice-1
            // pair at (115, 45) and the cursor at (103, 51), matching the default choice 1 with
            // slot 12 shown and slot 10 hidden.
            buttons[8] = FrameSprite.createFromImage(GameContext.resources.getImage("win_small1.gif"));
            buttons[9] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0.gif"));
            buttons[10] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0f.gif"));
            buttons[11] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1.gif"));
            buttons[12] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1f.gif"));
            buttons[8].addChildAt(quitMessage, (buttons[8].getWidth() - quitMessage.getWidth()) / 2, 24);
            buttons[8].addChildAt(buttons[9], 20, 45);
            buttons[8].addChildAt(buttons[10], 20, 45);
            buttons[8].addChildAt(buttons[11], 115, 45);
            buttons[8].addChildAt(buttons[12], 115, 45);
            buttons[8].addChildAt(buttons[19], 103, 51);
            buttons[10].setVisible(false);
            buttons[12].setVisible(true);
            buttons[8].setVisible(false);
            ((FrameSprite) buttons[0]).setAlign(1);
            // The screen parent sits at x 120 with align 1, and every child x below subtracts half
            // its width; with a 240-px parent, x 154 becomes 34.
            layer.addChildAt(buttons[0], 120, 0);
            buttons[0].addChildAt(buttons[1], (240 - buttons[1].getWidth() - buttons[0].getWidth()) / 2, 0);
            buttons[0].addChildAt(buttons[2], 154 - buttons[0].getWidth() / 2, 67);
            buttons[0].addChildAt(buttons[3], 154 - buttons[0].getWidth() / 2, 67);
            buttons[0].addChildAt(buttons[4], 154 - buttons[0].getWidth() / 2, 67);
            buttons[0].addChildAt(buttons[6], 154 - buttons[0].getWidth() / 2, 67);
            buttons[0].addChildAt(buttons[5], 154 - buttons[0].getWidth() / 2, 107);
            buttons[0].addChildAt(buttons[7], 154 - buttons[0].getWidth() / 2, 107);
            buttons[0].addChildAt(buttons[14], 190 - buttons[0].getWidth() / 2, 167);
            buttons[0].addChildAt(buttons[13], 190 - buttons[0].getWidth() / 2, 167);
            buttons[0].addChildAt(buttons[18], 10 - buttons[0].getWidth() / 2, 167);
            buttons[0].addChildAt(buttons[17], 10 - buttons[0].getWidth() / 2, 167);
            buttons[0].addChild(buttons[15]);
            buttons[0].addChild(buttons[16]);
            // A rectangle as wide as the screen parent and 240 high, hidden until the quit dialog
            // opens; it carries the dialog window centred at y 70.
            dialogBackground = RectShape.createRect(buttons[0].getWidth(), 240, 1, 255, 255, 255, 200);
            buttons[0].addChildAt(dialogBackground, -buttons[0].getWidth() / 2, 0);
            dialogBackground.setVisible(false);
            dialogBackground.addChildAt(buttons[8], (dialogBackground.getWidth() - buttons[8].getWidth()) / 2, 70);
            highlightOption(volumeLevel);
            setHighlight(vibrationOn);
            moveCursor(backSelected, selectedRow);
            layer.startFade(1);
            canvas.onIdle(0);
        }
    }

    /**
     * Called every frame; it always returns true.
     */
    public final boolean onConfirm(GameContext canvas) {
        FadeLayer layer = canvas.layer;
        // Refreshes volume, toggle and cursor display every frame, so level changes made elsewhere
        // also show. After a failed load there are no buttons to refresh.
        if (buttons[0] != null) {
            volumeLevel = SoundManager.getVolumeLevel();
            highlightOption(volumeLevel);
            setHighlight(vibrationOn);
            moveCursor(backSelected, selectedRow);
        }
        switch (state) {
            case 0:
                // Row handling starts only once the fade-in reports fadeState 0.
                if (layer.fadeState == 0) {
                    state = 1;
                }
                break;

            case 1: {
                // Rows clamp at 0 and 2 without wrapping, and hitting a limit returns without
                // sound. Row changes need backSelected == 1, so they are blocked while end is chosen.
                if (canvas.isPressed(131072)) {
                    if (backSelected == 1) {
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = 0;
                            return true;
                        }
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                    }
                } else if (canvas.isPressed(524288)) {
                    if (backSelected == 1) {
                        selectedRow++;
                        if (selectedRow > 2) {
                            selectedRow = 2;
                            return true;
                        }
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                    }
                } else if (canvas.isPressed(65536)) {
                    if (backSelected == 1) {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                    }
                    if (selectedRow == 0) {
                        // Volume steps down with wrap, so 0 becomes 3; saveSettingByte(0) is
                        // written on every change, and saveFlag only for non-zero levels.
                        volumeLevel--;
                        if (volumeLevel < 0) {
                            volumeLevel = 3;
                        }
                        SoundManager.setVolumeLevel(volumeLevel);
                        GameStateBuffer.saveSettingByte(0);
                        if (volumeLevel != 0) {
                            GameStateBuffer.saveFlag(volumeLevel);
                        }
                    } else if (selectedRow == 1) {
                        // Turning the toggle on calls Blinker.start(5); either way Blinker.enabled
                        // follows the new value, and saveSettingByte(1) is written.
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrationOn = true;
                            Blinker.start(5);
                        }
                        Blinker.enabled = vibrationOn;
                        GameStateBuffer.saveSettingByte(1);
                    } else if (selectedRow == 2) {
                        // In row 2, backSelected 0 selects end and 1 selects back.
                        backSelected = 0;
                    }
                } else if (canvas.isPressed(262144)) {
                    if (selectedRow != 2 || (selectedRow == 2 && backSelected == 0)) {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                    }
                    if (selectedRow == 0) {
                        volumeLevel++;
                        if (volumeLevel > 3) {
                            volumeLevel = 0;
                        }
                        SoundManager.setVolumeLevel(volumeLevel);
                        GameStateBuffer.saveSettingByte(0);
                        if (volumeLevel != 0) {
                            GameStateBuffer.saveFlag(volumeLevel);
                        }
                    } else if (selectedRow == 1) {
                        vibrationOn = !vibrationOn;
                        if (!vibrationOn) {
                            vibrationOn = false;
                        } else {
                            Blinker.start(5);
                        }
                        Blinker.enabled = vibrationOn;
                        GameStateBuffer.saveSettingByte(1);
                    } else if (selectedRow == 2) {
                        backSelected = 1;
                    }
                } else if (canvas.isPressed(1048576)) {
                    if (selectedRow == 2) {
                        if (backSelected == 1) {
                            confirmSelection(layer);
                        } else {
                            openQuitDialog();
                        }
                    }
                } else if (canvas.isPressed(2)) {
                    openQuitDialog();
                } else if (canvas.isPressed(4)) {
                    confirmSelection(layer);
                }
                return true;
            }

            case 2:
                // Inputs 65536 and 262144 pick choice 0 or 1, play the sound only when the choice
                // changes, and swap which of slots 10 and 12 is shown.
                if (canvas.isPressed(65536)) {
                    if (selectedChoice == 1) {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                    }
                    selectedChoice = 0;
                    buttons[19].setPosition(8, 51);
                    buttons[10].setVisible(true);
                    buttons[12].setVisible(false);
                } else if (canvas.isPressed(262144)) {
                    if (selectedChoice == 0) {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                    }
                    selectedChoice = 1;
                    buttons[19].setPosition(103, 51);
                    buttons[10].setVisible(false);
                    buttons[12].setVisible(true);
                } else if (canvas.isPressed(1048576)) {
                    // Confirming nudges the chosen pair 2 px right and down, and the sound is left
                    // to state 3.
                    state = 3;
                    if (selectedChoice == 0) {
                        buttons[9].setPosition(buttons[9].positionX + 2, buttons[9].positionY + 2);
                        buttons[10].setPosition(buttons[10].positionX + 2, buttons[10].positionY + 2);
                    } else {
                        buttons[11].setPosition(buttons[11].positionX + 2, buttons[11].positionY + 2);
                        buttons[12].setPosition(buttons[12].positionX + 2, buttons[12].positionY + 2);
                    }
                }
                return true;

            case 3:
                // The sound starts here, one frame after the press, and for choice 0 state 4 waits
                // on channel 1 until it ends.
                state = 4;
                if (selectedChoice == 0) {
                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                } else {
                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                }
                return true;

            case 4:
                if (selectedChoice == 0) {
                    // quit once the confirmation sound is no longer playing
                    if (SoundManager.getChannelState(1) != 1) {
                        IApplication.getCurrentApp().terminate();
                    }
                } else {
                    // Cancel undoes the 2-px nudges made by openQuitDialog on slots 17 and 18 and
                    // by the confirm press on slots 11 and 12, hides the dialog, and resumes row
                    // handling with end still selected.
                    buttons[17].setPosition(buttons[17].positionX - 2, buttons[17].positionY - 2);
                    buttons[18].setPosition(buttons[18].positionX - 2, buttons[18].positionY - 2);
                    buttons[11].setPosition(buttons[11].positionX - 2, buttons[11].positionY - 2);
                    buttons[12].setPosition(buttons[12].positionX - 2, buttons[12].positionY - 2);
                    dialogBackground.setVisible(false);
                    buttons[8].setVisible(false);
                    state = 1;
                }
                return true;

            case 99:
                // Reached from confirmSelection or a failed load; the scene switches once
                // fadeState is 2.
                if (layer.fadeState == 2) {
                    canvas.setScene(nextScene);
                }
                return true;

            default:
                return true;
        }
        return true;
    }

    public final void onHide(GameContext canvas) {
        // Walks the slots from 19 down to 0, removing each set node from the layer and clearing
        // it; empty slots are skipped.
        for (int idx = 19; idx >= 0; idx--) {
            if (buttons[idx] != null) {
                canvas.layer.removeChild(buttons[idx]);
                buttons[idx] = null;
            }
        }
        quitMessage = null;
        // Errors from release are ignored, so the loader reference is still cleared.
        try {
            resourceLoader.release();
        } catch (Exception ex) {
        }
        resourceLoader = null;
    }

    /**
     * Shows one image per level (0 shows slot 6, 1 shows 4, 2 shows 3 and 3 shows 2); any other
     * value leaves all four hidden.
     */
    private void highlightOption(int option) {
        buttons[2].setVisible(false);
        buttons[3].setVisible(false);
        buttons[4].setVisible(false);
        buttons[6].setVisible(false);
        switch (option) {
            case 0:
                buttons[6].setVisible(true);
                break;
            case 1:
                buttons[4].setVisible(true);
                break;
            case 2:
                buttons[3].setVisible(true);
                break;
            case 3:
                buttons[2].setVisible(true);
                break;
        }
    }

    /**
     * On shows slot 5 and hides 7; off does the reverse.
     */
    private void setHighlight(boolean on) {
        if (!on) {
            buttons[5].setVisible(false);
            buttons[7].setVisible(true);
        } else {
            buttons[5].setVisible(true);
            buttons[7].setVisible(false);
        }
    }

    /**
     * In row 2, choice 0 shows the end image and puts cursor 15 at x 68, and choice 1 shows slot
     * 14 with cursor 16 at the row's x. Rows 0 and 1 place cursor 15 30 px left of cursor 16.
     * Positions are read from selectedRow; e.g. row 1 with a 240-px parent puts 15 at (23, 108)
     * and 16 at (53, 108).
     */
    private void moveCursor(int choice, int row) {
        if (row == 2) {
            if (choice == 0) {
                buttons[18].setVisible(true);
                buttons[14].setVisible(false);
                buttons[15].setVisible(true);
                buttons[15].setPosition(68 - buttons[0].getWidth() / 2, rowY[selectedRow]);
                buttons[16].setVisible(false);
            } else {
                buttons[14].setVisible(true);
                buttons[18].setVisible(false);
                buttons[15].setVisible(false);
                buttons[15].setPosition(rowX[selectedRow] - 30 - buttons[0].getWidth() / 2, rowY[selectedRow]);
                buttons[16].setVisible(true);
                buttons[16].setPosition(rowX[selectedRow] - buttons[0].getWidth() / 2, rowY[selectedRow]);
            }
        } else {
            buttons[14].setVisible(false);
            buttons[15].setVisible(true);
            buttons[18].setVisible(false);
            buttons[15].setPosition(rowX[selectedRow] - 30 - buttons[0].getWidth() / 2, rowY[selectedRow]);
            buttons[16].setPosition(rowX[selectedRow] - buttons[0].getWidth() / 2, rowY[selectedRow]);
        }
    }

    /**
     * Forces the cursor onto back, nudges both i_back.gif images 2 px, plays se_004, and starts
     * the fade-out that state 99 waits on.
     */
    private void confirmSelection(FadeLayer layer) {
        selectedRow = 2;
        backSelected = 1;
        moveCursor(backSelected, selectedRow);
        buttons[13].setPosition(buttons[13].positionX + 2, buttons[13].positionY + 2);
        buttons[14].setPosition(buttons[14].positionX + 2, buttons[14].positionY + 2);
        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
        state = 99;
        layer.startFade(0);
    }

    /**
     * Forces the cursor onto end, shows the rectangle and dialog with choice 1 preselected, nudges
     * the end images 2 px (undone on cancel in state 4), and enters state 2.
     */
    private void openQuitDialog() {
        selectedRow = 2;
        backSelected = 0;
        moveCursor(backSelected, selectedRow);
        dialogBackground.setVisible(true);
        buttons[8].setVisible(true);
        selectedChoice = 1;
        buttons[19].setPosition(103, 51);
        buttons[10].setVisible(false);
        buttons[12].setVisible(true);
        buttons[17].setPosition(buttons[17].positionX + 2, buttons[17].positionY + 2);
        buttons[18].setPosition(buttons[18].positionX + 2, buttons[18].positionY + 2);
        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
        state = 2;
    }
}
