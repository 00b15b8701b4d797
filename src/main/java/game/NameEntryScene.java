/*
 * Builds and runs a kana name entry screen on top of KanaInputScreen, filling and reading its
 * shared arrays (sprites, highlights, slotItems, kanaTable and the position tables).
 * newNameEntryScene creates the scene through buildScene, which loads images and places the
 * keyboards, buttons, highlight rectangles and name slots for the given level. Each key press goes
 * to onKey, which moves the cursor between the kana grid, the button row and the confirm button,
 * edits inputText through appendChar and deleteChar, and checks the name on confirm. refreshItems
 * then places the visible highlight from that state and springs pressed buttons back, updateFade
 * steps the hide and show sequence, and release tears the scene down.
 */
package game;

/**
 * Name entry screen. pageIndex is 0 for the opening popup, 1 for input and 2 for the rejection
 * popup. selectedIndex is 0 for the kana grid, 1 for the function button row and 2 for the confirm
 * button. On the grid, cursorRow is the row and cursorColumns[0] the column. On the button row,
 * cursorColumns[1] runs 0..4: 0-2 switch keyboards, 3 is space and 4 is delete.
 */
public final class NameEntryScene extends KanaInputScreen {
    /**
     * Index into highlights of the rectangle that selectCursor last made visible. refreshItems
     * moves that rectangle over the grid cell when the grid is selected.
     */
    private int highlightIndex;
    /**
     * Number of refreshItems calls since typed was set. When it passes 3, refreshItems restores
     * the button positions and sets it back to 0.
     */
    private int frameCount = 0;
    /**
     * Set by every key press that onKey accepts, and cleared by refreshItems once the buttons are
     * laid out again. onKey does not reset frameCount, so further presses inside that window do
     * not lengthen it.
     */
    private boolean typed = false;

    /**
     * confirm turns on the reserved name check. A non-empty initialText opens the scene on page 0
     * with that text in the popup, which the action key dismisses. A null or "" initialText leaves
     * the scene on the input page that buildScene set.
     */
    public static NameEntryScene newNameEntryScene(
            GameContext game, int level, boolean shift, int initialLen, boolean confirm, String initialText) {
        NameEntryScene s = buildScene(game, level, shift, initialLen);
        // rejectReserved is read only by the two confirm paths in onKey.
        s.rejectReserved = confirm;
        if (initialText != null && !initialText.equals("")) {
            // Every text this class gives to parseText ends with "[end]".
            s.sprites[16].setVisible(true);
            ((MarkupText) s.popupText).parseText(initialText.concat("[end]"));
            s.pageIndex = 0;
        }
        return s;
    }

    /**
     * Builds the scene in a fixed order: state fields, images and sprites, highlights, children,
     * level, name slots, the level 3+ text boxes, and then the cursor. level selects which of
     * sprites[1..7] is shown and which kanaTable page is used. shift decides whether the keyboard
     * switch and space buttons are shown. A positive initialLen can shorten the name.
     */
    private static NameEntryScene buildScene(GameContext game, int level, boolean shift, int initialLen) {
        NameEntryScene s = new NameEntryScene();
        // Input starts enabled on page 1, with the cursor on grid row 0, column 0.
        s.inputEnabled = true;
        s.pageIndex = 1;
        s.cursorRow = 0;
        s.selectedIndex = 0;
        s.cursorColumns[0] = 0;
        s.inputText = "";
        s.confirmedName = "";
        s.frameCount = 0;
        s.typed = false;
        // Forced true so that setLevel, which does nothing without shiftFlag, always applies level.
        // The real shift value is assigned after setLevel.
        s.shiftFlag = true;
        s.rejectReserved = false;

        // Indices 1-3 and 4-7 are the seven keyboard images that setLevel toggles. Index 8 is the
        // frame that is hidden from level 3 on, and 9 is only a template for the text boxes.
        // Indices 10-15 are the buttons: 10-12 switch keyboards, 13 confirm, 14 delete and 15
        // space.
        String[] imageList = {
            "bg_hanyou.jpg", "key0.gif", "key1.gif", "key2.gif", "nazo_key0.gif", "nazo_key1.gif",
            "nazo_key2.gif", "nazo_key3.gif", "key_waku0.gif", "nazo_textbox.gif", "p_key0.gif", "p_key1.gif",
            "p_key2.gif", "p_key3.gif", "p_key4.gif", "p_key5.gif"
        };
        // sprites[i] is built from imageList[i] for i 0..15, so this list's order must match the
        // sprites indices used below.
        s.imageLoader.load(imageList);

        // Create sprites array entries (base offset 0)
        for (int i = 0; i < 17; i++) {
            // Index 16 is the popup window. It comes from GameContext.resources, not from this
            // scene's imageLoader.
            if (i == 16) {
                s.sprites[0 + i] = FrameSprite.createFromImage(
                        GameContext.resources.getImage("win_small2.gif"));
            } else {
                s.sprites[0 + i] = FrameSprite.createFromImage(
                        s.imageLoader.getImage(imageList[i]));
            }
        }

        // Cursor highlight rectangles
        s.highlights[0] = RectShape.createRect(s.highlightSizes[0][0], s.highlightSizes[0][1], 0, 255, 0, 0, 128);
        // highlights[0] is the grid cursor, 1-3 cover the keyboard switch buttons, 4 covers space,
        // 5 delete, 6 confirm, and 7 is the grid cursor from level 5 on. Highlights 1-3 share
        // highlightSizes[1], and 4-5 share highlightSizes[2].
        s.highlights[1] = RectShape.createRect(s.highlightSizes[1][0], s.highlightSizes[1][1], 0, 255, 0, 0, 128);
        s.highlights[2] = RectShape.createRect(s.highlightSizes[1][0], s.highlightSizes[1][1], 0, 255, 0, 0, 128);
        s.highlights[3] = RectShape.createRect(s.highlightSizes[1][0], s.highlightSizes[1][1], 0, 255, 0, 0, 128);
        s.highlights[4] = RectShape.createRect(s.highlightSizes[2][0], s.highlightSizes[2][1], 0, 255, 0, 0, 128);
        s.highlights[5] = RectShape.createRect(s.highlightSizes[2][0], s.highlightSizes[2][1], 0, 255, 0, 0, 128);
        s.highlights[6] = RectShape.createRect(s.highlightSizes[3][0], s.highlightSizes[3][1], 0, 255, 0, 0, 128);
        s.highlights[7] = RectShape.createRect(s.highlightSizes[4][0], s.highlightSizes[4][1], 0, 255, 0, 0, 128);

        // Add buttons to scene
        s.addChild(s.sprites[0]);
        // Keyboards 1-3 share spritePositions[0], and keyboards 4-5 share spritePositions[1],
        // because setLevel leaves only one keyboard visible at a time.
        s.addChildAt(s.sprites[1], s.spritePositions[0][0], s.spritePositions[0][1]);
        s.addChildAt(s.sprites[2], s.spritePositions[0][0], s.spritePositions[0][1]);
        s.addChildAt(s.sprites[3], s.spritePositions[0][0], s.spritePositions[0][1]);
        s.addChildAt(s.sprites[4], s.spritePositions[1][0], s.spritePositions[1][1]);
        s.addChildAt(s.sprites[5], s.spritePositions[1][0], s.spritePositions[1][1]);
        s.addChildAt(s.sprites[6], s.spritePositions[2][0], s.spritePositions[2][1]);
        s.addChildAt(s.sprites[7], s.spritePositions[3][0], s.spritePositions[3][1]);
        // These coordinates for highlights 1-6 are only starting points. selectCursor moves each
        // of them next to its button whenever it runs.
        s.addChildAt(s.highlights[1], 8, 150);
        s.addChildAt(s.highlights[2], 57, 150);
        s.addChildAt(s.highlights[3], 106, 150);
        s.addChildAt(s.highlights[4], 164, 150);
        s.addChildAt(s.highlights[5], 238, 150);
        s.addChildAt(s.highlights[6], 118, 190);
        s.addChildAt(s.sprites[8], s.spritePositions[4][0], s.spritePositions[4][1]);
        s.addChildAt(s.sprites[10], s.spritePositions[5][0], s.spritePositions[5][1]);
        s.addChildAt(s.sprites[11], s.spritePositions[6][0], s.spritePositions[6][1]);
        s.addChildAt(s.sprites[12], s.spritePositions[7][0], s.spritePositions[7][1]);
        s.addChildAt(s.sprites[14], s.spritePositions[9][0], s.spritePositions[9][1]);
        s.addChildAt(s.highlights[0], s.gridXs[0], s.gridYs[0]);

        // From level 3 the delete button sits at spritePositions[11]. layoutButtons and both
        // delete presses apply the same rule.
        if (level >= 3) {
            s.sprites[14].setPosition(s.spritePositions[11][0], s.spritePositions[11][1]);
        }

        s.addChildAt(s.sprites[13], s.spritePositions[10][0], s.spritePositions[10][1]);
        s.addChildAt(s.sprites[15], s.spritePositions[8][0], s.spritePositions[8][1]);
        // The popup window sits at popupPositions[0] and is hidden below until a message needs it.
        s.addChildAt(s.sprites[16], s.popupPositions[0][0], s.popupPositions[0][1]);

        // Message text inside the popup window
        s.popupText = MarkupText.create("");
        s.sprites[16].addChildAt(s.popupText, s.popupTextPositions[0][0], s.popupTextPositions[0][1]);
        s.sprites[16].setVisible(false);

        // Set level and shift based on parameters
        s.setLevel(level);
        s.shiftFlag = shift;
        if (level >= 3) {
            s.highlights[5].setPosition(237, 190);
        }
        // highlights[7] is the grid cursor from level 5 on. refreshItems replaces this starting
        // point with the grid cell position.
        s.addChildAt(s.highlights[7], 44, 70);

        // Create name slots
        // One label per character. The cursor stays centred on whichever slot it occupies.
        for (int i = 0; i < s.slotCount; i++) {
            // Labels are created for the full slotCount before slotCount may be reduced below, so
            // slotItems can hold more labels than the name may use. reset clears all of them.
            KanaInputScreen.addSlot(s, i);
            ((TextLabel) s.slotItems[i]).setAlign(1);
        }

        // Without shift, the three keyboard switch buttons and the space button are hidden,
        // leaving only delete and confirm. onKey and adjustPosition then route the cursor around
        // the missing buttons.
        if (!s.shiftFlag) {
            s.sprites[10].setVisible(false);
            s.sprites[11].setVisible(false);
            s.sprites[12].setVisible(false);
            s.sprites[15].setVisible(false);
        }

        // From level 3, up to 4 framed boxes are laid out by boxXs[initialLen - 1]. For
        // example, initialLen 2 places boxes 0 and 1 with their labels, and leaves boxes 2 and 3
        // hidden at the boxXs[3] spots. With initialLen 0 all 4 boxes are shown, as lower
        // levels keep their full slot count.
        if (level >= 3) {
            if (initialLen == 0) {
                initialLen = 4;
            }
            for (int i = 0; i < 4; i++) {
                s.sprites[8].setVisible(false);
                if (i < initialLen) {
                    // sprites[9] is never added to the scene itself. Every box is a copy of it.
                    s.textBoxes[i] = FrameSprite.copyOf((FrameSprite) s.sprites[9]);
                    s.addChildAt(s.textBoxes[i], boxXs[initialLen - 1][i], boxY);
                    // Label i sits 7 pixels plus labelOffsetX to the right of box i, at height
                    // labelY.
                    s.addChildAt(s.slotItems[i], 7 + boxXs[initialLen - 1][i] + labelOffsetX, labelY);
                    s.textBoxes[i].setVisible(true);
                } else if (i < 4) {
                    // Unused boxes are still created, in the four box layout, so all four
                    // textBoxes entries are filled at level 3 and above.
                    s.textBoxes[i] = FrameSprite.copyOf((FrameSprite) s.sprites[9]);
                    s.addChildAt(s.textBoxes[i], boxXs[3][i], boxY);
                    s.textBoxes[i].setVisible(false);
                }
            }
            // slotCount here ends in the range 1..4, and appendChar uses it to cap the name
            // length.
            s.slotCount = initialLen;
        } else if (initialLen > 0 && initialLen < s.slotCount) {
            s.slotCount = initialLen;
        }

        KanaInputScreen.addCursor(s);
        ((TextLabel) s.cursorItem).setAlign(1);
        return s;
    }

    /**
     * Clears the typed name and returns to the input page. Cursor row and column and inputEnabled are
     * left as they are.
     */
    public final void reset() {
        // The error page uses this to return to input. The action key there calls reset after
        // hiding the popup.
        this.pageIndex = 1;
        this.cursorRow = 0;
        // Every label is cleared, including those beyond a reduced slotCount. deleteChar only
        // rewrites up to slotCount.
        if (this.slotItems != null) {
            for (int i = 0; i < this.slotItems.length; i++) {
                ((TextLabel) this.slotItems[i]).setText("");
            }
        }
        this.inputText = "";
        this.confirmedName = "";
        // No spring back is left pending. A button drawn pressed stays shifted until activate
        // runs, or until a later key press leads refreshItems to call layoutButtons.
        this.frameCount = 0;
        this.typed = false;
    }

    /**
     * Puts buttons 10-15 back at their resting spritePositions. This undoes the one pixel down and
     * right shift that onKey applies on a press. From level 3 on, delete rests at
     * spritePositions[11], matching buildScene.
     */
    private void layoutButtons() {
        this.sprites[10].setPosition(this.spritePositions[5][0], this.spritePositions[5][1]);
        this.sprites[11].setPosition(this.spritePositions[6][0], this.spritePositions[6][1]);
        this.sprites[12].setPosition(this.spritePositions[7][0], this.spritePositions[7][1]);
        this.sprites[13].setPosition(this.spritePositions[10][0], this.spritePositions[10][1]);
        this.sprites[14].setPosition(this.spritePositions[9][0], this.spritePositions[9][1]);
        if (this.level >= 3) {
            this.sprites[14].setPosition(this.spritePositions[11][0], this.spritePositions[11][1]);
        }
        this.sprites[15].setPosition(this.spritePositions[8][0], this.spritePositions[8][1]);
    }

    /**
     * Shows only the keyboard image sprites[1 + level] and stores level, which indexes kanaTable
     * and the grid layout arrays. level must be 0..6 so that the shown sprite is one of the seven
     * just hidden. Nothing changes while shiftFlag is false, so without shift the keyboard stays
     * as buildScene set it.
     */
    private void setLevel(int level) {
        if (this.shiftFlag) {
            for (int i = 0; i < 7; i++) {
                this.sprites[1 + i].setVisible(false);
            }
            this.sprites[1 + level].setVisible(true);
            this.level = level;
        }
    }

    /**
     * Shows only highlights[index] and records it in highlightIndex. Highlights 1-6 are then
     * placed one pixel up and left of their buttons, so they follow each button between its
     * pressed and resting positions. For example, a button at (100, 150) gets its highlight at
     * (99, 149).
     */
    private void selectCursor(int index) {
        for (int i = 0; i < 8; i++) {
            this.highlights[i].setVisible(false);
        }
        this.highlightIndex = index;
        this.highlights[index].setVisible(true);
        this.highlights[1].setPosition(this.sprites[10].positionX - 1, this.sprites[10].positionY - 1);
        this.highlights[2].setPosition(this.sprites[11].positionX - 1, this.sprites[11].positionY - 1);
        this.highlights[3].setPosition(this.sprites[12].positionX - 1, this.sprites[12].positionY - 1);
        this.highlights[4].setPosition(this.sprites[15].positionX - 1, this.sprites[15].positionY - 1);
        this.highlights[5].setPosition(this.sprites[14].positionX - 1, this.sprites[14].positionY - 1);
        this.highlights[6].setPosition(this.sprites[13].positionX - 1, this.sprites[13].positionY - 1);
    }

    /**
     * Maps the cursor between the grid and the button row. With shift, dir 1 turns grid column
     * cursorColumns[0] into button column cursorColumns[1]: 0-2 give 0, 3-5 give 1, 6-8 give 2,
     * 9-12 give 3, and 13 and above give 4. Any other dir maps back to the grid: 0 gives 1, 1
     * gives 4, 2 gives 7, 3 gives 10, and 4 gives 14. For example, grid column 7 maps to button 2,
     * which maps back to column 7.
     */
    private void adjustPosition(int dir) {
        if (dir == 1) {
            if (this.shiftFlag) {
                if (this.cursorColumns[0] < 3) {
                    this.cursorColumns[1] = 0;
                } else if (this.cursorColumns[0] < 6) {
                    this.cursorColumns[1] = 1;
                } else if (this.cursorColumns[0] < 9) {
                    this.cursorColumns[1] = 2;
                } else if (this.cursorColumns[0] < 13) {
                    this.cursorColumns[1] = 3;
                } else {
                    this.cursorColumns[1] = 4;
                }
            } else {
                // Without shift only delete remains in the row, so the button column is always 4.
                // Grid columns below 13 select confirm instead, so column 5 lands on confirm.
                // Columns 13 and above keep whatever selection the caller set: Down reaches
                // delete, Up reaches confirm.
                this.cursorColumns[1] = 4;
                if (this.cursorColumns[0] < 13) {
                    this.selectedIndex = 2;
                }
            }
        } else {
            if (this.cursorColumns[1] == 0) {
                this.cursorColumns[0] = 1;
            } else if (this.cursorColumns[1] == 1) {
                this.cursorColumns[0] = 4;
            } else if (this.cursorColumns[1] == 2) {
                this.cursorColumns[0] = 7;
            } else if (this.cursorColumns[1] == 3) {
                this.cursorColumns[0] = 10;
            } else if (this.cursorColumns[1] == 4) {
                this.cursorColumns[0] = 14;
            }
        }
    }

    /**
     * Ignored while inputEnabled is false, which is set after a non-empty name is accepted. Key codes:
     * 0 up, 1 down, 2 left, 3 right, 4 action, 5 confirm, 6 delete. Every key sets typed, so
     * pressed buttons spring back a few frames later.
     */
    public final void onKey(int key) {
        if (this.inputEnabled) {
            this.typed = true;
            switch (this.pageIndex) {
                case 0: // Message page
                    // Only the action key closes the opening popup. Other keys do nothing here but
                    // still set typed.
                    if (key == 4) {
                        this.sprites[16].setVisible(false);
                        this.pageIndex = 1;
                    }
                    break;
                    
                case 1: // Input page
                    switch (key) {
                        case 0: // Up
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            switch (this.selectedIndex) {
                                case 0:
                                    this.cursorRow--;
                                    // Moving up past the top grid row wraps to the confirm button.
                                    // The button column is derived from the grid column for later
                                    // moves.
                                    if (this.cursorRow < 0) {
                                        this.selectedIndex = 2;
                                        adjustPosition(1);
                                    }
                                    break;
                                case 1:
                                    // From the button row, Up enters the last grid row. The column
                                    // is clamped to that row's last cell, so column 9 on a row of
                                    // 6 cells becomes 5.
                                    this.cursorRow = kanaTable[this.level].length - 1;
                                    this.selectedIndex = 0;
                                    if (this.cursorColumns[this.selectedIndex] >= kanaTable[this.level][this.cursorRow].length - 1) {
                                        this.cursorColumns[this.selectedIndex] = kanaTable[this.level][this.cursorRow].length - 1;
                                    }
                                    break;
                                case 2:
                                    // With shift, the button row lies between the grid and
                                    // confirm. Without shift, Up goes from confirm straight to the
                                    // grid.
                                    if (this.shiftFlag) {
                                        this.selectedIndex = 1;
                                    } else {
                                        this.cursorRow = kanaTable[this.level].length - 1;
                                        this.selectedIndex = 0;
                                        if (this.cursorColumns[this.selectedIndex] >= kanaTable[this.level][this.cursorRow].length - 1) {
                                            this.cursorColumns[this.selectedIndex] = kanaTable[this.level][this.cursorRow].length - 1;
                                        }
                                        // "｜" marks a separator cell that is skipped
                                        if (kanaTable[this.level][this.cursorRow][this.cursorColumns[this.selectedIndex]].equals("｜")) {
                                            // Steps up past at most two separator rows in this
                                            // column.
                                            this.cursorRow--;
                                            if (kanaTable[this.level][this.cursorRow][this.cursorColumns[this.selectedIndex]].equals("｜")) {
                                                this.cursorRow--;
                                            }
                                        }
                                    }
                                    break;
                            }
                            break;
                            
                        case 1: // Down
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            switch (this.selectedIndex) {
                                case 0:
                                    this.cursorRow++;
                                    // Moving down past the bottom grid row goes to the button row,
                                    // with the column mapped by adjustPosition.
                                    if (this.cursorRow >= kanaTable[this.level].length) {
                                        this.selectedIndex = 1;
                                        adjustPosition(1);
                                    } else {
                                        // A column past the end of a shorter row is clamped to
                                        // that row's last cell.
                                        if (this.cursorColumns[this.selectedIndex] >= kanaTable[this.level][this.cursorRow].length - 1) {
                                            this.cursorColumns[this.selectedIndex] = kanaTable[this.level][this.cursorRow].length - 1;
                                        } else if (kanaTable[this.level][this.cursorRow][this.cursorColumns[this.selectedIndex]].equals("｜")) {
                                            this.cursorColumns[this.selectedIndex]++;
                                            this.selectedIndex = 1;
                                            adjustPosition(1);
                                        }
                                    }
                                    break;
                                case 1:
                                    // Down cycles from the grid to the button row, then to
                                    // confirm, then back to grid row 0 with the column clamped.
                                    this.selectedIndex = 2;
                                    break;
                                case 2:
                                    this.cursorRow = 0;
                                    this.selectedIndex = 0;
                                    if (this.cursorColumns[this.selectedIndex] >= kanaTable[this.level][this.cursorRow].length - 1) {
                                        this.cursorColumns[this.selectedIndex] = kanaTable[this.level][this.cursorRow].length - 1;
                                    }
                                    break;
                            }
                            break;
                            
                        case 2: // Left
                            // Left does nothing on the confirm button, so it plays no sound there.
                            if (this.selectedIndex != 2) {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            }
                            switch (this.selectedIndex) {
                                case 0:
                                    this.cursorColumns[this.selectedIndex]--;
                                    if (this.cursorColumns[this.selectedIndex] < 0) {
                                        // Moving left past column 0 wraps to the row's last cell.
                                        // A single separator is then stepped over.
                                        this.cursorColumns[this.selectedIndex] = kanaTable[this.level][this.cursorRow].length - 1;
                                    }
                                    if (kanaTable[this.level][this.cursorRow][this.cursorColumns[this.selectedIndex]].equals("｜")) {
                                        this.cursorColumns[this.selectedIndex]--;
                                    }
                                    break;
                                case 1:
                                    // With shift, Left wraps the button column from 0 to 4, and
                                    // the grid column is derived again so that Up and Down return
                                    // to a matching cell. Without shift, Left moves from delete to
                                    // confirm.
                                    if (this.shiftFlag) {
                                        this.cursorColumns[this.selectedIndex]--;
                                        if (this.cursorColumns[this.selectedIndex] < 0) {
                                            this.cursorColumns[this.selectedIndex] = 4;
                                        }
                                        adjustPosition(0);
                                    } else {
                                        this.selectedIndex = 2;
                                    }
                                    break;
                            }
                            break;
                            
                        case 3: // Right
                            // Below level 3, Right is silent on confirm. From level 3 on, it is
                            // silent on the button row, where refreshItems pins the column to
                            // delete.
                            if (this.selectedIndex != 2 && this.level < 3) {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            } else if (this.selectedIndex != 1 && this.level >= 3) {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            }
                            if (this.selectedIndex == 0) {
                                // Moving right past the last cell wraps to column 0. A single
                                // separator is then stepped over.
                                this.cursorColumns[this.selectedIndex]++;
                                if (this.cursorColumns[this.selectedIndex] >= kanaTable[this.level][this.cursorRow].length) {
                                    this.cursorColumns[this.selectedIndex] = 0;
                                }
                                if (kanaTable[this.level][this.cursorRow][this.cursorColumns[this.selectedIndex]].equals("｜")) {
                                    this.cursorColumns[this.selectedIndex]++;
                                }
                            } else if (this.shiftFlag) {
                                if (this.selectedIndex == 1) {
                                    this.cursorColumns[this.selectedIndex]++;
                                    if (this.cursorColumns[this.selectedIndex] >= 5) {
                                        this.cursorColumns[this.selectedIndex] = 0;
                                    }
                                    adjustPosition(0);
                                }
                            } else if (this.selectedIndex == 2) {
                                this.selectedIndex = 1;
                                adjustPosition(0);
                            }
                            break;
                            
                        case 4: // Action
                            switch (this.selectedIndex) {
                                case 0:
                                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                    String ch = null;
                                    // Cells marked ENCODE_1 or ENCODE_2 are built from two-byte
                                    // Shift_JIS sequences rather than taken from the table. If the
                                    // conversion throws, nothing is appended.
                                    if (kanaTable[this.level][this.cursorRow][this.cursorColumns[this.selectedIndex]].equals("ENCODE_1")) {
                                        byte[] bytes = {(byte) 0x81, (byte) 0x60};
                                        try {
                                            ch = new String(bytes, "SJIS");
                                            appendChar(ch);
                                        } catch (Exception e) {}
                                    } else if (kanaTable[this.level][this.cursorRow][this.cursorColumns[this.selectedIndex]].equals("ENCODE_2")) {
                                        byte[] bytes = {(byte) 0x81, (byte) 0x7c};
                                        try {
                                            ch = new String(bytes, "SJIS");
                                            appendChar(ch);
                                        } catch (Exception e) {}
                                    } else {
                                        appendChar(kanaTable[this.level][this.cursorRow][this.cursorColumns[this.selectedIndex]]);
                                    }
                                    break;
                                case 1:
                                    // Buttons 0-2 switch keyboards. sprites[10 + n] is drawn
                                    // pressed at spritePositions[5 + n] + 1 until layoutButtons
                                    // restores it.
                                    if (this.cursorColumns[this.selectedIndex] < 3) {
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                        // Switching keyboards also changes which kanaTable page
                                        // the grid cursor indexes.
                                        setLevel(this.cursorColumns[this.selectedIndex]);
                                        this.sprites[10 + this.cursorColumns[this.selectedIndex]].setPosition(
                                            this.spritePositions[5 + this.cursorColumns[this.selectedIndex]][0] + 1,
                                            this.spritePositions[5 + this.cursorColumns[this.selectedIndex]][1] + 1);
                                    } else if (this.cursorColumns[this.selectedIndex] == 3) {
                                        // Button 3 is space: it is drawn pressed and appends one
                                        // character.
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                        this.sprites[15].setPosition(this.spritePositions[8][0] + 1, this.spritePositions[8][1] + 1);
                                        appendSpace();
                                    } else if (this.cursorColumns[this.selectedIndex] == 4) {
                                        // Button 4 is delete. The pressed offset is taken from its
                                        // level dependent resting position.
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                                        deleteChar();
                                        this.sprites[14].setPosition(this.spritePositions[9][0] + 1, this.spritePositions[9][1] + 1);
                                        if (this.level >= 3) {
                                            this.sprites[14].setPosition(this.spritePositions[11][0] + 1, this.spritePositions[11][1] + 1);
                                        }
                                    }
                                    break;
                                case 2:
                                    // A name is rejected only when rejectReserved is set and the name
                                    // equals an entry of reservedNames. An empty name passes, but
                                    // only clears the confirmed name and keeps input open.
                                    boolean valid = true;
                                    for (int i = 0; i < KanaInputScreen.reservedNames.length; i++) {
                                        if (KanaInputScreen.reservedNames[i].equals(this.inputText) && this.rejectReserved) {
                                            valid = false;
                                            break;
                                        }
                                    }
                                    // A valid non-empty name disables input. refreshItems enables
                                    // it again once fadeState is non-zero, and activate can as
                                    // well.
                                    if (valid) {
                                        if (!this.inputText.equals("")) {
                                            if (this.level < 3) {
                                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_002.mld"), 100, 0);
                                            } else {
                                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                            }
                                            this.inputEnabled = false;
                                        }
                                        // confirmedName is set even for an empty name, which
                                        // clears any earlier confirmed name.
                                        this.confirmedName = this.inputText;
                                        this.sprites[13].setPosition(this.spritePositions[10][0] + 1, this.spritePositions[10][1] + 1);
                                    } else {
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_002.mld"), 100, 0);
                                        // The rejection shows the popup and switches to page 2,
                                        // where only the action key has an effect.
                                        this.sprites[16].setVisible(true);
                                        // The message x is fixed at 22, and y comes from
                                        // popupTextPositions[1].
                                        this.popupText.setPosition(22, this.popupTextPositions[1][1]);
                                        ((MarkupText) this.popupText).parseText("その名前はつかえません…。[end]");
                                        this.pageIndex = 2;
                                    }
                                    break;
                            }
                            break;
                            
                        case 5: // Confirm
                            // Key 5 moves the selection to confirm and runs the same check as the
                            // action key there, from any cursor position. Only the message text
                            // and its x position of 32 differ.
                            this.selectedIndex = 2;
                            boolean valid = true;
                            for (int i = 0; i < KanaInputScreen.reservedNames.length; i++) {
                                if (KanaInputScreen.reservedNames[i].equals(this.inputText) && this.rejectReserved) {
                                    valid = false;
                                    break;
                                }
                            }
                            if (valid) {
                                if (!this.inputText.equals("")) {
                                    if (this.level < 3) {
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_002.mld"), 100, 0);
                                    } else {
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                    }
                                    this.inputEnabled = false;
                                }
                                this.confirmedName = this.inputText;
                                this.sprites[13].setPosition(this.spritePositions[10][0] + 1, this.spritePositions[10][1] + 1);
                            } else {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_002.mld"), 100, 0);
                                this.sprites[16].setVisible(true);
                                this.popupText.setPosition(32, this.popupTextPositions[1][1]);
                                ((MarkupText) this.popupText).parseText("その名前は使えません…。[end]");
                                this.pageIndex = 2;
                            }
                            break;
                            
                        case 6: // Delete
                            // Key 6 deletes from anywhere on the input page, just like the delete
                            // button, and draws that button pressed.
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                            deleteChar();
                            this.sprites[14].setPosition(this.spritePositions[9][0] + 1, this.spritePositions[9][1] + 1);
                            if (this.level >= 3) {
                                this.sprites[14].setPosition(this.spritePositions[11][0] + 1, this.spritePositions[11][1] + 1);
                            }
                            break;
                    }
                    break;
                    
                case 2: // Error page
                    // Dismissing the rejection popup clears the typed name through reset and
                    // returns to page 1.
                    if (key == 4) {
                        this.sprites[16].setVisible(false);
                        reset();
                    }
                    break;
            }
        }
    }

    /**
     * Returns the name stored by the last confirm that passed the check. It is empty after reset,
     * clearName or release, or after a confirm with nothing typed.
     */
    public final String getConfirmedName() {
        return this.confirmedName;
    }

    /**
     * Empties the confirmed name.
     */
    public final void clearName() {
        this.confirmedName = "";
    }

    /**
     * Adds ch to inputText. When the name already has slotCount characters, ch replaces the last
     * one. Only the label at the last position is updated, and it shows the final character of the
     * text. For example, with slotCount 4, "ABCD" plus "E" gives "ABCE", and slot 3 shows "E".
     */
    private void appendChar(String ch) {
        if (this.inputText.length() < this.slotCount) {
            this.inputText = new StringBuffer().append(this.inputText).append(ch).toString();
        } else {
            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append(ch).toString();
        }
        ((TextLabel) this.slotItems[this.inputText.length() - 1]).setText(
            this.inputText.substring(this.inputText.length() - 1, this.inputText.length()));
    }

    private void appendSpace() {
        // The space is a full-width space character, so it takes one slot like any kana.
        appendChar("　");
    }

    /**
     * Drops the last character, then rewrites labels 0..slotCount-1 from the remaining text and
     * blanks the rest. Empty text leaves the labels as they are.
     */
    private void deleteChar() {
        if (this.inputText.length() != 0) {
            if (this.inputText.length() == 1) {
                this.inputText = "";
            } else {
                this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
            }
            for (int i = 0; i < this.slotCount; i++) {
                if (i < this.inputText.length()) {
                    ((TextLabel) this.slotItems[i]).setText(this.inputText.substring(i, i + 1));
                } else {
                    ((TextLabel) this.slotItems[i]).setText("");
                }
            }
        }
    }

    protected final void refreshItems() {
        // Reads the state that onKey left and updates the display from it.
        updateCursor();
        // Pressed buttons spring back on the fourth call after a key press. Calls 1-3 raise
        // frameCount to 1, 2 and 3. Call 4 makes it 4, which is above 3, so layoutButtons runs and
        // frameCount returns to 0.
        if (this.typed) {
            this.frameCount++;
            if (this.frameCount > 3) {
                layoutButtons();
                this.typed = !this.typed;
                this.frameCount = 0;
            }
        }
        if (this.fadeState != 0) {
            // Any fade in progress enables input again, including after a confirm turned it off.
            this.inputEnabled = true;
        }
        switch (this.selectedIndex) {
            case 0:
                // From level 5 on, the grid cursor uses highlights[7] instead of highlights[0].
                if (this.level >= 5) {
                    selectCursor(7);
                } else {
                    selectCursor(0);
                }
                // Grid cursor x = gridXs[level] + column * columnSpacings[level], and y =
                // gridYs[level] + row * rowSpacings[level]. Column 2, row 1 gives gridXs + 2 *
                // columnSpacings and gridYs + rowSpacings.
                this.highlights[this.highlightIndex].setPosition(
                    this.gridXs[this.level] + this.cursorColumns[this.selectedIndex] * this.columnSpacings[this.level],
                    this.gridYs[this.level] + this.cursorRow * this.rowSpacings[this.level]);
                break;
            case 1:
                if (this.level >= 3) {
                    // From level 3 on, the button row offers only delete, so the column is held at
                    // 4. Button column n uses highlights[n + 1], so column 0 gives highlights[1]
                    // and column 4 gives highlights[5].
                    this.cursorColumns[this.selectedIndex] = 4;
                }
                selectCursor(this.cursorColumns[this.selectedIndex] + 1);
                break;
            case 2:
                // The confirm button uses highlights[6].
                selectCursor(6);
                break;
        }
    }

    /**
     * Steps the fade by one state per call. State 1 hides the scene and moves to 2, and 2 moves to
     * 0. State 3 counts fadeElapsed up until it equals fadeDuration, then state 4 shows the scene
     * and returns to 0. For example, fadeDuration 3 with fadeElapsed starting at 0 takes three
     * calls in state 3 and one in state 4.
     */
    protected final void updateFade() {
        if (this.fadeState != 0) {
            if (this.fadeState == 1) {
                this.visible = false;
                this.fadeState = 2;
            } else if (this.fadeState == 2) {
                this.fadeState = 0;
            } else if (this.fadeState == 3) {
                this.fadeElapsed++;
                if (this.fadeElapsed == this.fadeDuration) {
                    this.fadeState = 4;
                }
            } else if (this.fadeState == 4) {
                this.visible = true;
                this.fadeState = 0;
            }
        }
    }

    /**
     * Returns the cursor to grid column 0. The row (cursorRow) is kept, or brought back inside the grid
     * when the cursor left it past the top or bottom row.
     */
    public final void activate(boolean active) {
        // Passing false blocks onKey. Passing true opens input again after a confirm disabled it.
        this.inputEnabled = active;
        this.selectedIndex = 0;
        this.cursorColumns[this.selectedIndex] = 0;
        if (this.cursorRow < 0) {
            this.cursorRow = 0;
        } else if (this.cursorRow >= kanaTable[this.level].length) {
            this.cursorRow = kanaTable[this.level].length - 1;
        }
        // Any button still drawn pressed returns to its resting position.
        layoutButtons();
    }

    /**
     * Detaches every sprite in reverse order of creation and drops the references, so the scene
     * cannot be reused afterwards. Errors from imageLoader.release() are ignored.
     */
    public final void release() {
        for (int i = 16; i >= 0; i--) {
            if (this.sprites[i] != null) {
                this.sprites[i].detach();
                this.sprites[i] = null;
            }
        }
        // All eight highlights are detached, including those never shown at this level.
        for (int i = 7; i >= 0; i--) {
            if (this.highlights[i] != null) {
                this.highlights[i].detach();
                this.highlights[i] = null;
            }
        }
        // Covers every label, not just slotCount of them, since slotCount may have been reduced
        // after the labels were created.
        for (int i = this.slotItems.length - 1; i >= 0; i--) {
            if (this.slotItems[i] != null) {
                this.slotItems[i].detach();
                this.slotItems[i] = null;
            }
        }
        // Any null entries in textBoxes are skipped by the check.
        for (int i = 3; i >= 0; i--) {
            if (this.textBoxes[i] != null) {
                this.textBoxes[i].detach();
                this.textBoxes[i] = null;
            }
        }
        if (this.popupText != null) {
            this.popupText.detach();
            this.popupText = null;
        }
        if (this.cursorItem != null) {
            this.cursorItem.detach();
            this.cursorItem = null;
        }
        this.inputText = "";
        this.confirmedName = "";
        this.frameCount = 0;
        this.typed = false;
        try {
            this.imageLoader.release();
        } catch (Exception e) {}
        // System.gc only requests a collection. It does not force one.
        System.gc();
    }
}
