/*
 * Runs one room-exploration screen. onShow builds a background with pending icons, back and next
 * buttons, a cursor, a marker over the selected item and a hidden text window. onConfirm then
 * advances a small state machine once per call, and onHide detaches and drops every node it
 * created. Selection moves between item positions through canvas.findNeighbor. Confirming an item
 * opens its text, plays a two-leg selector move, or bounces back when its mark has cell flag 2.
 * State 99 switches to EventPlayer when selectedEvent is 0 and to RoomMapScene otherwise, and
 * GameContext.lastPicked carries the selected index into the next visit.
 */
package scene;

import game.FadeLayer;
import game.FrameAnimation;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.MarkupText;
import game.Node;
import game.SoundManager;
import game.StringUtil;

public final class EpisodeScene implements Listener {
    private Node background;
    private Node[] eventIcons;
    private Node window;
    private Node discoveryIcon;
    private Node eventIconFrame;
    private Node portrait;
    private MarkupText textField;
    private Node eventIcon;
    private Node mainIcon;
    private Node backButton;
    private Node nextButton;
    private Node cursor;
    private Node confirmIcon;
    /**
     * Resting spot of the cursor, 17 px left of and 2 px below the back button; bobSprite animates
     * around it using cursorFrame, which grows by one on each browsing frame.
     */
    private int cursorX;
    private int cursorY;
    private int cursorFrame;
    /**
     * Set to -1 by onShow and to 0 only on the way to an event; state 99 reads it, with 0 leading
     * to EventPlayer and anything else to RoomMapScene.
     */
    private int selectedEvent;
    /**
     * Indexes positions and the item getters; the value positionCount, one past the last item,
     * stands for the exit selection set by input 4.
     */
    private int selectedIndex;
    /**
     * 0 waits for the fade, 1 browses, 2 shows the text window, 3 runs the selector move, 4 idles
     * after kind 101, 97 pauses after a refused item, 98 waits for the fade-out and 99 switches
     * scene.
     */
    private int state;
    /**
     * positions[i][0] and positions[i][1] are the x and y used to place mainIcon over item i; only
     * the first positionCount entries are items.
     */
    private int[][] positions;
    private int positionCount;
    private Node[] choiceIcons;
    private Node[] choiceFrames;
    private Node[] choiceCursors;
    /**
     * Point of the confirmed item, shifted in place so the selector is drawn centred on it; state
     * 3 reuses it as the target of the second leg.
     */
    int[] position;
    private Node selectorSprite;
    /**
     * Kept between the two legs so both take the same duration.
     */
    private int selectorDuration;
    private int selectedKind;
    /**
     * True while the first leg of the selector move runs; state 3 clears it when it starts the
     * second leg.
     */
    private boolean selectorActive;
    private boolean hasSeenEvent;
    /**
     * Counts frames in state 97 and is reset to 0 when that state ends.
     */
    private int transitionTimer;
    private static final EpisodeScene INSTANCE = new EpisodeScene();
    private boolean hasExitSpot = false;

    private EpisodeScene() {
        selectedIndex = 0;
        cursorFrame = 0;
        positionCount = 0;
    }

    public static EpisodeScene getInstance() { return INSTANCE; }

    /**
     * Rebuilds every node on each visit, so each visit starts fresh in state 0, and
     * GameContext.lastPicked is the only choice carried over.
     */
    public final void onShow(GameContext canvas) {
        FadeLayer layer = canvas.layer;
        selectedEvent = -1;
        hasSeenEvent = false;
        transitionTimer = 0;
        state = 0;
        positions = canvas.stateBuffer.getItemPositions();
        positionCount = canvas.stateBuffer.getItemCount();
        // A remembered index is kept only while it lies inside positions; e.g. lastPicked 5 with 4
        // positions falls back to 0.
        if (GameContext.lastPicked == -1) {
            selectedIndex = 0;
        } else {
            selectedIndex = GameContext.lastPicked;
            if (positions.length <= selectedIndex) {
                selectedIndex = 0;
            }
        }
        background = FrameSprite.createFromImage(canvas.roomDataCache.getImage(canvas.stateBuffer.getCaption()));
        if (canvas.stateBuffer.isFlipped()) {
            ((FrameSprite) background).setFlipMode(1);
        } else {
            ((FrameSprite) background).setFlipMode(0);
        }
        // Centres the background in a 240-px-wide layer; a 200-px image lands at x 20.
        layer.addChildAt(background, (240 - background.getWidth()) / 2, 0);

        int count;
        if ((count = canvas.stateBuffer.getPendingCount()) > 0) {
            // Event icon pages come from a per-stage file whose number is stage + 1 passed through
            // StringUtil.padNumber with width 3.
            String fileName = "bgoj_".concat(StringUtil.padNumber(canvas.saveData.getStage() + 1, 3)).concat(".dat");
            eventIcons = canvas.stateBuffer.loadPages(canvas.roomDataCache, fileName);
            for (int idx = 0; idx < count; idx++) {
                // Each icon's flip mode follows isMarked for its index, and the icon is attached
                // to the background at its pending position so it moves with it.
                if (canvas.stateBuffer.isMarked(idx)) {
                    ((FrameAnimation) eventIcons[idx]).setFlipMode(1);
                } else {
                    ((FrameAnimation) eventIcons[idx]).setFlipMode(0);
                }
                int[] pos = canvas.stateBuffer.getPendingPosition(idx);
                background.addChildAt(eventIcons[idx], pos[0], pos[1]);
            }
        }
        // Back and next share i_back.gif, cut into two 40x15 regions at x 0 and x 40, and both sit
        // at the same spot, so visibility decides which one shows.
        backButton = FrameSprite.createFromImage(GameContext.resources.getImage("i_back.gif"));
        ((FrameSprite) backButton).setSourceRegion(0, 0, 40, 15);
        nextButton = FrameSprite.createFromImage(GameContext.resources.getImage("i_back.gif"));
        ((FrameSprite) nextButton).setSourceRegion(40, 0, 40, 15);
        // Places the buttons 22 px in from the right edge and 9 px up from the bottom of the
        // background.
        int backX = background.getWidth() - backButton.getWidth() - 22;
        int backY = background.getHeight() - backButton.getHeight() - 9;
        background.addChildAt(nextButton, backX, backY);
        background.addChildAt(backButton, backX, backY);
        cursor = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
        ((FrameSprite) cursor).setFlipMode(5);
        cursor.setVisible(false);
        cursorX = backX - 17;
        cursorY = backY + 2;
        background.addChildAt(cursor, cursorX, cursorY);
        mainIcon = FrameSprite.createFromImage(GameContext.resources.getImage("i_main30.gif"));
        // With items, the marker starts over the restored selection; with none, only the exit path
        // exists, so next and the cursor show.
        if (positionCount > 0) {
            background.addChildAt(mainIcon, positions[selectedIndex][0], positions[selectedIndex][1]);
            nextButton.setVisible(false);
        } else {
            nextButton.setVisible(true);
            cursor.setVisible(true);
        }
        portrait = FrameSprite.createFromImage(GameContext.resources.getImage("c00_bg_0.gif"));
        textField = MarkupText.create("　");
        eventIcon = FrameSprite.createFromImage(GameContext.resources.getImage("i_event4.gif"));
        ((FrameSprite) eventIcon).setAnimatedSource(0, 0, 14, 14);
        window = FrameSprite.createFromImage(GameContext.resources.getImage("win_small2.gif"));
        window.addChildAt(portrait, 14, 11);
        window.addChildAt(textField, 52, 4);
        // Pins the event icon 3 px inside the window's bottom-right corner.
        window.addChildAt(eventIcon, window.getWidth() - eventIcon.getWidth() - 3, window.getHeight() - eventIcon.getHeight() - 3);
        window.setVisible(false);
        // The window starts hidden through startFadeRecursiveTimed(0, 4); a kind-1 confirm calls
        // it with 1 to show the window and state 2 calls it with 0 again.
        window.startFadeRecursiveTimed(0, 4);
        eventIconFrame = FrameSprite.createFromImage(GameContext.resources.getImage("i_event0.gif"));
        eventIconFrame.setVisible(false);
        background.addChild(eventIconFrame);
        discoveryIcon = FrameSprite.createFromImage(GameContext.resources.getImage("hakken.gif"));
        discoveryIcon.setVisible(false);
        background.addChild(discoveryIcon);
        // Centres the text window on the background both ways.
        background.addChildAt(window, (background.getWidth() - window.getWidth()) / 2, background.getHeight() / 2 - window.getHeight() / 2);
        canvas.stateBuffer.setKind(0);
        selectorActive = false;
        canvas.onIdle(0);
        // This must run before the hasExitSpot check below, because that check can hide the
        // cursor and next button again.
        refreshSelection(positionCount == 0 ? -1 : canvas.stateBuffer.getItemKind(selectedIndex));
        hasExitSpot = false;
        // hasExitSpot is true only if some item has kind -1. Without one, back, next and cursor
        // stay hidden for the whole visit, since setNavVisible only touches back when it is set.
        for (int k = 0; k < positionCount; k++) {
            if (canvas.stateBuffer.getItemKind(k) == -1) {
                hasExitSpot = true;
                break;
            }
        }
        if (!hasExitSpot) {
            nextButton.setVisible(false);
            backButton.setVisible(false);
            cursor.setVisible(false);
        }
    }

    /**
     * Called once per frame and always returns true; each state's work is spread over successive
     * calls.
     */
    public final boolean onConfirm(GameContext canvas) {
        FadeLayer layer = canvas.layer;
        switch (state) {
            case 0:
                // Browsing starts only once the entry fade reports fadeState 0.
                if (layer.fadeState == 0) {
                    state = 1;
                }
                break;

            case 1: {
                // The cursor bobs on every browsing frame even while hidden, and the neighbour is
                // looked up before any input check but used only when no other input matched.
                GameContext.bobSprite((FrameSprite) cursor, cursorX, cursorY, cursorFrame);
                cursorFrame++;
                int next = positionCount == 0 ? -1 : canvas.findNeighbor(selectedIndex, canvas.stateBuffer.getItemXs(), canvas.stateBuffer.getItemYs(), false);
                if (canvas.isPressed(1048576)) {
                    // With no items, or on an item of kind -1, confirming leaves at once for state
                    // 99 without starting a fade here; selectedEvent stays -1, so the room map
                    // follows.
                    if (positionCount == 0 || canvas.stateBuffer.getItemKind(selectedIndex) == -1) {
                        state = 99;
                        pressButtons();
                        SoundManager.playOnce(1, GameContext.resources.getSound("se_004.mld"), 100);
                        canvas.stateBuffer.setRandomEnabled(false);
                        return true;
                    }
                    // lastPicked is saved before any branch, so a return visit reselects this item
                    // even when the confirm is refused.
                    selectedKind = canvas.stateBuffer.getItemKind(selectedIndex);
                    GameContext.lastPicked = selectedIndex;
                    position = canvas.stateBuffer.getItemPosition(selectedIndex);
                    if (selectedKind == 1) {
                        // Kind 1 shows text: the item's extra value picks the text, "[end]" is
                        // appended for MarkupText, and the portrait depends on whether the item id
                        // is 0.
                        textField.parseText(canvas.stateBuffer.getText(canvas.stateBuffer.getItemExtra(selectedIndex)) + "[end]");
                        if (canvas.stateBuffer.getItemId(selectedIndex) == 0) {
                            ((FrameSprite) portrait).setImage(GameContext.resources.getImage("c00_bg_0.gif"));
                        } else {
                            ((FrameSprite) portrait).setImage(GameContext.resources.getImage("c01_bg_0.gif"));
                        }
                        setNavVisible(false);
                        window.startFadeRecursiveTimed(1, 4);
                        window.setVisible(true);
                        state = 2;
                        SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
                        return true;
                    }
                    if (selectedKind == 0 || selectedKind == 3 || selectedKind == 100) {
                        // Kinds 0, 3 and 100 set the mark to the item id; if that cell has flag 2,
                        // the item is refused with a sound and state 97, which restores navigation
                        // after a short pause.
                        canvas.stateBuffer.setMark(canvas.stateBuffer.getItemId(selectedIndex));
                        if (canvas.stateBuffer.hasCellFlag(canvas.stateBuffer.getMark(), 2)) {
                            SoundManager.playOnce(1, GameContext.resources.getSound("se_004.mld"), 100);
                            setNavVisible(false);
                            state = 97;
                            return true;
                        }
                        setNavVisible(false);
                        // Shifts x left by half the frame width to centre the frame on the point;
                        // e.g. x 100 with a 14-px frame becomes 93.
                        position[0] -= eventIconFrame.getWidth() / 2;
                        eventIconFrame.setPosition(position[0], position[1]);
                        selectorDuration = 5;
                        // The first move targets 50 px above the point, and state 3 then moves to
                        // the point itself. selectorDuration is passed as the duration of both moves.
                        showSelector(eventIconFrame, position, -50, selectorDuration);
                        selectorActive = true;
                        state = 3;
                        SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
                        // Kind 100 skips requestShow but otherwise takes the same path.
                        if (selectedKind == 0 || selectedKind == 3) {
                            canvas.layer.requestShow();
                        }
                        return true;
                    }
                    // Kind 5 uses the discovery icon instead, with a 7-px rise and a duration of 3
                    // per leg rather than 5.
                    if (selectedKind == 5) {
                        canvas.stateBuffer.setMark(canvas.stateBuffer.getItemId(selectedIndex));
                        if (canvas.stateBuffer.hasCellFlag(canvas.stateBuffer.getMark(), 2)) {
                            SoundManager.playOnce(1, GameContext.resources.getSound("se_004.mld"), 100);
                            setNavVisible(false);
                            state = 97;
                            return true;
                        }
                        setNavVisible(false);
                        // Centres the icon horizontally and rests its bottom on the point; e.g.
                        // point (100, 80) with a 20x10 icon gives (90, 70).
                        position[0] -= discoveryIcon.getWidth() / 2;
                        position[1] -= discoveryIcon.getHeight();
                        discoveryIcon.setPosition(position[0], position[1]);
                        selectorDuration = 3;
                        showSelector(discoveryIcon, position, -7, selectorDuration);
                        selectorActive = true;
                        state = 3;
                        SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
                        canvas.layer.requestShow();
                        return true;
                    }
                    if (selectedKind == 100) {
                        return true;
                    }
                    // Kind 101 switches to state 4, which does nothing more, after showing the
                    // choice frames and fading out every event icon and its cursor.
                    if (selectedKind == 101) {
                        state = 4;
                        choiceIcons[0].setVisible(false);
                        choiceIcons[1].setVisible(true);
                        for (int i = 0; i < choiceFrames.length; i++) {
                            choiceFrames[i].setVisible(true);
                            ((FrameAnimation) choiceFrames[i]).setLoopMode(258);
                        }
                        for (int i = 0; i < eventIcons.length; i++) {
                            eventIcons[i].startFadeTimed(0, 5);
                            choiceCursors[i].startFadeTimed(0, 5);
                        }
                        SoundManager.playOnce(1, canvas.roomDataCache.getSound("se_046.mld"), 100);
                        SoundManager.playOnce(2, canvas.roomDataCache.getSound("se_047.mld"), 100);
                        return true;
                    }
                    // Any other kind is ignored, and browsing continues.
                    return true;
                } else if (canvas.isPressed(4)) {
                    // Input 4 is ignored on stage 100; elsewhere it selects the exit slot, index
                    // positionCount, presses the buttons and leaves for the room map.
                    if (canvas.saveData.getStage() != 100) {
                        selectedIndex = positionCount;
                        state = 99;
                        refreshSelection(-1);
                        pressButtons();
                        SoundManager.playOnce(1, GameContext.resources.getSound("se_004.mld"), 100);
                        canvas.stateBuffer.setRandomEnabled(false);
                    }
                    return true;
                } else {
                    // When there is no neighbour (-1), the selection stays the same and no sound
                    // plays.
                    if (next != -1) {
                        selectedIndex = next;
                        refreshSelection(canvas.stateBuffer.getItemKind(selectedIndex));
                        SoundManager.playOnce(1, GameContext.resources.getSound("se_018.mld"), 100);
                    }
                    return true;
                }
            }

            case 2:
                // Closing the text window fades it out; with hasSeenEvent set it marks 62 and
                // heads for EventPlayer through the fade-out, otherwise navigation returns and
                // browsing resumes.
                if (canvas.isPressed(1048576)) {
                    window.startFadeRecursiveTimed(0, 4);
                    if (hasSeenEvent) {
                        canvas.stateBuffer.setMark(62);
                        selectedEvent = 0;
                        state = 98;
                        layer.startFade(0);
                        return true;
                    }
                    setNavVisible(true);
                    state = 1;
                    return true;
                }
                return true;

            case 3:
                // stepMove advances the selector each frame, and a true result ends the current
                // leg; the first leg ends by starting the second from here.
                if (selectorSprite.stepMove()) {
                    if (selectorActive) {
                        selectorActive = false;
                        showSelector(selectorSprite, position, 0, selectorDuration);
                        return true;
                    }
                    // Only the event frame is hidden after the second leg; the kind-5 icon stays
                    // on screen through the fade-out.
                    if (selectedKind != 5) {
                        selectorSprite.setVisible(false);
                    }
                    if (selectedKind == 0 || selectedKind == 3 || selectedKind == 5 || selectedKind == 100) {
                        layer.startFade(0);
                        selectedEvent = 0;
                        state = 98;
                        return true;
                    }
                    return true;
                }
                return true;

            case 4:
                return true;

            case 97:
                // Lasts three frames: the timer reaches 3 on the third call, exceeds 2, and
                // browsing resumes.
                transitionTimer++;
                if (transitionTimer > 2) {
                    transitionTimer = 0;
                    setNavVisible(true);
                    state = 1;
                    // confirmIcon may be null, so it is hidden only when present.
                    if (confirmIcon != null) {
                        confirmIcon.setVisible(false);
                    }
                }
                return true;

            case 98:
                // Switching waits for fadeState 2, so the scene changes only after the fade-out
                // started in state 2 or 3.
                if (layer.fadeState == 2) {
                    state = 99;
                }
                return true;

            case 99:
                if (selectedEvent == 0) {
                    canvas.setScene(EventPlayer.getInstance());
                } else {
                    canvas.setScene(RoomMapScene.getInstance());
                }
                return true;
        }
        return true;
    }

    /**
     * Detaches children from their parents before the parents themselves, then removes the
     * background from the layer and clears every reference; onShow must run again before onConfirm
     * can use these nodes.
     */
    public final void onHide(GameContext canvas) {
        window.removeChild(eventIcon);
        eventIcon = null;
        window.removeChild(portrait);
        portrait = null;
        window.removeChild(textField);
        textField = null;
        background.removeChild(window);
        window = null;
        background.removeChild(mainIcon);
        mainIcon = null;
        background.removeChild(backButton);
        backButton = null;
        background.removeChild(nextButton);
        nextButton = null;
        background.removeChild(cursor);
        cursor = null;
        background.removeChild(eventIconFrame);
        eventIconFrame = null;
        background.removeChild(discoveryIcon);
        discoveryIcon = null;
        // eventIcons stays null until some visit has loaded pending icons.
        if (eventIcons != null) {
            for (int k = 0; k < eventIcons.length; k++) {
                background.removeChild(eventIcons[k]);
                eventIcons[k] = null;
            }
        }
        canvas.layer.removeChild(background);
        background = null;
        selectorSprite = null;
    }

    /**
     * The back button follows only when hasExitSpot; otherwise it keeps the hidden state set in
     * onShow.
     */
    private void setNavVisible(boolean visible) {
        mainIcon.setVisible(visible);
        if (hasExitSpot) {
            backButton.setVisible(visible);
        }
    }

    /**
     * Kind -1 marks the exit selection: the marker hides and the cursor and next button show. Any
     * other kind moves the marker onto positions[selectedIndex], so selectedIndex must be set
     * first.
     */
    private void refreshSelection(int kind) {
        if (kind == -1) {
            mainIcon.setVisible(false);
            cursor.setVisible(true);
            nextButton.setVisible(true);
        } else {
            mainIcon.setPosition(positions[selectedIndex][0], positions[selectedIndex][1]);
            mainIcon.setVisible(true);
            cursor.setVisible(false);
            nextButton.setVisible(false);
        }
    }

    /**
     * Shifts both buttons 2 px right and down; they are never moved back, since every caller goes
     * on to state 99.
     */
    private void pressButtons() {
        backButton.setPosition(backButton.positionX + 2, backButton.positionY + 2);
        nextButton.setPosition(nextButton.positionX + 2, nextButton.positionY + 2);
    }

    /**
     * The duration argument receives selectorDuration, which is 5 for the event frame and 3 for the
     * discovery icon.
     */
    private void showSelector(Node selector, int[] pos, int yOffset, int duration) {
        // Remembers the selector so state 3 can step it and restart it for the second leg.
        selectorSprite = selector;
        selectorSprite.startMove(pos[0], pos[1] + yOffset, duration);
        selectorSprite.setVisible(true);
    }
}
