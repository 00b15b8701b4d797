/*
 * Runs a light-and-mirror puzzle: a beam leaves a start tile, turns at mirror tiles, stops at
 * walls, blocks and mirror backs, and lights a lamp when it reaches the goal tile. onShow loads
 * the stage text and images, fills the board from the stage data or from the saved cells, and
 * builds the node tree. onConfirm then runs the state machine held in state, reading keys and, in
 * play, item bar and hammer modes, growing the beam one cell per call through updateBeam. Board
 * edits call refreshAllBlocks and refreshBeam to redraw pieces and restart the trace. onHide saves
 * inventory, board and progress, then detaches the nodes.
 */
package scene;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

import game.Blinker;
import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.MarkupText;
import game.Node;
import game.RectShape;
import game.ResourceLoader2;
import game.SoundManager;
import game.TextLabel;

/**
 * Light-and-mirror puzzle scene on a 9-row by 11-column board. There is only one instance: onShow
 * builds its nodes and onHide detaches them, but plain fields such as hintPending and message keep
 * their values between visits. Board cells are 19 px. A tile's sprite sits at col*19+9, row*19+1,
 * and the beam runs through col*19+25, row*19+18.
 */
public final class LightPuzzleScene implements Listener
{
    //定数宣言
    private static final LightPuzzleScene INSTANCE = new LightPuzzleScene();

    //カーソル移動定数
    private static final int CURSOR_MAX_X = 10;
    /**
     * Limits of the hammer cursor in placement mode: columns up to 10 and rows up to 7. updateBeam
     * also uses CURSOR_MAX_X to keep a rightward beam at column 10 or less.
     */
    private static final int CURSOR_MAX_Y = 7;
    /**
     * Loader for this scene's own files. onShow creates a new one and onHide releases it. Shared
     * images such as i_cur.gif come from GameContext.resources instead and are not released here.
     */
    private ResourceLoader2 resources;

    // yes/no button positions of the reset dialog
    private final int[][] jennifer_button_moji_pos = { { 41, 103 }, { 131, 103 } };
    // x position of the dialog cursor for yes/no
    private final int[] markX = { 32, 122 };
    /**
     * Horizontal spacing of item bar slots. Slot i sits at x = i * 48 + 5 + scrollPixel, and one
     * scroll step moves every slot by this amount.
     */
    private static final int ITEM_SLOT_WIDTH = 48;
    /**
     * Number of save slots that loadInventory reads and onHide clears. It is also the size of the
     * hole, lid and block sprite pools that allocateSprites makes.
     */
    private static final int MAX_INVENTORY_ITEM = 20;
    /**
     * Passed as the last argument of startMove when the item cursor and slots slide.
     * setScrollIndex passes 1 instead when the bar is entered.
     */
    private static final int cursorSEQ = 5;
    /**
     * x of the item cursor sprites[24] for slotIndex 0 to 4, which equals slotIndex * 48. Slot 2
     * gives 96, the centred position (240 - 48) / 2.
     */
    private final int scrollXItems[] = { 0, 48, 96, 144, 192 };
    // offsets of the beam end, indexed by the kind of obstacle it stopped at
    private int[][] arrowOffsets = { { 25, 25 }, { 25, 18 }, { 25, 25 }, { 25, 18 }, { 18, 18 }, { 25, 18 },
            { 25, 18 }, { 25, 19 }, { 18, 18 }, { 25, 18 }, { 15, 18 }, { 25, 4 }, { 25, 18 } };

    // Node arrays for game sprites and objects
    private Node[] sprites = new Node[31];
    /**
     * Reset button and its dialog. 0 and 1 are the normal and pressed reset button, 2 to 4 the
     * dialog window and its two text lines, and 5 to 8 the yes and no images in plain and
     * highlighted form. 9 is the full-screen overlay that holds the dialog.
     */
    private Node[] buttons = new Node[10];
    /**
     * Beam segments 3 px wide. Index 0 is the anchor at the start cell, and 1 to 35 are drawn
     * segments. Segment n is sized from the position of segment n - 1, and beamLength selects the
     * one being grown.
     */
    private RectShape[] beamHeads = new RectShape[36];
    /**
     * Four banks of 36 thin lines that run beside each segment. Bank offsets 0 and 36 are bright,
     * 72 and 108 dimmer. Entry n of a bank sits -1, +3, -2 or +4 px off segment n on both axes, as
     * placeBeamAt and advanceBeam set them, and animateGlow flashes the banks.
     */
    private RectShape[] beamGlows = new RectShape[144];
    /**
     * The four mirror pools are sized by allocateSprites from the mirrors of each type on the
     * board plus those in the inventory at onShow. refreshAllBlocks hands out their entries in
     * board scan order.
     */
    private Node[] mirrorTopLeft; // type 3
    private Node[] mirrorBottomRight; // type 4
    private Node[] mirrorBottomLeft; // type 5
    private Node[] mirrorTopRight; // type 6
    /**
     * Hole, lid and block pools each hold MAX_INVENTORY_ITEM sprites. Hole and block sprites are
     * placed by refreshAllBlocks. Lid sprites follow the pending cells in saveData, not the board.
     */
    private Node[] holeSprites; // holes
    private Node[] lidSprites; // lids
    private Node[] blockSprites; // blocks
    /**
     * One slot sprite per inventory entry, created in onShow. refreshItems gives slot i the image
     * of itemList[i].
     */
    private Node[] itemSlots;    // items
    /**
     * Item codes by save slot, with 0 for empty: 1 to 4 are mirrors for tiles 3 to 6, 5 is a lid
     * and 6 the hammer. After addToItemList, or after a pick from the bar, this field refers to an
     * itemList array, and onHide writes whatever array it then holds.
     */
    private int[] inventory = new int[MAX_INVENTORY_ITEM];
    /**
     * The nonzero codes of inventory in order, with no gaps. Its length is the number of items the
     * bar can show and select.
     */
    private int[] itemList;
    private static final int MAPH = 9;
    /**
     * Read from saveData.getPower in onShow, where 3 means the stage was cleared. At 3 the hint
     * button shows, key code 32 opens the hint, and reaching the goal no longer ends the scene.
     */
    private int progress; // game progress flag
    /**
     * board[row][col] with 9 rows and 11 columns. Pieces are picked and placed only on odd rows
     * and columns. refreshAllBlocks draws a block (9) in an odd column as a horizontal bar and in
     * an even column as a vertical one.
     */
    private int[][] board; // game board
    /**
     * Stage layout parsed by loadStage. A reset makes board refer to this same array, and the next
     * loadStage replaces it with a new one.
     */
    private int[][] savedBoard = null;
    /**
     * Cell that a board pick is sent back to. pickRow and pickCol are board indices, and pickX and
     * pickY are the matching selectCol and selectRow that setCursor restores when key code 4
     * cancels.
     */
    private int pickRow;
    private int pickCol;
    private int pickX;
    private int pickY;

    private Node[] tutorialImages = new Node[3]; //チュートリアル画像tuto1.gif,tuto2.gif,i_event4.gif
    /**
     * Index returned by the last blockIndexAt call in updateBlockBlink, or -1 when the hammer is
     * not over a block.
     */
    private int blockIndex;
    private int blinkTick;
    private int blinkingBlock;
    /**
     * Replaced in onShow by the text of monooki.dat and emptied in onHide. loadStage reads lines
     * that start with #, W or D, and takes anything else as comma-separated cell values.
     */
    private String mapData = "#これはテストデータです\n"
            + "#アイテムにはルールがあり必ず以下の数値にしてください。\n"
            + "#0:空白\n"
            + "#1:光の開始地点\n"
            + "#2:ゴール地点\n"
            + "#3:鏡1(左上反射)／\n"
            + "#4:鏡2(右下反射)／\n"
            + "#5:鏡3(左下反射)＼\n"
            + "#6:鏡4(右上反射)＼\n"
            + "#7:穴\n"
            + "#8:蓋\n"
            + "#9:ブロック#10,11: 壁判定用の為変更しないでください(光の開始地点変更除く)\n"
            + "#MAP\n"
            + "10,11,11,11,11, 1,11,11,11,11,10,\n"
            + "10, 0, 0, 0, 0, 0, 0, 0, 0, 0,10,\n"
            + "10, 0, 0, 0, 0, 9, 0, 0, 0, 0,10,\n"
            + "10, 0, 0, 0, 0, 0, 9, 2, 0, 0,10,\n"
            + "10, 0, 0, 0, 0, 0, 0, 0, 0, 0,10,\n"
            + "10, 0, 0, 0, 0, 0, 9, 0, 0, 0,10,\n"
            + "10, 0, 0, 0, 0, 9, 0, 9, 0, 0,10,\n"
            + "10, 0, 0, 0, 0, 0, 0, 7, 0, 0,10,\n"
            + "10,11,11,11,11,11,11,11,11,11,10,\n" + "\n"
            + "#光の方向は数値で決めます\n" + "#光の位置(1)からどの方向へ進むのか\n"
            + "#0:上方向へ\n" + "#1:右方向へ\n" + "#2:下方向へ\n"
            + "#3:左方向へ\n" + "方向 = 2 \n"
            + "文言 = あああああああああああああ[br]あああああああああああああ[br]あああああああああああああ[br]あああああああああああああ[br]あああああああああああああ[br]あああああああああああああ[end]" + "#必ず最後は改行\n";
    /**
     * Choice in the reset dialog: 0 yes, 1 no. It is set back to 1 each time the dialog closes.
     */
    private int selectedOption; // menu option
    /**
     * Counts calls after a dialog choice, including the call of the select press. The dialog
     * closes on the call where it passes 10, the eleventh.
     */
    private int timer;
    /**
     * 0 while the reset dialog takes left, right and select. 1 while the pressed button shows
     * before the dialog closes.
     */
    private int phase;
    /**
     * curCol and curRow are the beam head cell, beamDir its direction (0 up, 1 right, 2 down, 3
     * left), and beamLength the segment being grown. cursorCol and cursorRow are the hammer cursor
     * in board cells. pastLeftEdge and clampedAtCol1 are its edge flags.
     */
    private int beamLength, beamDir, startDirection, curCol, curRow, startCol,
            startRow, cursorCol, cursorRow, pastLeftEdge, clampedAtCol1;
    /**
     * fadeTimer is the last argument given to the sprites[22] overlay color: 64 at start, or 0 on
     * a cleared stage. fadeTint is its grey level. After the goal is reached they fall by 2 and
     * rise by 25 per call.
     */
    private int fadeTimer, fadeTint; // fade in/out
    /**
     * Board tile code of the piece in hand: 3 to 6 for mirrors, 8 for a lid, 0 for none. Its
     * inventory code is heldTile - 2, with 6 mapped to 5.
     */
    private int heldTile;
    /**
     * 0 when nothing is lifted from the board, 1 while a board piece is in hand. A select press
     * raises it to 2, and the drop branches for mirrors and lids set it back to 0 or 1 in that
     * same call.
     */
    private int pickState;     // pick state
    /**
     * Item cursor slot in the visible bar, 0 to 4. The item it points at is itemList[slotIndex +
     * scrollOffset - scrollPixel / 48].
     */
    private int slotIndex;
    /**
     * Board cell of the last pick from the board.
     */
    private int heldRow;
    private int heldCol;
    /**
     * Number of 48 px steps the item slots have been slid left by scrollItems.
     */
    private int scrollOffset;
    /**
     * 1 while a piece or the hammer taken from the item bar is in hand. Key code 4 returns such a
     * piece to itemList with addToItemList instead of putting it back on the board.
     */
    private int holding;
    /**
     * Extra x shift that centres a short bar, set by refreshItems: 96 for 0 or 1 items, 48 for 2
     * or 3, and 0 for more.
     */
    private int scrollPixel;
    /**
     * Board cursor on the 5 by 4 grid of playable cells. The board column is selectCol * 2 + 1 and
     * the row selectRow * 2 + 1, so 2, 1 is cell row 3, column 5.
     */
    private int selectCol;
    private int selectRow;
    private int pendingAction;
    /**
     * Set by updateBeam when the head reaches tile 2, which stops the head from moving.
     * refreshBeam clears it.
     */
    private boolean goalReached;
    private boolean hintPending = false;
    /**
     * While set, play and placement mode ignore keys. The clear sequence and stepReturn set it.
     */
    private boolean finishing;
    private boolean hintHighlighted;
    /**
     * True while the cursor is in the top button row, where left and right choose reset or back
     * through pendingAction.
     */
    private boolean selecting;
    private boolean glowOn;
    /**
     * prevState keeps the state from before the last changeState, so the hint panel can return to
     * the item bar.
     */
    private int state;
    private int prevState;
    /**
     * Call counter shared by stepRotation and stepReturn. Each sets it back to 0 when done, and
     * placement mode reads keys only while it is 0.
     */
    private int animTick;
    /**
     * Cursor bob: updateBob moves bobPhase upward from -20 and derives bobOffset, the cursor's y
     * shift in pixels.
     */
    private int bobPhase = 0;
    /**
     * Counters for animateGlow. glowCounter makes glowBlink true on one call in five, and
     * glowPhase turns glowOn off on one call in five.
     */
    private int glowCounter = 4;
    private int glowPhase = 1;
    private int bobOffset = 0;
    private boolean glowBlink;
    /**
     * Item bar arrows: flickerArrows swings flickerOffset back and forth, and flickerDir gives the
     * current way.
     */
    private boolean flickerDir;
    private int flickerOffset;
    /**
     * puttingBack runs finishMove after a piece or the hammer is returned to the bar. retreating
     * runs stepReturn after a board pick is cancelled. rotating runs the hammer swing.
     */
    private boolean puttingBack;
    private boolean retreating;
    private boolean rotating;
    /**
     * Hint text from the W line of the stage data. It stays set between visits and is parsed into
     * sprites[21] when the hint panel opens.
     */
    private String message;
    /**
     * Scene chosen after the exit fade: 0 goes back to BagMenu, and 1 goes to EventPlayer after
     * the first clear.
     */
    private int endType;
    /**
     * Number of select presses on the tutorial. The first turns the page and the second starts the
     * fade out.
     */
    private int pressCount;

    /**
     * Values of state, which onConfirm switches on.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_INV_SCROLL = 2;
    private static final int STATE_RESET_CONFIRM = 3;
    private static final int STATE_HINT = 5;
    private static final int STATE_PLACE_MODE = 6;
    private static final int STATE_EXIT = 99;
    private static final int STATE_START = 10;

    // sprite indices
    private static final int SPR_BG = 0;
    /**
     * sprites holds most nodes by fixed index. Entries 3 to 8 are copies of the shared cursor
     * image with different flips: 3 board cursor, 4 back marker, 5 and 6 item bar arrows, 7 dialog
     * marker, 8 reset marker. 12 is the held piece.
     */
    private static final int SPR_CURSOR = 3;
    private static final int SPR_HAND = 12;

    // mirror/item types
    private static final int ITEM_MIRROR1 = 3;

    /**
     * Private, so INSTANCE is the only object, and its fields persist across onShow and onHide.
     */
    private LightPuzzleScene()
    {
    }

    public static LightPuzzleScene getInstance()
    {
        return INSTANCE;
    }

    /**
     * Sets the board cursor with no range check. moveCursorCol and moveCursorRow are the clamped
     * ways to move it.
     */
    private void setCursor(int col, int row) {
        selectCol = col;
        selectRow = row;
    }

    /**
     * Adds delta and clamps selectCol to 0..4, returning false when clamped. For example, column 4
     * plus 1 gives 5, which is clamped back to 4 and returns false. onConfirm plays the move sound
     * only on true.
     */
    private boolean moveCursorCol(int delta) {
        boolean moved = true;
        selectCol += delta;
        if (selectCol < 0) {
            selectCol = 0;
            moved = false;
        } else if (selectCol > 4) {
            selectCol = 4;
            moved = false;
        }
        return moved;
    }

    /**
     * Same clamp for rows 0..3. Here false drives an action: at the top the cursor enters the
     * button row, and at the bottom the item bar.
     */
    private boolean moveCursorRow(int delta) {
        boolean moved = true;
        selectRow += delta;
        if (selectRow < 0) {
            selectRow = 0;
            moved = false;
        } else if (selectRow > 3) {
            selectRow = 3;
            moved = false;
        }
        return moved;
    }

    /**
     * 0 is the reset button and 1 the back button. Setting either also clears hintHighlighted.
     */
    private void setPendingAction(int action) {
         pendingAction = action;
         hintHighlighted = false;
    }

    /**
     * Builds the scene, and the order matters. board is allocated before loadStage because
     * loadStage may copy saved cells into it. loadStage and loadInventory run before
     * allocateSprites because the mirror pools are sized from their counts. refreshAllBlocks runs
     * only after every pool is filled. If the resources fail to load, the state switches to
     * STATE_EXIT and the method returns with no nodes built.
     */
    @Override
    public final void onShow(GameContext canvas)
    {
        FadeLayer fadeLayer = canvas.layer;
        resources = new ResourceLoader2();
        canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
        // Pending lid entry, read in the lid loop below.
        int cell;

        // Starts in STATE_INIT, which waits for the fade in before play. prevState takes the state
        // the last visit ended in.
        changeState(STATE_INIT);
        String files[] = {"bg_monooki.jpg","btn_partselect.gif","btn_reset.gif",
                "p_kabe.gif","p_kagami.gif","p_ana.gif","p_yuka.gif","p_hammer.gif","p_lamp0.gif",
                "p_lamp1.gif","p_ana_small.gif","font_jennifer.gif","btn_jennifer.gif","bg_hanyou.jpg",
                "monooki.dat","tuto1.gif","tuto2.gif"};
        // Run-time fields are reset here because the single instance keeps its values from the
        // previous visit. hintPending and message are not reset.
        pressCount = 0;
        holding = 0; //アイテム使用時な状態変数
        timer = 0;
        phase = 0;
        selectedOption = 1;
        selecting = false;
        goalReached = false;
        rotating = false;
        finishing = false;
        retreating = false;
        puttingBack = false;
        glowOn = true;
        glowBlink = true;
        flickerDir = true;
        cursorCol = 1;
        cursorRow = 1;
        pastLeftEdge = 0;
        beamLength = 1;
        // Starting value of the last color argument of the sprites[22] overlay. The clear sequence
        // counts it down to 0.
        fadeTimer = 64;
        fadeTint = 0;
        heldTile = 0;
        heldRow = 0;
        heldCol = 0;
        pickState = 0;
        slotIndex = 2;
        scrollOffset = 0;
        bobPhase = 0;
        bobOffset = 0;
        flickerOffset = 0;
        scrollPixel = 0;
        animTick = 0;
        setPendingAction(0);
        setCursor(0, 0); //カーソル
        setPickOrigin(0, 0, 0, 0);
        endType = 0;
        glowPhase = 1;
        glowCounter = 4;

        // Must exist before loadStage, which copies saved cells into it when getTurns is not 1.
        board = new int[MAPH][11];
        // On failure nothing below runs, and the state goes straight to STATE_EXIT.
        if (!resources.load(files))
        {
            changeState(STATE_EXIT);
            return;
        }
        // The stage text replaces the default in mapData. new String(byte[]) decodes with the
        // platform's default charset.
        mapData = new String(resources.getBytes("monooki.dat"));
        progress = canvas.saveData.getPower();
        // For a cleared stage, loadStage first runs with flag 1, which skips cell and direction
        // values, and the overlay starts at 0. The flag-0 call below runs in either case, and it
        // is the call that fills savedBoard and startDirection.
        if (progress == 3) {
            loadStage(canvas, mapData, 1);
            fadeTimer = 0;
        }
        loadStage(canvas, mapData, 0);
        sprites[SPR_BG] = FrameSprite.createFromImage(resources.getImage("bg_monooki.jpg"));
        fadeLayer.addChild(sprites[SPR_BG]);
        // Six copies of the shared cursor image for sprites 3 to 8. Each index gets its own flip
        // below.
        for (int i = 3; i < 9; i++) {
            sprites[i] = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
        }
        ((FrameSprite) sprites[SPR_CURSOR]).setFlipMode( 3);
        ((FrameSprite) sprites[4]).setFlipMode( 5);
        ((FrameSprite) sprites[5]).setFlipMode( 4);
        ((FrameSprite) sprites[6]).setFlipMode( 5);
        ((FrameSprite) sprites[7]).setFlipMode( 5);
        ((FrameSprite) sprites[8]).setFlipMode( 4);
        // sprites[25] is another cursor copy, later hung under the item cursor sprites[24] as its
        // marker.
        sprites[25] = FrameSprite.copyOf((FrameSprite) sprites[SPR_CURSOR]);
        ((FrameSprite) sprites[25]).setFlipMode( 3);
        // in-play fade layer
        sprites[22] = RectShape.createRect(240, 192, 1, fadeTint, fadeTint, fadeTint, fadeTimer);
        // The overlay covers the whole 240 by 192 area, and its color changes only during the
        // clear sequence.
        sprites[SPR_BG].addChild(sprites[22]);
        // loadInventory sets inventory and itemList, which allocateSprites counts next.
        loadInventory(canvas);
        allocateSprites();
        // sprites[1] is the unlit lamp that refreshAllBlocks moves onto the goal cell. The lit
        // sprites[2] hangs under it, and updateBeam shows it while the head is on the goal.
        sprites[1] = FrameSprite.createFromImage(resources.getImage("p_lamp0.gif"));
        sprites[2] = FrameSprite.createFromImage(resources.getImage("p_lamp1.gif"));
        sprites[2].setVisible(false);
        sprites[SPR_BG].addChild(sprites[1]);
        sprites[1].addChild(sprites[2]);
        for (int i = 0; i < holeSprites.length; i++)
        {
            holeSprites[i] = FrameSprite.createFromImage(resources.getImage("p_ana.gif"));
            holeSprites[i].setVisible(false);
            sprites[SPR_BG].addChild(holeSprites[i]);
        }
        // A nonzero pending entry is a covered hole, encoded as row * 11 + column. Entry 36, for
        // example, is row 3, column 3 and puts the lid at x 66, y 58.
        for (int i = 0; i < lidSprites.length; i++) {
            lidSprites[i] = FrameSprite.createFromImage(resources.getImage("p_yuka.gif"));
            lidSprites[i].setVisible(false);
            sprites[SPR_BG].addChild(lidSprites[i]);
            if ((cell = canvas.saveData.getPending(i)) != 0) {
                lidSprites[i].setPosition(cell % 11 * 19 + 9, cell / 11 * 19 + 1);
                lidSprites[i].setVisible(true);
            }
        }
        // offset of the beam start inside the start cell, by start direction
        int offsetX = 25;
        int offsetY = 18;
        // Example: startDirection 2 keeps offsetX 25 and sets offsetY 13, so the start point is 25
        // px right of col * 19 and 13 px below row * 19.
        switch (startDirection) {
        case 0:
            offsetY = 28;
            break;
        case 1:
            offsetX = 18;
            break;
        case 2:
            offsetY = 13;
            break;
        case 3:
            offsetX = 35;
            break;
        default:
            break;
        }

        // Indexed by startDirection. Index 0 of beamHeads and of each glow bank (0, 36, 72, 108)
        // is built here and not added to the scene. These only give updateBeam the start point to
        // measure from.
        int beamStartSize[][] = { { 3, 86 }, { 7, 3 }, { 3, 18 }, { 25, 3 } };
        // Small hole sprite centred on the start point, 2 px lower. curCol and curRow still hold
        // the start cell set by loadStage.
        sprites[29] = FrameSprite.createFromImage(resources.getImage("p_ana_small.gif"));
        sprites[SPR_BG].addChildAt(sprites[29], curCol * 19 + offsetX - sprites[29].getWidth() / 2, curRow * 19 + offsetY - sprites[29].getHeight() / 2 + 2);

        beamHeads[0] = RectShape.createRect(1, 1, 1, 255, 255, 0, 128); // beam head
        // The anchor's size follows the direction; direction 2, for example, gives 3 by 18.
        beamHeads[0].setBounds(curCol * 19 + offsetX, curRow * 19 + offsetY, beamStartSize[startDirection][0], beamStartSize[startDirection][1]);
        for (int j = 0; j < 4; j++) {
            beamGlows[j * 36] = RectShape.createRect(1, 1, 1, 255, 255, 0, 128);
            beamGlows[j * 36].setBounds(curCol * 19 + offsetX, curRow * 19 + offsetY, beamStartSize[startDirection][0], beamStartSize[startDirection][1]);
        }
        // Segments 1 to 35 and their glow lines start empty and are added to the background.
        // placeBeamAt positions segment 1 and hides them all, and updateBeam sizes and shows them
        // one at a time.
        for (int i = 1; i < 36; i++) {
            beamHeads[i] = RectShape.createRect(0, 0, 1, 255, 255, 0, 128); // beam head
            sprites[SPR_BG].addChild(beamHeads[i]);
            beamGlows[i] = RectShape.createRect(0, 0, 1, 255, 255, 0, 128);
            beamGlows[i + 36] = RectShape.createRect(0, 0, 1, 255, 255, 0, 128);
            beamGlows[i + 72] = RectShape.createRect(0, 0, 1, 150, 150, 0, 128);
            beamGlows[i + 108] = RectShape.createRect(0, 0, 1, 150, 150, 0, 128);
            sprites[SPR_BG].addChild(beamGlows[i]);
            sprites[SPR_BG].addChild(beamGlows[i + 36]);
            sprites[SPR_BG].addChild(beamGlows[i + 72]);
            sprites[SPR_BG].addChild(beamGlows[i + 108]);
        }

        // Mirror sprites by type, each pool entry with the flip of its type: 1 for tile 3, 5 for
        // tile 4, 6 for tile 5 and none for tile 6. These are the same flips that setHeldSprite
        // and refreshItems use for codes 1 to 4.
        for (int i = 0; i < mirrorTopLeft.length; i++) { // left-top
            mirrorTopLeft[i] = FrameSprite.createFromImage(resources.getImage("p_kagami.gif"));
            ((FrameSprite) mirrorTopLeft[i]).setFlipMode( 1);
            mirrorTopLeft[i].setVisible(false);
            sprites[SPR_BG].addChild(mirrorTopLeft[i]);
        }
        for (int i = 0; i < mirrorBottomRight.length; i++) { // bottom-right
            mirrorBottomRight[i] = FrameSprite.createFromImage(resources.getImage("p_kagami.gif"));
            ((FrameSprite) mirrorBottomRight[i]).setFlipMode( 5);
            mirrorBottomRight[i].setVisible(false);
            sprites[SPR_BG].addChild(mirrorBottomRight[i]);
        }
        for (int i = 0; i < mirrorBottomLeft.length; i++) { // bottom-left
            mirrorBottomLeft[i] = FrameSprite.createFromImage(resources.getImage("p_kagami.gif"));
            ((FrameSprite) mirrorBottomLeft[i]).setFlipMode( 6);
            mirrorBottomLeft[i].setVisible(false);
            sprites[SPR_BG].addChild(mirrorBottomLeft[i]);
        }
        for (int i = 0; i < mirrorTopRight.length; i++) { // top-right
            mirrorTopRight[i] = FrameSprite.createFromImage(resources.getImage("p_kagami.gif"));
            mirrorTopRight[i].setVisible(false);
            sprites[SPR_BG].addChild(mirrorTopRight[i]);
        }
        // White bar that marks the hammer's target wall in placement mode, where it is resized to
        // 8 by 34 or 34 by 8.
        sprites[30] = RectShape.createRect(34, 8, 1, 255, 255, 255, 128);
        sprites[SPR_BG].addChild(sprites[30]);
        sprites[30].setVisible(false);
        // Block sprites start at x -10, and refreshAllBlocks moves one onto each block cell in
        // scan order.
        for (int i = 0; i < blockSprites.length; i++) {
            blockSprites[i] = FrameSprite.createFromImage(resources.getImage("p_kabe.gif"));
            sprites[SPR_BG].addChildAt(blockSprites[i], -10, 0);
        }
        // Held piece sprite. setHeldSprite swaps its image and flip, and showHandCursor places it
        // over the selected cell.
        sprites[SPR_HAND] = FrameSprite.createFromImage(resources.getImage("p_kagami.gif")); // held item
        sprites[SPR_HAND].setVisible(false);
        sprites[SPR_BG].addChild(sprites[SPR_HAND]);
        // Back button made from the two 40 by 15 halves of i_back.gif: sprites[9] is normal and
        // sprites[10] pressed. setBackHighlight shows the pressed half and shifts both by 2 px.
        sprites[9] = FrameSprite.createFromImage(GameContext.resources.getImage("i_back.gif"));
        ((FrameSprite) sprites[9]).setSourceRegion(0, 0, 40, 15);
        sprites[10] = FrameSprite.copyOf((FrameSprite) sprites[9]);
        ((FrameSprite) sprites[10]).setSourceRegion(40, 0, 40, 15);
        sprites[SPR_BG].addChildAt(sprites[10], 194, 7);
        sprites[SPR_BG].addChildAt(sprites[9], 194, 7);
        sprites[10].setVisible(false);

        // Cursor beside the hint button. setMenuState shows it while the hint button is
        // highlighted.
        sprites[18] = FrameSprite.copyOf((FrameSprite) sprites[SPR_CURSOR]); // menu cursor clone
        sprites[SPR_BG].addChildAt(sprites[18], 150, 172);
        ((FrameSprite) sprites[18]).setFlipMode( 5);
        sprites[18].setVisible(false);
        // Hint button, from the normal and pressed halves of btn_jennifer.gif at 166, 172. It
        // stays hidden until the stage has been cleared.
        sprites[13] = FrameSprite.createFromImage(resources.getImage("btn_jennifer.gif"));
        ((FrameSprite) sprites[13]).setSourceRegion(0, 0, 71, 15);
        sprites[14] = FrameSprite.copyOf((FrameSprite) sprites[13]);
        ((FrameSprite) sprites[14]).setSourceRegion(71, 0, 71, 15);
        sprites[SPR_BG].addChildAt(sprites[14], 166, 172);
        sprites[SPR_BG].addChildAt(sprites[13], 166, 172);
        sprites[14].setVisible(false);
        if (progress != 3) {
            sprites[13].setVisible(false);
        }
        // Reset marker. updateBeam shows it while reset is chosen in the button row.
        sprites[SPR_BG].addChildAt(sprites[8], 60, 6);
        sprites[8].setVisible(false);

        // Reset button, from the normal and pressed 50 by 15 halves, at 5, 5.
        buttons[0] = FrameSprite.createFromImage(resources.getImage("btn_reset.gif"));
        ((FrameSprite) buttons[0]).setSourceRegion(0, 0, 50, 15);
        buttons[1] = FrameSprite.copyOf((FrameSprite) buttons[0]);
        ((FrameSprite) buttons[1]).setSourceRegion(50, 0, 50, 15);
        sprites[SPR_BG].addChildAt(buttons[1], 5, 5);
        sprites[SPR_BG].addChildAt(buttons[0], 5, 5);
        buttons[1].setVisible(false);
        buttons[2] = FrameSprite.createFromImage(GameContext.resources.getImage("win_small1.gif"));
        buttons[3] = TextLabel.create("Réinitialiser le Débarras ?");
        buttons[4] = TextLabel.create("Vous ne perdrez pas les pièces.");
        buttons[5] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0.gif"));
        buttons[6] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0f.gif"));
        buttons[7] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1.gif"));
        buttons[8] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1f.gif"));

        buttons[6].setVisible(false);
        // reset confirmation dialog
        buttons[9] = RectShape.createRect(240, 192, 1, 255, 255, 255, 128);
        sprites[SPR_BG].addChild(buttons[9]);
        // Window centred on the overlay: x = (240 - width) / 2, and y from the background height
        // the same way.
        buttons[9].addChildAt(buttons[2], (240 - buttons[2].getWidth()) / 2, (sprites[SPR_BG].getHeight() - buttons[2].getHeight()) / 2);
        buttons[9].addChildAt(buttons[5], jennifer_button_moji_pos[0][0], jennifer_button_moji_pos[0][1]);
        buttons[9].addChildAt(buttons[6], jennifer_button_moji_pos[0][0], jennifer_button_moji_pos[0][1]);
        buttons[9].addChildAt(buttons[7], jennifer_button_moji_pos[1][0], jennifer_button_moji_pos[1][1]);
        buttons[9].addChildAt(buttons[8], jennifer_button_moji_pos[1][0], jennifer_button_moji_pos[1][1]);
        // Dialog marker, started on the no choice to match selectedOption 1. setSelectedOption
        // moves it to markX.
        buttons[9].addChildAt(sprites[7], 122, 110);
        buttons[9].addChildAt(buttons[3], (240 - buttons[3].getWidth()) / 2, 72);
        buttons[9].addChildAt(buttons[4], (240 - buttons[4].getWidth()) / 2, 72 + 13);
        sprites[7].positionX = markX[1];
        buttons[9].setVisible(false);

        // Places every board piece, now that all pools exist.
        refreshAllBlocks(canvas, true);

        //ここがアイテムが下にでてくるとこ
        sprites[23] = RectShape.createRect(240, 192, 1, 255, 255, 255, 0);
        // Item bar container. The slots, the item cursor and the arrows hang under it, and
        // refreshItems and layoutItems manage the slots.
        sprites[SPR_BG].addChild(sprites[23]);
        // One slot per inventory entry, so 20 after loadInventory, laid out 48 px apart from x 5.
        itemSlots = new Node[inventory.length];
        for (int i = 0; i < itemSlots.length; i++) {
            itemSlots[i] = FrameSprite.createFromImage(resources.getImage("p_kagami.gif"));
            itemSlots[i].setVisible(false);
            sprites[23].addChildAt(itemSlots[i], ITEM_SLOT_WIDTH * i + 5, 200);
        }

        // Item cursor, a 48 by 1 rectangle centred at x 96, which equals scrollXItems[2] for the
        // default slotIndex 2.
        sprites[24] = RectShape.createRect(ITEM_SLOT_WIDTH, 1, 0, 0, 0, 0, 0);
        sprites[23].addChildAt(sprites[24], (240 - sprites[24].getWidth()) / 2, 195);
        sprites[SPR_BG].addChildAt(sprites[4], 185, 7);
        ((FrameSprite) sprites[4]).setFlipMode( 5);
        sprites[4].setVisible(false);

        // Board cursor. 38 px is two 19 px cells, so selectCol 2, selectRow 1 puts it at 113, 58.
        sprites[SPR_BG].addChildAt(sprites[SPR_CURSOR], selectCol * 38 + 37, selectRow * 38 + 20);
        // Item marker under the item cursor, shown only while the bar is active.
        sprites[24].addChildAt(sprites[25], 15, -2);
        sprites[25].setVisible(false);

        // Left and right item arrows. flickerArrows moves them and updateScrollArrows shows them.
        sprites[23].addChildAt(sprites[5], 0, 210);
        sprites[23].addChildAt(sprites[6], 230, 210);
        sprites[5].setVisible(false);
        sprites[6].setVisible(false);
        // Hammer, shown over the target wall in placement mode.
        sprites[11] = FrameSprite.createFromImage(resources.getImage("p_hammer.gif")); // hammer image
        sprites[SPR_BG].addChild(sprites[11]);
        sprites[11].setVisible(false);

        // セリフ
        sprites[15] = FrameSprite.createFromImage(resources.getImage("bg_hanyou.jpg"));
        // Hint panel: background, back button pair 19 and 20, cursor 17, title 16, and markup text
        // 21 holding message.
        sprites[SPR_BG].addChild(sprites[15]);
        sprites[15].setVisible(false);
        sprites[19] = FrameSprite.copyOf((FrameSprite) sprites[9]);
        ((FrameSprite) sprites[19]).setSourceRegion(0, 0, 40, 15);
        sprites[20] = FrameSprite.copyOf((FrameSprite) sprites[9]);
        ((FrameSprite) sprites[20]).setSourceRegion(40, 0, 40, 15);
        sprites[15].addChildAt(sprites[20], 195, 172);
        sprites[15].addChildAt(sprites[19], 195, 172);
        sprites[17] = FrameSprite.copyOf((FrameSprite) sprites[SPR_CURSOR]);
        sprites[15].addChildAt(sprites[17], 186, 173);
        ((FrameSprite) sprites[17]).setFlipMode( 5);
        sprites[16] = FrameSprite.createFromImage(resources.getImage("font_jennifer.gif"));
        sprites[15].addChildAt(sprites[16], 4, 4);
        sprites[21] = MarkupText.create(message);
        sprites[15].addChildAt(sprites[21], 12, 31);

        // Popup built from a copy of the dialog window, with an animated icon and a text line. It
        // is created hidden.
        sprites[26] = FrameSprite.copyOf((FrameSprite) buttons[2]);
        sprites[27] = FrameSprite.createFromImage(GameContext.resources.getImage("i_event4.gif"));
        sprites[28] = MarkupText.create("Il n'y a aucune pièce utilisable.[end]");
        sprites[23].addChild(sprites[26]);
        sprites[26].addChildAt(sprites[27], 190, 65);
        ((FrameSprite) sprites[27]).setAnimatedSource(0, 0, sprites[27].getWidth() / 2, sprites[27].getHeight());
        sprites[26].addChildAt(sprites[28], 30, 30);
        sprites[26].setVisible(false);

        //チュートリアル
        tutorialImages[0] = FrameSprite.createFromImage(resources.getImage("tuto1.gif"));
        // Tutorial pages 0 and 1 are centred at x 120, and an animated icon at 223, 175 runs while
        // the tutorial shows.
        tutorialImages[1] = FrameSprite.createFromImage(resources.getImage("tuto2.gif"));
        tutorialImages[2] = FrameSprite.createFromImage(GameContext.resources.getImage("i_event4.gif"));
        ((FrameSprite) tutorialImages[0]).setAlign(1);
        fadeLayer.addChildAt(tutorialImages[0], 120, 0);
        ((FrameSprite) tutorialImages[1]).setAlign(1);
        fadeLayer.addChildAt(tutorialImages[1], 120, 0);
        fadeLayer.addChildAt(tutorialImages[2], 223, 175);
        ((FrameSprite) tutorialImages[2]).setAnimatedSource(0, 0, tutorialImages[2].getWidth() / 2, tutorialImages[2].getHeight());
        ((FrameSprite) tutorialImages[2]).setFrameTiming(1, 3);
        tutorialImages[0].setVisible(false);
        tutorialImages[1].setVisible(false);
        tutorialImages[2].setVisible(false);

            // First visit: loadStage has already taken the stage data because getTurns was 1.
            // resetTurns runs only after that, so later visits restore the saved cells instead.
            if(canvas.saveData.getTurns() == 1)
            {
                tutorialImages[0].setVisible(true);
                tutorialImages[2].setVisible(true);
                changeState(STATE_START);
                canvas.saveData.resetTurns();
            }
            else if(hintPending)
            {
                // hintPending is set when the stage is cleared and is not reset in onShow. Because
                // this scene is one reused instance, it carries over and opens the hint panel on
                // the next visit.
                changeState(STATE_HINT);
                setHintVisible(true);
            }
            else
            {
                // Normal visit: the bar is rebuilt from itemList and laid out with its centring
                // shift.
                hideItems();
                refreshItems();
                layoutItems();
            }
            // The beam is traced again from the start cell over the restored board.
            refreshBeam();

            // Fade in. STATE_INIT waits for fadeState 0 before play accepts keys.
            fadeLayer.startFade(1);

    }

    /**
     * Shows or hides the hint panel. Showing it hides the hint button, its pressed frame and its
     * cursor, and reparses message. Hiding it puts back the back button pair that closing the hint
     * shifted by 2 px.
     */
    private void setHintVisible(boolean visible)
    {
        if (visible)
        {
            sprites[15].setVisible(true);
            sprites[13].setVisible(false);
            sprites[14].setVisible(false);
            sprites[18].setVisible(false);
            ((MarkupText)sprites[21]).parseText(message);
        }
        else
        {
            sprites[15].setVisible(false);
            sprites[19].setPosition(195, 172);
            sprites[20].setPosition(195, 172);
        }
    }

    /**
     * Puts segment 1 and its glow lines on the start cell centre, then overrides one coordinate
     * for direction 1 (x 18), 2 (y 13) or 3 (x 220). For rightward and downward growth updateBeam
     * only resizes a segment, so this position is where segment 1 is drawn from, while its size is
     * measured from anchor 0. Segments 1 to 35 are all hidden, which clears the old trace before
     * the beam grows again.
     */
    private void placeBeamAt(int col, int row) {
        for (int k = 1; k < 36; k++) {
            if (k == 1) {
                beamHeads[k].setPosition(col * 19 + 25, row * 19 + 18);
                beamGlows[k].setPosition(col * 19 + 25 - 1, row * 19 + 18 - 1);
                beamGlows[k + 36].setPosition(col * 19 + 25 + 3, row * 19 + 18 + 3);
                beamGlows[k + 72].setPosition(col * 19 + 25 - 2, row * 19 + 18 - 2);
                beamGlows[k + 108].setPosition(col * 19 + 25 + 4, row * 19 + 18 + 4);
                if (startDirection == 3) {
                    beamHeads[k].positionX = 220;
                    beamGlows[k].positionX = 220;
                    beamGlows[k + 36].positionX = 220;
                    beamGlows[k + 72].positionX = 220;
                    beamGlows[k + 108].positionX = 220;
                } else if (startDirection == 1) {
                    beamHeads[k].positionX = 18;
                    beamGlows[k].positionX = 18;
                    beamGlows[k + 36].positionX = 18;
                    beamGlows[k + 72].positionX = 18;
                    beamGlows[k + 108].positionX = 18;
                } else if (startDirection == 2) {
                    beamHeads[k].positionY = 13;
                    beamGlows[k].positionY = 13;
                    beamGlows[k + 36].positionY = 13;
                    beamGlows[k + 72].positionY = 13;
                    beamGlows[k + 108].positionY = 13;
                }
            }
            beamHeads[k].setVisible(false);
            beamGlows[k].setVisible(false);
            beamGlows[k + 36].setVisible(false);
            beamGlows[k + 72].setVisible(false);
            beamGlows[k + 108].setVisible(false);
        }
    }

    /**
     * Restarts the trace from the start cell, and the beam then grows back one cell per
     * updateBeam. Every board change calls this, so the lamp state and all segments are rebuilt
     * from the start rather than patched.
     */
    private void refreshBeam()
    {
        goalReached = false;
        curCol = startCol;
        curRow = startRow;
        beamLength = 1;
        beamDir = startDirection;
        placeBeamAt(curCol, curRow);
    }

    /**
     * Keeps the previous state, so STATE_HINT can return to where it was opened from.
     */
    private void changeState(int newState) {
        prevState = state;
        state = newState;
    }

    /**
     * Runs one step of the state machine and returns true in every case. States gate keys on
     * fadeLayer.fadeState: 0 is treated as no fade running, and 2 as the point after startFade(0)
     * where panels are swapped.
     */
    @Override
    public final boolean onConfirm(GameContext canvas)
    {
        FadeLayer fadeLayer = canvas.layer;
        boolean exitGame = false;

        switch (state)
        {
        // Waits for the opening fade to finish.
        case STATE_INIT:
            if (fadeLayer.fadeState == 0)
            {
                changeState(STATE_PLAY);
            }
            break;
        case STATE_PLAY:
            // fadeState 2 here means a fade out into play has finished, as after the hint or the
            // tutorial. The bar and buttons come back and the fade runs in again.
            if (fadeLayer.fadeState == 2)
            {
                setHintVisible(false);
                hideItems();
                refreshItems();
                layoutItems();
                if (progress != 3) {
                    sprites[13].setVisible(false);
                    sprites[14].setVisible(false);
                } else {
                    sprites[13].setVisible(true);
                }
                fadeLayer.startFade(1);
            }

            if (fadeLayer.fadeState == 0)
            {
                if (progress != 3) {
                    sprites[13].setVisible(false);
                    sprites[14].setVisible(false);
                } else {
                    sprites[13].setVisible(true);
                }
                // The reset, hint and back buttons show only with an empty hand.
                if (pickState == 0 && holding == 0) {
                    setButtonsVisibleOn(true);
                } else {
                    setButtonsVisibleOn(false);
                }
                // finishing blocks input during the clear fade and during the back animation of
                // stepReturn.
                if (!finishing)
                {
                    // Key code 131072 moves the cursor up a row. A highlighted hint button is left
                    // first. At the top row with an empty hand the cursor enters the button row,
                    // choosing reset for columns 0 and 1 and back for columns 2 to 4.
                    if (canvas.isPressed(131072))
                    {
                        if (hintHighlighted)
                        {
                            hintHighlighted = false;
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                        else if (!moveCursorRow(-1))
                        {
                            if (pickState == 0 && holding == 0) {
                                if (!selecting) {
                                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                                    if (selectCol < 2) {
                                        setPendingAction(0);
                                    } else {
                                        setPendingAction(1);
                                    }
                                }
                                selecting = true;
                            }
                        }
                        else
                        {
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                    }
                    else if (canvas.isPressed(524288))
                    {
                        // Key code 524288 leaves the button row, or else moves down a row. From
                        // the bottom row, with an empty hand and items present, it opens the item
                        // bar with the cursor aligned to the column by setScrollIndex.
                        if (selecting) {
                            selecting = false;
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                        else
                        {
                            if (!moveCursorRow(1))
                            {
                                if (pickState == 0 && holding == 0) {
                                    if (progress == 3) {
                                        if (itemList.length != 0) {
                                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                                            hintHighlighted = false;
                                            changeState(STATE_INV_SCROLL);
                                            setScrollIndex(selectCol);
                                        }
                                    } else if (itemList.length != 0) {
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                                        hintHighlighted = false;
                                        changeState(STATE_INV_SCROLL);
                                        setScrollIndex(selectCol);
                                    }
                                }
                            }
                            else
                            {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            }
                        }
                    }
                    else if (canvas.isPressed(262144) && !hintHighlighted)
                    {
                        // Key code 262144 chooses back in the button row, or else moves one column
                        // right. It is ignored while the hint button is highlighted.
                        if (selecting) {
                            if (pendingAction != 1) {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            }
                            setPendingAction(1);
                        }
                        else if (moveCursorCol(1))
                        {
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                    }
                    else if (canvas.isPressed(65536) && !hintHighlighted)
                    {
                        // Key code 65536 does the reverse: reset in the button row, or else one
                        // column left.
                        if (selecting) {
                            if (pendingAction != 0) {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            }
                            setPendingAction(0);
                        } else if (moveCursorCol(-1)) {
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                    }
                    else if(canvas.isPressed(2) && pickState == 0 && holding == 0)
                    {
                        // Key code 2 opens the reset dialog directly, but only with an empty hand.
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                        openConfirm();
                    }
                    else if(canvas.isPressed(4) && pickState == 0 && holding == 0)
                    {
                        // Key code 4 with an empty hand leaves the scene. It shows back pressed
                        // and sets exitGame, which starts the fade out below. endType stays 0
                        // unless the clear set it.
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                        setCursor(0, 0);
                        selecting = true;
                        setPendingAction(1);
                        setBackHighlight(true);
                        exitGame = true;
                    }
                    else if(canvas.isPressed(4) && holding == 1)
                    {
                        // put the held item back into the inventory
                        pickState = 0;
                        holding = 0;

                        // Key code 4 with a bar piece in hand returns it to itemList. Example: a
                        // lid, heldTile 8, gives 8 - 2 = 6, which is mapped to code 5; mirror tile
                        // 4 gives code 2.
                        int item = heldTile - 2;
                        if (item == 6) {
                            item = 5;
                        }
                        addToItemList(item);
                        heldTile = 0;
                        puttingBack = true;
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                        hideItems();
                        refreshItems();
                        layoutItems();
                    }
                    else if (canvas.isPressed(4) && pickState == 1)
                    {
                        // put the picked tile back where it came from
                        int tmp = board[pickRow][pickCol];
                        // Key code 4 after a board pick swaps the hand with the origin cell. If
                        // the pick left the origin empty, the hand ends empty. If a mirror was
                        // swapped in there, that mirror comes back into the hand and pickState
                        // stays 1.
                        board[pickRow][pickCol] = heldTile;
                        heldTile = tmp;
                        if (heldTile == 0) {
                            pickState = 0;
                        } else {
                            setHeldSprite(heldTile - 2);
                        }
                        setCursor(pickX, pickY);
                        // The board changed, so the pieces and the beam are rebuilt.
                        refreshBeam();
                        refreshAllBlocks(canvas, true);

                        // Starts the stepReturn animation, which also blocks input until it ends.
                        retreating = true;

                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);

                    }
                    else if (canvas.isPressed(1048576))
                    {
                        // Select in the button row: reset opens the dialog and back leaves the
                        // scene.
                        if (selecting)
                        {
                            if (pendingAction == 0)
                            {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                openConfirm();
                            }
                            else {
                                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                                    setBackHighlight(true);
                                    exitGame = true;
                            }
                        }
                        else if (holding == 1)
                        {
                            // place an item taken from the inventory
                            int row = selectRow * 2 + 1;
                            // Bar pieces go to the odd cell under the cursor; selectCol 2,
                            // selectRow 1 gives row 3, column 5.
                            int col = selectCol * 2 + 1;
                            // A lid can be placed only on a hole (7). The covered cell is recorded
                            // with addPending as row*11+column, and that entry is what shows its
                            // lid sprite.
                            if (heldTile == 8) { // lid
                                if (isTileAt(7, row, col)) {
                                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                    board[row][col] = heldTile;
                                    holding = 0;
                                    heldTile = 0;
                                    canvas.saveData.addPending(row * 11 + col);

                                    refreshAllBlocks(canvas, true);
                                    refreshBeam();
                                }
                            } else
                            {

                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);

                                // A mirror from the bar lands on an empty cell or replaces a lid
                                // code. The pending lid entry stays, so its lid sprite is still
                                // drawn there.
                                if (isTileAt(0, row, col) || isTileAt(8, row, col))
                                {
                                    board[row][col] = heldTile;
                                    heldTile = 0;
                                    holding = 0;
                                    refreshAllBlocks(canvas, true);
                                    refreshBeam();
                                }
                                else if (isTileAt(3, row, col) || isTileAt(4, row, col) || isTileAt(5, row, col) || isTileAt(6, row, col)) {
                                    // On a mirror the two pieces swap, and the old mirror becomes
                                    // a board pick (pickState 1, holding 0). A later cancel with
                                    // key code 4 then swaps them back in this cell.
                                    int tmp = board[selectRow * 2 + 1][selectCol * 2 + 1];
                                    board[selectRow * 2 + 1][selectCol * 2 + 1] = heldTile;
                                    heldTile = tmp;
                                    setHeldSprite(heldTile - 2);
                                    refreshAllBlocks(canvas, true);
                                    refreshBeam();
                                    holding = 0;
                                    pickState = 1;
                                }

                                // Recorded on every bar placement attempt, whether or not the
                                // piece was put down.
                                setPickOrigin(selectCol, selectRow, row, col);
                            }
                        }
                        else
                        {
                            // Select with nothing from the bar: pickState 0 becomes 1 for a pick,
                            // and 1 becomes 2 for a drop.
                            pickState++;
                            if (pickState == 1) { //1st pick
                                heldRow = selectRow * 2 + 1;
                                heldCol = selectCol * 2 + 1;

                                if (heldCol < 1) {
                                    heldCol = 1;
                                } else if (heldCol > 9) {
                                    heldCol = 9;
                                }
                                if (heldRow < 1) {
                                    heldRow = 1;
                                } else if (heldRow > 7) {
                                    heldRow = 7;
                                }

                                heldTile = board[heldRow][heldCol];

                                // A piece can be lifted unless the cell is empty, a hole, a lid or
                                // the goal. Its cell is set to 0, so the beam passes through while
                                // the piece is in hand.
                                if (heldTile != 0 && heldTile != 7 && heldTile != 8 && heldTile != 2) {
                                    board[heldRow][heldCol] = 0;
                                    setPickOrigin(selectCol, selectRow, heldRow, heldCol);
                                } else {
                                    pickState = 0;
                                    heldTile = 0;
                                }
                                // Only a successful pick restarts the beam and shows the piece in
                                // hand.
                                if (pickState == 1) {
                                    refreshBeam();
                                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                    setHeldSprite(heldTile - 2);
                                }
                            } else if (pickState == 2) {

                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                                if (heldTile == 8) {
                                    if (isTileAt(7, selectRow * 2 + 1, selectCol * 2 + 1)) {
                                        board[selectRow * 2 + 1][selectCol * 2 + 1] = heldTile;
                                        pickState = 0;
                                        canvas.saveData.addPending(heldCol * 11 + heldRow);
                                        refreshBeam();
                                    } else {
                                        board[heldRow][heldCol] = heldTile;
                                        pickState = 1;
                                        refreshBeam();
                                    }
                                }
                                else if (heldTile == 3 || heldTile == 4 || heldTile == 5 || heldTile == 6)
                                {
                                    // A board mirror dropped on a lid takes its place and empties
                                    // the hand. On the goal or a hole it is refused and stays
                                    // held. On an empty cell it is put down. On any other tile,
                                    // such as a mirror, the two swap and the old piece stays held,
                                    // with this cell as its new origin.
                                    if (isTileAt(8, selectRow * 2 + 1, selectCol * 2 + 1))
                                    {
                                        board[selectRow * 2 + 1][selectCol * 2 + 1] = heldTile;
                                        pickState = 0;
                                        heldTile = 0;
                                        refreshBeam();
                                        setPickOrigin(selectCol, selectRow, selectRow * 2 + 1, selectCol * 2 + 1);
                                    }
                                    else if (isTileAt(2, selectRow * 2 + 1, selectCol * 2 + 1) || isTileAt(7, selectRow * 2 + 1, selectCol * 2 + 1))
                                    {
                                        pickState = 1;
                                    }
                                    else if (isTileAt(0, selectRow * 2 + 1, selectCol * 2 + 1))
                                    {
                                        int tmp = board[selectRow * 2 + 1][selectCol * 2 + 1];
                                        board[selectRow * 2 + 1][selectCol * 2 + 1] = heldTile;
                                        heldTile = tmp;
                                        pickState = 0;
                                        refreshBeam();
                                        setPickOrigin(selectCol, selectRow, selectRow * 2 + 1, selectCol * 2 + 1);
                                    }
                                    else
                                    {
                                        int tmp = board[selectRow * 2 + 1][selectCol * 2 + 1];
                                        board[selectRow * 2 + 1][selectCol * 2 + 1] = heldTile;
                                        heldTile = tmp;
                                        pickState = 1;
                                        refreshBeam();

                                        setHeldSprite(heldTile - 2);
                                        setPickOrigin(selectCol, selectRow, selectRow * 2 + 1, selectCol * 2 + 1);
                                    }
                                }
                                // Pieces are redrawn after any drop.
                                refreshAllBlocks(canvas, true);
                            }
                        }
                    }
                    else if (canvas.isPressed(32) && pickState == 0 && holding == 0 && progress == 3)
                    {
                        // Key code 32 opens the hint once the stage is cleared and the hand is
                        // empty.
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                        openHint(fadeLayer);
                    }
                }
                // On each call the held piece is redrawn over the cursor, or hidden when the hand
                // is empty.
                if (pickState == 1)
                {
                    refreshAllBlocks(canvas, true);
                    showHandCursor(heldTile - 2);
                }
                else if (holding == 1)
                {
                    showHandCursor(heldTile - 2);
                }
                else
                {
                    sprites[SPR_HAND].setVisible(false);
                }
                // Clear sequence while the head is on the goal. fadeTimer starts at 64 and loses 2
                // per call, so it reaches 0 after 32 calls. fadeTint gains 25 per call and is
                // capped at 255 from the eleventh call. Only a first clear then ends the scene
                // toward the event, with hintPending set and progress 3.
                if (goalReached) {
                    if (progress != 3 && !finishing)
                    {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                        finishing = true;
                    }

                    //フェードインアウト
                    fadeTimer -= 2;
                    fadeTint += 25;
                    if (fadeTint > 255) {
                        fadeTint = 255;
                    }
                    if (fadeTimer <= 0) {
                        fadeTimer = 0;

                        if (progress != 3) {
                            endType = 1;
                            hintPending = true;
                            exitGame = true;

                            progress = 3;

                            // A piece still in hand goes back to the inventory, converted as for
                            // key code 4. addInventory grows the array if no slot is free.
                            int item = heldTile - 2;
                            if (item == 6) {
                                item = 5;
                            }
                            if (pickState != 0 || heldTile != 0) {
                                pickState = 0;
                                addInventory(item);
                            }
                        }
                    }
                    ((RectShape) sprites[22]).setColor(fadeTint, fadeTint, fadeTint, fadeTimer);
                }
                // The beam grows one cell per call, even while input is blocked.
                updateBeam();

                // Only one return animation runs per call, and puttingBack has priority.
                if (puttingBack) {
                    finishMove();
                } else if (retreating) {
                    stepReturn();
                }
                // exitGame from any branch above starts the fade out, and STATE_EXIT switches the
                // scene when the fade completes.
                if (exitGame) {
                    fadeLayer.startFade(0);
                    changeState(STATE_EXIT);
                }
                flickerArrows();
            }
            break;
        // fadeState 2 here means the hint faded out after being opened from the bar. Slots for
        // existing items show again and the fade runs in.
        case STATE_INV_SCROLL: // Inventory selection
            if (fadeLayer.fadeState == 2) {
                setHintVisible(false);
                for (int k = 0; k < itemSlots.length; k++) {
                    itemSlots[k].setVisible(k < itemList.length);
                }
                if (progress != 3) {
                    sprites[13].setVisible(false);
                    sprites[14].setVisible(false);
                } else {
                    sprites[13].setVisible(true);
                }
                fadeLayer.startFade(1);
                break;
            }
            if (fadeLayer.fadeState == 0) {
                sprites[25].setVisible(true);
                sprites[18].setVisible(false);
                flickerArrows();
                // Keys are read only on calls where sprites[24].stepMove returns true.
                if (sprites[24].stepMove()) {
                    // Key code 131072 returns to the board with the column under the chosen slot.
                    if (canvas.isPressed(131072)) {
                        changeState(STATE_PLAY);
                        selectCol = slotIndex;
                        sprites[25].setVisible(false);

                    }
                    else if (canvas.isPressed(1048576))
                    {
                        // The item under the cursor is at slotIndex + scrollOffset - scrollPixel /
                        // 48. Example: with two items scrollPixel is 48, so with no scroll slot 2
                        // is itemList[1] and slot 1 is itemList[0].
                        if (itemList.length > slotIndex + scrollOffset - scrollPixel / ITEM_SLOT_WIDTH
                                && -1 < slotIndex + scrollOffset - scrollPixel / ITEM_SLOT_WIDTH)
                        {
                            clearSelecting();
                            changeState(STATE_PLAY);
                            // Maps item codes to tiles: 1 to 4 give mirror tiles 3 to 6, and 5
                            // gives the lid tile 8. 6 gives 12, which is not a board tile and
                            // switches to placement mode with the hammer.
                            int i_convert[] = { 0, 3, 4, 5, 6, 8, 12 };
                            int tile = 0;

                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);

                            if ((tile = i_convert[itemList[slotIndex + scrollOffset - scrollPixel / ITEM_SLOT_WIDTH]]) == 12) { //直で配置モードへ
                                // The hammer cursor starts at row 4, column 5, the wall slot
                                // between the cells in rows 3 and 5 of column 5.
                                changeState(STATE_PLACE_MODE);
                                cursorCol = 5;
                                cursorRow = 4;
                            } else { //手持ちイメージ
                                heldTile = tile;
                                setHeldSprite(itemList[slotIndex + scrollOffset - scrollPixel / ITEM_SLOT_WIDTH]);
                                changeState(STATE_PLAY);
                            }
                            holding = 1;
                            // The chosen slot is zeroed and itemList is rebuilt without it, while
                            // inventory keeps the zeroed array. Example: {1, 5, 2} with index 1
                            // leaves inventory {1, 0, 2} and itemList {1, 2}.
                            itemList[slotIndex + scrollOffset - scrollPixel / ITEM_SLOT_WIDTH] = 0;

                            inventory = itemList;
                            setCursor(2, 2);
                            int count = 0;
                            for (int i = 0; i < inventory.length; i++) {
                                if (itemList[i] != 0) {
                                    count++;
                                }
                            }
                            itemList = new int[count];
                            int j = 0;
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] != 0) {
                                    itemList[j] = inventory[i];
                                    j++;
                                }
                            }

                            resetItemCursor();
                            hideItems();
                            refreshItems();
                            layoutItems();
                        }
                        else if(itemList.length == 0)
                        {
                            // With an empty bar, select just returns to the board.
                            clearSelecting();
                            changeState(STATE_PLAY);
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                        }
                        // Slots are put back at i * 48 + 5 + scrollPixel.
                        for (int j = 0; j < itemSlots.length; j++) {
                            itemSlots[j].positionX = j * ITEM_SLOT_WIDTH + 5 + scrollPixel;
                        }

                        System.gc();
                        sprites[25].setVisible(false);
                    }
                    else if (canvas.isPressed(2))
                    {
                        // Key code 2 opens the reset dialog from the bar, with the reset marker
                        // shown.
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                        openConfirm();
                        sprites[8].setVisible(true);
                        sprites[25].setVisible(false);
                    }
                    else if (canvas.isPressed(4))
                    {
                        // Key code 4 leaves the scene from the bar.
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                        setCursor(0, 0);
                        selecting = false;
                        setPendingAction(1);
                        setBackHighlight(true);
                        exitGame = true;
                        sprites[4].setVisible(true);
                        sprites[25].setVisible(false);
                    }
                    else if (canvas.isPressed(32))
                    {
                        if (progress == 3) {
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                            openHint(fadeLayer);
                        }
                    }
                    else if (itemList.length > 0) {

                        // Left and right move the item cursor within the five visible slots and
                        // slide all slots by 48 px when it would leave them. Left is accepted only
                        // while an earlier item exists; at slot 0 the slots slide right and
                        // scrollOffset drops by one.
                        if (canvas.isPressed(65536) && 0 < slotIndex + scrollOffset - scrollPixel / ITEM_SLOT_WIDTH) {
                            slotIndex--;
                            if (slotIndex < 0) {
                                slotIndex = 0;
                                if (scrollOffset > 0) {
                                    scrollItems(0);
                                    scrollOffset--;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                    } else {
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                                    }
                                }
                            } else {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            }

                            refreshItems();
                            sprites[24].startMove(scrollXItems[slotIndex], sprites[24].positionY, cursorSEQ);

                        }
                        // Right is accepted only while a later item exists. Example with seven
                        // items: slot 4 at scrollOffset 0 points at item 4. Right keeps slot 4,
                        // slides the slots left and raises scrollOffset to 1, so item 5 is
                        // selected.
                        if (canvas.isPressed(262144) && itemList.length - 1 > slotIndex + scrollOffset - scrollPixel / ITEM_SLOT_WIDTH) {
                            slotIndex++;
                            if (slotIndex > 4) {
                                slotIndex = 4;
                                if (itemList.length - 1 > slotIndex + scrollOffset) {
                                    scrollItems(1);
                                    scrollOffset++;
                                    if (itemList.length < slotIndex + scrollOffset) {
                                        scrollOffset = itemList.length - slotIndex;
                                    } else {
                                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                                    }
                                }
                            } else {
                                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                            }
                            refreshItems();
                            sprites[24].startMove(scrollXItems[slotIndex], sprites[24].positionY, cursorSEQ);

                        }
                    }
                }
                // Slots advance their slides on every call.
                for (int j = 0; j < itemSlots.length; j++) {
                    itemSlots[j].stepMove();
                }
                updateScrollArrows();
                updateBeam();
                if (exitGame) {
                    fadeLayer.startFade(0);
                    changeState(STATE_EXIT);
                }

            }
            break;
        // Reset dialog. Phase 0 moves the choice with left and right, and select shows the pressed
        // button and moves to phase 1.
        case STATE_RESET_CONFIRM:
            if (phase == 0)
            {
                if (canvas.isPressed(65536))
                {
                    if (selectedOption != 0)
                    {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                    }
                    selectedOption = 0;
                    setSelectedOption(selectedOption);
                }
                else if (canvas.isPressed(262144))
                {
                    if (selectedOption != 1) {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                    }
                    selectedOption = 1;

                    setSelectedOption(selectedOption);
                }
                else if (canvas.isPressed(1048576))
                {
                    phase = 1;
                    if (selectedOption == 0)
                    {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                        setYesNoHighlight(0, true);

                        // Choosing yes turns the goal lamp off at once.
                        sprites[2].setVisible(false);

                    }
                    else
                    {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                        setYesNoHighlight(1, true);
                    }

                }
            }
            // Phase 1 closes the dialog and returns to the board on the eleventh call, counting
            // the call of the select press.
            if (phase == 1)
            {
                timer++;
                if (timer > 10)
                {
                    buttons[9].setVisible(false);
                    changeState(STATE_PLAY);
                    setResetHighlight(false);

                    phase = 0;
                    timer = 0;
                    // Yes restores the saved slots, clears every lid entry, reloads the inventory
                    // and the stage, and takes the stage layout as the board. Lids in the stage
                    // are recorded again from the odd cells; a lid at row 3, column 5 gives entry
                    // 3 * 11 + 5 = 38.
                    if (selectedOption == 0) {
                        // reset the storeroom to the stage data
                        canvas.saveData.restoreSlots();
                        canvas.saveData.clearPending();
                        for (int k = 0; k < lidSprites.length; k++) {
                            lidSprites[k].setVisible(false);
                        }
                        loadInventory(canvas);
                        loadStage(canvas, mapData, 0);
                        // board becomes the same array that loadStage just filled, replacing
                        // whatever loadStage copied from saveData.
                        board = savedBoard;

                        for (int k = 0; k < 4; k++) {
                            for (int m = 0; m < 5; m++) {
                                if (board[2 * k + 1][2 * m + 1] == 8) {
                                    canvas.saveData.addPending((2 * k + 1) * 11 + (2 * m + 1));
                                }
                            }
                        }

                        refreshAllBlocks(canvas, true);
                        refreshBeam();
                        // The bar starts again centred on slot 2.
                        slotIndex = 2;
                        scrollOffset = 0;
                        hideItems();
                        refreshItems();
                        layoutItems();
                    }
                    // The next opening starts on no, unpressed.
                    selectedOption = 1;
                    setYesNoHighlight(0, false);
                    setYesNoHighlight(1, false);
                    setSelectedOption(selectedOption);
                }
            }

            break;
        case STATE_HINT:
            // As in play and the item bar, panels are swapped when fadeLayer.fadeState reaches 2
            // and startFade(1) is then called. Keys are read only while mode is 0.
            if (fadeLayer.fadeState == 2)
            {
                hideItems();
                setHintVisible(true);
                fadeLayer.startFade(1);
                sprites[5].setVisible(false);
                sprites[6].setVisible(false);
            }
            // Select or key code 4 closes the hint. The back pair is shifted 2 px to look pressed
            // and the fade out starts. The state goes back to the bar if the hint was opened
            // there, otherwise to play, and that state finishes the swap at fadeState 2.
            if (fadeLayer.fadeState == 0 && (canvas.isPressed(1048576) || canvas.isPressed(4)))
            {
                SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                hintPending = false;
                fadeLayer.startFade(0);
                sprites[19].setPosition(sprites[19].positionX + 2, sprites[19].positionY + 2);
                sprites[20].setPosition(sprites[20].positionX + 2, sprites[20].positionY + 2);
                setHintHighlight(false);
                if (prevState == STATE_INV_SCROLL) {
                    changeState(STATE_INV_SCROLL);
                    break;
                }
                changeState(STATE_PLAY);
            }
            break;
        // Hammer placement. The hammer and the white bar follow cursorCol and cursorRow on each
        // call, and the board cursor is kept at half those values. Example: cursorCol 5, cursorRow
        // 4 put the hammer at 114, 79.
        case STATE_PLACE_MODE: // placement mode
            setButtonsVisibleOn(false);
            sprites[11].setPosition(cursorCol * 19 + 19, cursorRow * 19 + 3);
            sprites[11].setVisible(true);
            sprites[30].setVisible(true);
            setCursor(cursorCol / 2, cursorRow / 2);

            // Keys are read only when no shake or return animation is counting and no clear is
            // running.
            if (animTick == 0 && !finishing)
            {
                // The cursor walks over wall slots: even rows use odd columns (1 to 9) and odd
                // rows use even columns (0 to 10). A vertical step therefore shifts the column by
                // one: left into an even row, right into an odd row. From row 4, column 5, up
                // leads to row 3, column 6, and up again to row 2, column 5.
                if (canvas.isPressed(131072))
                {
                    cursorRow--;

                    if (cursorRow < 1)
                    {
                        cursorRow = 1;
                    }
                    else
                    {
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);

                        if (cursorRow % 2 == 0)
                        {
                            cursorCol--;

                            if (cursorCol < 1)
                            {
                                cursorCol = 1;
                                // clampedAtCol1 records that column 0 was clamped to 1 here. The
                                // next step into an odd row then goes back to column 0 instead of
                                // 2.
                                clampedAtCol1 = 1;
                            }
                        }
                        else
                        {
                            if (cursorCol == 1 && clampedAtCol1 == 1)
                            {
                                cursorCol--;
                                clampedAtCol1 = 0;
                            }
                            else
                            {
                                cursorCol++;
                                if (cursorCol > CURSOR_MAX_X)
                                {
                                    cursorCol = CURSOR_MAX_X;
                                }
                                // pastLeftEdge is set by a left press at column 0 in an odd row.
                                // While it is set, steps into odd rows land two columns further
                                // left, for example on column 0 from column 1. A right press
                                // clears both flags.
                                if (pastLeftEdge == 1) {
                                    cursorCol = cursorCol - 2;
                                }
                            }
                        }
                    }
                }
                else if (canvas.isPressed(524288))
                {
                    // Down follows the same parity rule. A step into an even row from column 0 is
                    // clamped to 1 and flagged.
                    cursorRow++;
                    if (cursorRow > CURSOR_MAX_Y)
                    {
                        cursorRow = CURSOR_MAX_Y;
                    }
                    else {

                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);

                        if (cursorRow % 2 == 0)
                        {
                            cursorCol--;
                            if (cursorCol < 0)
                            {
                                cursorCol = 1;
                                clampedAtCol1 = 1;
                            }
                        }
                        else
                        {
                            if (cursorCol == 1 && clampedAtCol1 == 1) {
                                cursorCol--;
                                clampedAtCol1 = 0;
                            } else {
                                cursorCol++;
                                if (cursorCol > CURSOR_MAX_X)
                                {
                                    cursorCol = CURSOR_MAX_X;
                                }
                                if (pastLeftEdge == 1) {
                                    cursorCol = cursorCol - 2;
                                }
                            }
                        }
                    }
                }
                else if (canvas.isPressed(65536))
                {
                    // Left and right step by two to keep the parity. On even rows the column stays
                    // within 1 to 9, and on odd rows within 0 to 10; a left press at column 0 sets
                    // pastLeftEdge.
                    cursorCol = cursorCol - 2;

                    if (cursorRow % 2 == 0)
                    {
                        if (cursorCol < 1)
                        {
                            cursorCol = 1;
                        }
                        else
                        {
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                    }
                    else
                    {
                        if (cursorCol < 0)
                        {
                            cursorCol = 0;
                            pastLeftEdge = 1;
                        }
                        else
                        {
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                    }
                }
                else if (canvas.isPressed(262144))
                {
                    // A right press clears both edge flags.
                    clampedAtCol1 = 0;
                    pastLeftEdge = 0;
                    cursorCol = cursorCol + 2;

                    if (cursorRow % 2 == 0)
                    {
                        if (cursorCol > 9)
                        {
                            cursorCol = 9;
                        }
                        else
                        {
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                    }
                    else
                    {
                        if (cursorCol > CURSOR_MAX_X)
                        {
                            cursorCol = CURSOR_MAX_X;
                        }
                        else
                        {
                            SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                    }
                }
                else if (canvas.isPressed(1048576))
                {
                    // break the block under the hammer
                    if (isTileAt(9, cursorRow, cursorCol))
                    {
                        // All block sprites are hidden first. refreshAllBlocks only shows sprites
                        // for blocks still on the board, so once one is removed the last sprite in
                        // the list would otherwise stay visible. Sprite indices also shift, which
                        // is why blinkingBlock is cleared.
                        for (int j = 0; j < blockSprites.length; j++) {
                            blockSprites[j].setVisible(false);
                        }
                        // rotating starts the hammer swing and the screen shake. The block is
                        // removed from the board before the pieces are redrawn.
                        rotating = true;
                        Blinker.start(3);
                        board[cursorRow][cursorCol] = 0;
                        blinkingBlock = -1;
                        blinkTick = 0;
                        refreshAllBlocks(canvas, true);
                        // The hammer is used up: it was taken out of itemList when chosen and is
                        // not returned.
                        holding = 0;
                        SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                    }
                }
                else if (canvas.isPressed(4) && !rotating)
                {
                    // Key code 4 puts the hammer back into itemList as code 6, and finishMove then
                    // returns to play.
                    addToItemList(6);

                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);

                    puttingBack = true;
                }
                // The white bar is vertical in even columns and horizontal in odd ones. Example:
                // column 5, row 4 gives a 34 by 8 bar at 103, 90, and column 6, row 3 gives an 8
                // by 34 bar at 136, 57.
                if (cursorCol % 2 == 0) {
                    sprites[30].setPosition(cursorCol * 19 + 22, cursorRow * 19);
                    ((RectShape) sprites[30]).setSize(8, 34);
                } else {
                    sprites[30].setPosition(cursorCol * 19 + 8, cursorRow * 19 + 14);
                    ((RectShape) sprites[30]).setSize(34, 8);
                }
                // The block under the hammer blinks.
                updateBlockBlink(cursorCol, cursorRow, true);
            }
            // Same clear sequence as in play. A first clear puts the hammer code 6 into the
            // inventory.
            if (goalReached)
            {
                if (progress != 3 && !finishing)
                {
                    SoundManager.playOnceFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                    finishing = true;
                }

                //フェードインアウト
                fadeTimer -= 2;
                fadeTint += 25;
                if (fadeTint > 255) {
                    fadeTint = 255;
                }
                if (fadeTimer <= 0) {
                    fadeTimer = 0;
                    if (progress != 3)
                    {
                        endType = 1;
                        hintPending = true;
                        exitGame = true;
                        progress = 3;

                        pickState = 0;

                        addInventory(6);
                    }
                }
                ((RectShape) sprites[22]).setColor(fadeTint, fadeTint, fadeTint, fadeTimer);
            }
            // The hammer is drawn at 315 degrees about its centre until stepRotation ends, which
            // also returns to play.
            if (rotating) {
                ((FrameSprite) sprites[11]).setPivot(sprites[11].getWidth() / 2, sprites[11].getHeight() / 2);
                ((FrameSprite) sprites[11]).setRotation(315.0F);
                rotating = stepRotation(canvas);
                selecting = false;
            }
            updateBeam();

            // While the hammer is returned, the block under it is forced visible so the blink
            // cannot leave it hidden.
            if (puttingBack) {
                finishMove();
                updateBlockBlink(cursorCol, cursorRow, false);
            }
            else {
                // Otherwise the board cursor hovers 10 px above the hammer.
                sprites[SPR_CURSOR].setVisible(true);
                sprites[SPR_CURSOR].setPosition(sprites[11].positionX, sprites[11].positionY - 10);
            }
            if (exitGame) {
                fadeLayer.startFade(0);
                changeState(STATE_EXIT);
            }
            flickerArrows();
            // The bar is rebuilt on every call in placement mode.
            hideItems();
            refreshItems();
            layoutItems();
            break;
        // Tutorial: the first select shows page 2 and the second starts the fade out. At fadeState
        // 2 the pages are hidden and play takes over, and play's own fadeState 2 branch then
        // restores the bar and fades in.
        case STATE_START:

            if(fadeLayer.fadeState == 0 && canvas.isPressed(1048576))
            {
                pressCount++;

                if(pressCount == 1)
                {
                    tutorialImages[0].setVisible(false);
                    tutorialImages[1].setVisible(true);
                    SoundManager.playOnceFrom(1,
                            GameContext.resources.getSound("se_011.mld"), 100, 0);
                }
                else if(pressCount == 2)
                {
                    fadeLayer.startFade(0);
                    SoundManager.playOnceFrom(1,
                            GameContext.resources.getSound("se_011.mld"), 100, 0);
                }
            }

            if(fadeLayer.fadeState == 2)
            {
                tutorialImages[1].setVisible(false);
                tutorialImages[2].setVisible(false);
                changeState(STATE_PLAY);
                hideItems();
                refreshItems();
                layoutItems();
            }
            break;
        // When the fade out completes, the next scene is set from endType. The event path first
        // sets bit 0x100 in stateBuffer.
        case STATE_EXIT:
            if (fadeLayer.fadeState == 2)
            {
                switch (endType)
                {
                case 0:
                    canvas.setScene(BagMenu.getInstance());
                    break;
                case 1:  // Event Mode
                    canvas.stateBuffer.setBit(0x100);
                    canvas.setScene(EventPlayer.getInstance());
                    break;
                default:
                    canvas.setScene(BagMenu.getInstance());
                    break;
                }
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Starts a new segment at the head cell when the beam turns at a mirror. The next index gets
     * the cell centre, and the glow banks get the same offsets as in placeBeamAt. beamLength is
     * capped at 35, after which the last segment is reused. Example: a mirror at column 7, row 3
     * starts the segment at 158, 75.
     */
    private void advanceBeam()
    {
        beamLength++;
        if(beamLength > 35)
        {
            beamLength = 35;
        }
        int centerX = curCol * 19 + 25;
        int centerY = curRow * 19 + 18;
        beamHeads[beamLength].setPosition(centerX, centerY);
        beamGlows[beamLength].setPosition(centerX - 1, centerY - 1);
        beamGlows[beamLength + 36].setPosition(centerX + 3, centerY + 3);
        beamGlows[beamLength + 72].setPosition(centerX - 2, centerY - 2);
        beamGlows[beamLength + 108].setPosition(centerX + 4, centerY + 4);
    }

    /**
     * Compares one board cell with no bounds check, so row must be 0 to 8 and column 0 to 10.
     * updateBeam depends on wall tiles at the border to turn the head back before an index leaves
     * that range.
     */
    private boolean isTileAt(int tile, int row, int col)
    {
        boolean result = false;
        if (board[row][col] == tile)
        {
            result = true;
        }
        return result;
    }

    /**
     * Places the cursor with the current bobOffset, then updates it. With a piece in hand it stays
     * 8 px up. Otherwise bobPhase runs from -20 to 1: bobOffset stays -8 until bobPhase passes -8,
     * then rises 1 px per call to 0, and the next call sets bobPhase back to -20.
     */
    private void updateBob()
    {
        sprites[SPR_CURSOR].setPosition(selectCol * 38 + 37, selectRow * 38 + 20 + bobOffset);
        if (pickState == 1 || holding == 1)
        {
            bobOffset = -8;
        }
        else
        {
            if(bobPhase > 0)
            {
                bobPhase = -20;
            }
            else
            {
                bobOffset = bobPhase;
                if(bobPhase < -8)
                {
                    bobOffset = -8;
                }
            }
            bobPhase++;
        }
    }

    /**
     * Positions the arrows from flickerOffset, then steps it. The offset climbs to 4 and falls to
     * -1, turning at each end, so the left arrow swings between x -2 and 3 and the right one moves
     * the opposite way.
     */
    private void flickerArrows()
    {
        sprites[5].positionX = 2 - flickerOffset;
        sprites[6].positionX = 230 + flickerOffset;
        //右矢印左矢印
        if (flickerDir)
        {
            flickerOffset++;
            if(flickerOffset > 3)
            {
                flickerDir = !flickerDir;
                return;
            }
        }
        else
        {
            flickerOffset--;
            if(flickerOffset < 0)
            {
                flickerDir = !flickerDir;
            }
        }
    }

    /**
     * Pressed look for back: the pressed half shows, and both halves move from 194, 7 to 196, 9.
     */
    private void setBackHighlight(boolean on)
    {
        if (on)
        {
            sprites[10].setVisible(true);
            sprites[10].setPosition(196, 9);
            sprites[9].setPosition(196, 9);
        }
        else
        {
            sprites[10].setVisible(false);
            sprites[10].setPosition(194, 7);
            sprites[9].setPosition(194, 7);
        }
    }

    /**
     * Same pressed look for reset, moving from 5, 5 to 7, 7.
     */
    private void setResetHighlight(boolean on)
    {
        if (on)
        {
            buttons[1].setVisible(true);
            buttons[0].setPosition(7, 7);
            buttons[1].setPosition(7, 7);
        }
        else
        {
            buttons[1].setVisible(false);
            buttons[0].setPosition(5, 5);
            buttons[1].setPosition(5, 5);
        }
    }

    /**
     * When on, index 0 moves the yes images 5 and 6, and index 1 the no images 7 and 8, 2 px right
     * and down.
     */
    private void setYesNoHighlight(int index, boolean on)
    {
        int i = 0;
        if (index == 1)
        {
            i = 2;
        }
        if (on)
        {
            buttons[5 + i].setPosition(jennifer_button_moji_pos[index][0] + 2, jennifer_button_moji_pos[index][1] + 2);
            buttons[6 + i].setPosition(jennifer_button_moji_pos[index][0] + 2, jennifer_button_moji_pos[index][1] + 2);
        }
        else
        {
            buttons[5 + i].setPosition(jennifer_button_moji_pos[index][0], jennifer_button_moji_pos[index][1]);
            buttons[6 + i].setPosition(jennifer_button_moji_pos[index][0], jennifer_button_moji_pos[index][1]);
        }
    }

    /**
     * Also sets hintHighlighted, which setMenuState reads on every updateBeam.
     */
    private void setHintHighlight(boolean on) {
        if (on) {
            hintHighlighted = true;
            // The hint button shifts 2 px right and down, like the other pressed buttons.
            sprites[13].setPosition(168, 172 + 2);
            sprites[14].setPosition(168, 172 + 2);
        } else {
            hintHighlighted = false;
            sprites[13].setPosition(166, 172);
            sprites[14].setPosition(166, 172);
        }
    }

    /**
     * Shake step for the hammer. On calls where animTick is 1 to 7 the layer is offset by animTick
     * % 2 on both axes, jumping between 1, 1 and 0, 0. On the eighth call it resets the layer,
     * hides the hammer and bar, shows the buttons, returns to play and gives false.
     */
    private boolean stepRotation(GameContext canvas)
    {
        boolean result = true;
        animTick++;

        if (animTick < 8)
        {
            sprites[SPR_CURSOR].setVisible(false);

            // shake the screen
            canvas.layer.setPosition(0 + animTick % 2, 0 + animTick % 2);
        }
        else
        {
            canvas.layer.setPosition(0, 0);
            animTick = 0;
            result = false;
            changeState(STATE_PLAY);
            updateBob();
            sprites[11].setVisible(false);
            sprites[30].setVisible(false);
            ((FrameSprite) sprites[11]).setRotation(0.0F);

            sprites[SPR_CURSOR].setVisible(true);
            setButtonsVisibleOn(true);
        }
        return result;
    }

    private void clearSelecting()
    {
        selecting = false;
    }

    /**
     * Back animation shared by cancel and return. For 7 calls it shows the back marker and the
     * pressed back button, and sets finishing, which blocks input. On the eighth call it restores
     * the cursor and buttons, clears retreating and finishing, and returns true. Placement mode
     * takes key code 4 only while rotating is false and reads keys only while animTick is 0, so
     * there this method and stepRotation do not count at the same time.
     */
    private boolean stepReturn()
    {
        animTick++;
        if(animTick < 8)
        {
            setPendingAction(1);
            sprites[SPR_CURSOR].setVisible(false);
            sprites[4].setVisible(true);
            setBackHighlight(true);
            finishing = true;

            return false;
        }
        setPendingAction(0);
        animTick = 0;

        sprites[SPR_CURSOR].setVisible(true);
        sprites[4].setVisible(false);
        setBackHighlight(false);
        retreating = false;
        finishing = false;
        return true;
    }

    /**
     * Called on every call while puttingBack is set. Once stepReturn finishes, it empties the hand,
     * puts the cursor on cell 2, 2 and returns to play.
     */
    private void finishMove() {

        if (stepReturn()) {
            setCursor(2, 2);
            updateBob();
            setBackHighlight(false);

            holding = 0;
            sprites[11].setVisible(false);
            sprites[30].setVisible(false);
            ((FrameSprite) sprites[11]).setRotation(0.0F);
            setButtonsVisibleOn(true);
            puttingBack = false;
            changeState(STATE_PLAY);

        } else {
            // Until the return ends, the hammer and its bar stay hidden.
            sprites[11].setVisible(false);
            sprites[30].setVisible(false);
        }
    }

    /**
     * Draws the held piece over the selected cell; item is the inventory code (heldTile - 2).
     * Codes 0-4 use the offset table, and higher codes such as the lid sit at the cell corner.
     */
    private void showHandCursor(int item)
    {
        // Cell corner from the cursor: selectCol 2, selectRow 1 is cell column 5, row 3, giving
        // 104, 54. A code 2 mirror adds 3, -3 and lands at 107, 51.
        int x = (selectCol * 2 + 1) * 19 + 9;
        int y = (selectRow * 2 + 1) * 19 - 3;
        int i_hand_cur_pos[][] = { { 0, 0 }, { 3, 0 }, { 3, -3 }, { 3, -3 }, { 3, 0 } };
        if (item < 5)
        {
            sprites[SPR_HAND].setPosition(x + i_hand_cur_pos[item][0], y + i_hand_cur_pos[item][1]);
        }
        else
        {
            sprites[SPR_HAND].setPosition(x, y);
        }
        sprites[SPR_HAND].setVisible(true);
    }

    /**
     * Redraws the board pieces. Every call in this file passes light true; with false only the
     * mirrors are hidden. Mirrors are hidden and handed out again from index 0 in scan order, lids
     * come from the pending list, the lamp goes to the goal, and each block takes one sprite.
     */
    private void refreshAllBlocks(GameContext canvas, boolean light)
    {
        for (int i = 0; i < mirrorTopLeft.length; i++) { // left-top
            mirrorTopLeft[i].setVisible(false);
        }
        for (int i = 0; i < mirrorBottomRight.length; i++) { // bottom-right
            mirrorBottomRight[i].setVisible(false);
        }
        for (int i = 0; i < mirrorBottomLeft.length; i++) { // bottom-left
            mirrorBottomLeft[i].setVisible(false);
        }
        for (int i = 0; i < mirrorTopRight.length; i++)
        { // top-right
            mirrorTopRight[i].setVisible(false);
        }

        int topLeftCount = 0;
        int bottomRightCount = 0;
        int bottomLeftCount = 0;
        int topRightCount = 0;
        int holeCount = 0;
        int blockCount = 0;
        if (light)
        {
            for (int i = 0; i < lidSprites.length; i++)
            {
                int index = 0;
                if ((index = canvas.saveData.getPending(i)) != 0)
                {
                    lidSprites[i].setPosition((index % 11) * 19 + 9, (index / 11) * 19 + 1);
                    lidSprites[i].setVisible(true);
                }
            }
            for (int y = 0; y < MAPH; y++)
            {
                for (int x = 0; x < 11; x++)
                {
                    // Cell corner in pixels. Each mirror type adds its own offset to line up its
                    // flipped image.
                    int posx = 19 * x + 9;
                    int posy = 19 * y + 1;
                    if (isTileAt(ITEM_MIRROR1, y, x))
                    {
                        mirrorTopLeft[topLeftCount].setPosition(posx + 5, posy + 5);
                        mirrorTopLeft[topLeftCount].setVisible(true);
                        topLeftCount++;
                    }
                    else if (isTileAt(4, y, x))
                    {
                        mirrorBottomRight[bottomRightCount].setPosition(posx, posy);
                        mirrorBottomRight[bottomRightCount].setVisible(true);
                        bottomRightCount++;
                    }
                    else if (isTileAt(5, y, x))
                    {
                        mirrorBottomLeft[bottomLeftCount].setPosition(posx + 4, posy);
                        mirrorBottomLeft[bottomLeftCount].setVisible(true);
                        bottomLeftCount++;
                    }
                    else if (isTileAt(6, y, x))
                    {
                        mirrorTopRight[topRightCount].setPosition(posx - 1, posy + 5);
                        mirrorTopRight[topRightCount].setVisible(true);
                        topRightCount++;
                    }
                    else if (isTileAt(7, y, x))
                    { // ana
                        holeSprites[holeCount].setPosition(posx, posy);
                        holeSprites[holeCount].setVisible(true);
                        holeCount++;
                    }
                    else if (isTileAt(2, y, x)) {
                        sprites[1].setPosition(posx, posy + 6);
                    }
                    else if (isTileAt(9, y, x))
                    {
                        // A block in an odd column is drawn flipped and 14 px down, as a wall
                        // between rows; one in an even column is drawn 14 px right, as a wall
                        // between columns. Example: row 2, column 5 draws at 104, 53.
                        if (x % 2 == 1)
                        {
                            ((FrameSprite) blockSprites[blockCount]).setFlipMode( 5);
                            blockSprites[blockCount].setPosition(posx, posy + 14);
                        }
                        else
                        {
                            ((FrameSprite) blockSprites[blockCount]).setFlipMode( 0);
                            blockSprites[blockCount].setPosition(posx + 14, posy);
                        }
                        blockSprites[blockCount].setVisible(true);
                        blockCount++;
                    }
                }
            }
        }
    }

    private void setPickOrigin( int newX, int newY, int newRow, int newCol) {

        pickX = newX;
        pickY = newY;
        pickRow = newRow;
        pickCol = newCol;
    }

    /**
     * item is an inventory code. Codes 1-4 use the mirror image with the same flip as that
     * mirror type's board sprites; 5 uses the lid image.
     */
    private void setHeldSprite(int item) {
        Image images[] = {null, resources.getImage("p_kagami.gif"), resources.getImage("p_kagami.gif"), resources.getImage("p_kagami.gif"), resources.getImage("p_kagami.gif"), resources.getImage("p_yuka.gif")};
        // The flips match the board pools for each mirror code. Index 0 has no image, and the
        // valid codes are 1 to 5.
        int flipModes[] = {0, 1, 5, 6, 0, 0};
        ((FrameSprite)sprites[SPR_HAND]).setImage(images[item]);
        ((FrameSprite)sprites[SPR_HAND]).setFlipMode( flipModes[item]);
    }

    private void hideItems()
    {
        for (int i = 0; i < itemSlots.length; i++)
        {
            itemSlots[i].setVisible(false);
        }
    }

    /**
     * Starts a 48 px slide of every slot. Direction 0 slides right, showing earlier items, and 1
     * slides left.
     */
    private void scrollItems(int direction)
    {
        for (int i = 0; i < itemSlots.length; i++)
        {
            if (direction == 0)
            {
                itemSlots[i].startMove(itemSlots[i].positionX + ITEM_SLOT_WIDTH, itemSlots[i].positionY, cursorSEQ);
            }
            else if (direction == 1)
            {
                itemSlots[i].startMove(itemSlots[i].positionX - ITEM_SLOT_WIDTH, itemSlots[i].positionY, cursorSEQ);
            }
        }
    }

    /**
     * Gives slot i the image and flip of itemList[i] and shows it. Slots are not hidden here, so
     * callers run hideItems first. Example: three items give scrollPixel 48, which layoutItems
     * adds to every slot.
     */
    private void refreshItems()
    {
        Image images[] = { null, resources.getImage("p_kagami.gif"), resources.getImage("p_kagami.gif"), resources.getImage("p_kagami.gif"), resources.getImage("p_kagami.gif"), resources.getImage("p_yuka.gif"), resources.getImage("p_hammer.gif") };
        int flipModes[] = { 0, 1, 5, 6, 0, 0, 0 };
        int itemCount = 0;
        int i;
        // update item sprites
        for(i = 0; i < itemList.length; i++)
        {
            if (itemList[i] != 0)
            {
                ((FrameSprite)itemSlots[i]).setImage(images[itemList[i]]);
                ((FrameSprite)itemSlots[i]).setFlipMode( flipModes[itemList[i]]);
                itemSlots[i].setVisible(true);
                itemCount++;
            }
        }
        // adjust scroll offset based on count
        if (itemCount == 3 || itemCount == 2)
            scrollPixel = ITEM_SLOT_WIDTH;
        else if (itemCount == 1 || itemCount == 0)
            scrollPixel = 96;
        else
            scrollPixel = 0;
    }

    /**
     * Sets slot x from the index and scrollPixel only, so the layout matches a bar with
     * scrollOffset 0.
     */
    private void layoutItems()
    {
        for (int i = 0; i < itemSlots.length; i++)
        {
            itemSlots[i].positionX = i * ITEM_SLOT_WIDTH + 5 + scrollPixel;
        }
        updateScrollArrows();
    }

    /**
     * The left arrow shows while the bar is scrolled, and the right arrow while more than one item
     * lies past scrollOffset + 4. Example: seven items show it at scrollOffset 0 (7 - 4 = 3) and
     * hide it at 2 (7 - 6 = 1), when the last item sits in slot 4.
     */
    private void updateScrollArrows()
    {
        if(itemList.length < 5)
        {
            sprites[5].setVisible(false);
            sprites[6].setVisible(false);
        }
        if(scrollOffset > 0)
        {
            sprites[5].setVisible(true);
        }
        else
        {
            sprites[5].setVisible(false);
        }
        if(itemList.length - (scrollOffset + 4) > 1)
        {
            sprites[6].setVisible(true);
        }
        else
        {
            sprites[6].setVisible(false);
        }
    }

    /**
     * Counts the mirrors of each type on the board and in the inventory to size the pools; codes 1
     * to 4 match tiles 3 to 6. board and inventory must be loaded first.
     */
    private void allocateSprites()
    {
        int topLeftCount = 0;
        int bottomRightCount = 0;
        int bottomLeftCount = 0;
        int topRightCount = 0;

        // mirrors on the board
        for (int row = 0; row < MAPH; row++)
        {
            for (int col = 0; col < 11; col++)
            {
                if (isTileAt(ITEM_MIRROR1, row, col))
                {
                    topLeftCount++;
                }
                else if (isTileAt(4, row, col))
                {
                    bottomRightCount++;
                }
                else if (isTileAt(5, row, col))
                {
                    bottomLeftCount++;
                }
                else if (isTileAt(6, row, col))
                {
                    topRightCount++;
                }
            }
        }
        // mirrors in the inventory
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] == 1)
            {
                topLeftCount++;
            }
            if (inventory[i] == 2)
            {
                bottomRightCount++;
            }
            if (inventory[i] == 3)
            {
                bottomLeftCount++;
            }
            if (inventory[i] == 4)
            {
                topRightCount++;
            }
        }
        mirrorTopLeft = new Node[topLeftCount];
        mirrorBottomRight = new Node[bottomRightCount];
        mirrorBottomLeft = new Node[bottomLeftCount];
        mirrorTopRight = new Node[topRightCount];
        holeSprites = new Node[MAX_INVENTORY_ITEM];
        lidSprites = new Node[MAX_INVENTORY_ITEM];
        blockSprites = new Node[MAX_INVENTORY_ITEM];
    }

    /**
     * Reads all 20 save slots into a new inventory and builds itemList from the nonzero codes in
     * order. For example, slots {2, 0, 5, 0, ...} give itemList {2, 5}.
     */
    private void loadInventory(GameContext canvas)
    {
        inventory = new int[MAX_INVENTORY_ITEM];
        for(int i = 0; i < inventory.length; i++)
        {
            inventory[i] = 0;
        }
        int count = 0;
        for(int i = 0; i < MAX_INVENTORY_ITEM; i++)
        {
            inventory[i] = canvas.saveData.getActiveSlot(i);
            if(inventory[i] != 0)
            {
                count++;
            }
        }
        itemList = new int[count];
        int k = 0;
        for(int i = 0; i < inventory.length; i++)
        {
            if(inventory[i] != 0)
            {
                itemList[k] = inventory[i];
                k++;
            }
        }
    }

    /**
     * Saves and tears down. The 20 slots are zeroed and then filled from inventory, and all 99
     * board cells are written. Power is set to 3, with progress 3, when progress is 3, and to 2
     * otherwise. The node arrays are then detached and nulled and the scene's resources are
     * released, so a later visit rebuilds them in onShow.
     */
    @Override
    public final void onHide(GameContext canvas)
    {
        int k;
        int i;
        for(i = 0; i < MAX_INVENTORY_ITEM; i++)
        {
            canvas.saveData.setActiveSlot(i, 0);
        }
        for(i = 0; i < inventory.length; i++)
        {
            canvas.saveData.setActiveSlot(i, inventory[i]);
        }
        for(k = 0; k < MAPH; k++)
        {
            for(i = 0; i < 11; i++)
            {
                canvas.saveData.setMapCell(k, i, board[k][i]);
            }
        }
        if(progress != 3)
        {
            canvas.saveData.setPower(2);
        }
        else
        {
            canvas.saveData.setPower(3);
            canvas.saveData.setProgress(3);
        }
        // 以降、全てのノードを手動で破棄
        for(i = 0; i < itemSlots.length; i++)
        {
            if(itemSlots[i] != null)
            {
                itemSlots[i].detach();
                itemSlots[i] = null;
            }
        }
        for(i = 0; i < MAX_INVENTORY_ITEM; i++)
        {
            if(blockSprites[i] != null)
            {
                blockSprites[i].detach();
                blockSprites[i] = null;
            }
            if(lidSprites[i] != null)
            {
                lidSprites[i].detach();
                lidSprites[i] = null;
            }
            if(holeSprites[i] != null)
            {
                holeSprites[i].detach();
                holeSprites[i] = null;
            }
        }
        for(i = 0; i < mirrorTopRight.length; i++)
        {
            if(mirrorTopRight[i] != null)
            {
                mirrorTopRight[i].detach();
                mirrorTopRight[i] = null;
            }
        }
        for(i = 0; i < mirrorBottomLeft.length; i++)
        {
            if(mirrorBottomLeft[i] != null)
            {
                mirrorBottomLeft[i].detach();
                mirrorBottomLeft[i] = null;
            }
        }
        for(i = 0; i < mirrorBottomRight.length; i++)
        {
            if(mirrorBottomRight[i] != null)
            {
                mirrorBottomRight[i].detach();
                mirrorBottomRight[i] = null;
            }
        }
        for(i = 0; i < mirrorTopLeft.length; i++)
        {
            if(mirrorTopLeft[i] != null)
            {
                mirrorTopLeft[i].detach();
                mirrorTopLeft[i] = null;
            }
        }
        for(i = 0; i < buttons.length; i++)
        {
            if(buttons[i] != null)
            {
                buttons[i].detach();
                buttons[i] = null;
            }
        }
        for(i = 0; i < 36; i++)
        {
            if(beamHeads[i] != null)
            {
                beamHeads[i].detach();
                beamHeads[i] = null;
            }
        }
        for(i = 0; i < 144; i++)
        {
            if(beamGlows[i] != null)
            {
                beamGlows[i].detach();
                beamGlows[i] = null;
            }
        }
        for(i = 0; i < 31; i++)
        {
            if(sprites[i] != null)
            {
                sprites[i].detach();
                sprites[i] = null;
            }
        }

        for(i = 0; i < 3; i++){
            if(tutorialImages[i] != null){

                tutorialImages[i].detach();
                tutorialImages[i] = null;
            }
        }

        // Any exception from release is ignored, so the rest of the teardown still runs.
        try
        {
            resources.release();
        }
        catch(Exception e) {}
        itemList = null;
        mapData = "";
    }

    /**
     * Parses stage text into a fresh savedBoard, then fills board. Each loop step looks at the
     * first non-blank character. # drops everything through the next newline, W takes the rest of
     * the line after = as message, D takes the start direction, and anything else takes the text
     * before the next comma as a cell. Every #, W and D line therefore needs a closing newline,
     * and every cell a comma. Example: D = 2 followed by a newline gives startDirection 2.
     */
    private void loadStage(GameContext canvas, String mapdata, int flag)
    {
        int i;
        String s;
        int width = 11; // map width
        int cellCount = 0; // cell counter

        savedBoard = new int[MAPH][11];
        StringBuffer sb = new StringBuffer(mapdata);
        while (!sb.toString().trim().equals("")) {
            s = String.valueOf(sb.toString().trim().charAt(0));
            System.out.print("\r\n'" + s + "'");
            if (s.equals("#"))
            {
                System.out.print("\r\nHashtag");
                sb.delete(0, sb.toString().indexOf("\n") + 1);
            }
            else
            if(s.equals("W"))
            {
                i = sb.toString().indexOf("=") + 1;
                int lineEnd = sb.toString().indexOf("\n", i);
                message = sb.toString().substring(i, lineEnd).trim();
                sb.delete(0, lineEnd + 1);
            }
            else
            if(s.equals("D"))//方向
            {
                i = sb.toString().indexOf("=") + 1;
                int lineEnd = sb.toString().indexOf("\n", i);
                // Direction and cell values are taken only with flag 0, while the hint text is
                // taken with either flag.
                if (flag == 0)
                {
                    startDirection = Integer.parseInt(sb.toString().substring(i, lineEnd).trim());
                    beamDir = startDirection;
                }
                sb.delete(0, lineEnd + 1);
            }
            else
            {
                int comma = sb.toString().indexOf(",");
                String cell = sb.toString().substring(0, comma);
                if (flag == 0) {
                    // Cells fill savedBoard row-major, 11 per row, so the data may hold at most 99
                    // values. Example: cellCount 16 lands in row 1, column 5. A value of 1 marks
                    // the beam's start cell.
                    savedBoard[cellCount / width][cellCount % width] = Integer.parseInt(cell.trim());
                    // The start tile also sets the beam head, so the start cell is known before
                    // onShow places the start point.
                    if (savedBoard[cellCount / width][cellCount % width] == 1) {
                        startCol = cellCount % width;
                        startRow = cellCount / width;
                        curCol = startCol;
                        curRow = startRow;
                    }
                    cellCount++;
                }
                sb.delete(0, comma + 1);
            }
        }
        // When the flag is 1 the board is the stage data, and lids already in it are recorded
        // through addPending. Otherwise the board saved by onHide is restored. That branch writes
        // into board, so board must already be allocated.
        if(canvas.saveData.getTurns() == 1)
        {
            // getTurns 1 takes the stage layout, and on that visit onShow calls resetTurns only
            // after this.
            board = savedBoard;
            // Lids on odd cells of the stage are recorded; row 1, column 7 gives 1 * 11 + 7 = 18.
            for (int k = 0; k < 4; k++) {
                for (int m = 0; m < 5; m++) {
                    if (board[2 * k + 1][2 * m + 1] == 8) {
                        canvas.saveData.addPending((2 * k + 1) * 11 + (2 * m + 1));
                    }
                }
            }
        }
        else
        {
            // Other visits copy the 99 saved cells into the existing board array.
            for(int row = 0; row < MAPH; row++)
            {
                for(int col = 0; col < 11; col++)
                {
                    board[row][col] = canvas.saveData.getMapCell(row, col);
                }
            }
        }
    }

    /**
     * Moves the dialog marker to markX and shows the highlighted image of the chosen answer. 0
     * gives x 32 with yes highlighted, and 1 gives x 122 with no highlighted.
     */
    private void setSelectedOption( int selectedOption) {
        sprites[7].positionX = markX[selectedOption];
        if (selectedOption == 0)
        {
            buttons[6].setVisible(true);
            buttons[8].setVisible(false);
        } else {
            buttons[6].setVisible(false);
            buttons[8].setVisible(true);
        }
    }

    /**
     * Sets glow visibility for segments 1 to beamLength from the flags of the previous call, then
     * steps the counters. glowCounter cycles 0 to 4 and makes glowBlink true once per cycle.
     * glowPhase cycles -1 to 3 and makes glowOn false once, so each pair of banks changes on one
     * call in five.
     */
    private void animateGlow()
    {
        for (int i = 1; i < 36; i++)
        {
            if (i < beamLength + 1)
            {
                beamGlows[i + 72].setVisible(glowBlink);
                beamGlows[i + 108].setVisible(glowBlink);
                beamGlows[i].setVisible(glowOn);
                beamGlows[i + 36].setVisible(glowOn);
            }
        }
        glowCounter++;
        if(glowCounter > 4)
        {
            glowCounter = 0;
            glowBlink = true;
        }
        else
        {
            glowBlink = false;
        }
        glowPhase++;
        if(glowPhase > 3)
        {
            glowPhase = -1;
            glowOn = false;
        }
        else
        {
            glowOn = true;
        }
    }

    /**
     * Writes type into the first zero entry of inventory. When there is no zero entry, as after
     * addToItemList, inventory grows by one entry to take it.
     */
    private void addInventory(int type)
    {
        for(int i = 0; i < inventory.length; i++)
        {
            if(inventory[i] == 0)
            {
                inventory[i] = type;
                return;
            }
        }
        // Example: a full {1, 2} becomes {1, 2, 6} for the hammer.
        int[] grown = new int[inventory.length + 1];
        System.arraycopy(inventory, 0, grown, 0, inventory.length);
        grown[inventory.length] = type;
        inventory = grown;
    }

    /**
     * Appends item to itemList after its nonzero codes and points inventory at the same array.
     * Example: itemList {2, 5} with item 6 becomes {2, 5, 6}.
     */
    private void addToItemList(int item)
    {
        inventory = itemList;
        int count = 0;
        for(int i = 0; i < inventory.length; i++)
        {
            if(itemList[i] != 0)
            {
                count++;
            }
        }
        itemList = new int[count + 1];
        int j = 0;
        for(int i = 0; i < inventory.length; i++)
        {
            if(inventory[i] != 0)
            {
                itemList[j] = inventory[i];
                j++;
            }
        }
        itemList[count] = item;
        inventory = itemList;
    }

    /**
     * Counts blocks in the same row-major order that refreshAllBlocks uses, so the result indexes
     * blockSprites. It returns -1 when the cell holds no block.
     */
    private int blockIndexAt(int col, int row)
    {
        int index = 0;
        for(int j = 0; j < MAPH; j++) {
            for (int i = 0; i < 11; i++) {
                if (board[j][i] == 9) {
                    if(j == row && i == col)
                    {
                        return index;
                    }
                    index++;
                }
            }
        }
        return -1;
    }

    /**
     * Blinks the block under the hammer: visible while blinkTick counts 1-9, hidden for
     * 10-19, then restarting at 20. blinkingBlock holds the index of the block now blinking, or -1
     * for none. When the hammer moves to another block the old one is shown again. blinking false
     * forces the block visible.
     */
    private void updateBlockBlink(int col, int row, boolean blinking) {
        blockIndex = blockIndexAt(col, row);
        if (blockIndex >= 0) {
            blinkTick++;
            if (blinkTick < 10)
                blockSprites[blockIndex].setVisible(true);
            else if (blinkTick < 20)
                blockSprites[blockIndex].setVisible(false);
            else blinkTick = 0;
            if (!blinking)
                blockSprites[blockIndex].setVisible(true);
            // Moving to another block shows the old one again and restarts the count.
            if (blinkingBlock != blockIndex) {
                if (blinkingBlock >= 0)
                    blockSprites[blinkingBlock].setVisible(true);
                blinkingBlock = blockIndex;
                blinkTick = 0;
                if (!blinking) {
                    blockSprites[blinkingBlock].setVisible(true);
                    return;
                }
            }
        } else {
            if (blinkingBlock >= 0)
                blockSprites[blinkingBlock].setVisible(true);
            blinkingBlock = -1;
            blinkTick = 0;
        }
    }

    /**
     * Called from updateBeam with hintHighlighted. On leaves the button row, hides the board
     * cursor and markers, and shows the pressed hint button with its cursor. Off hides those two.
     */
    private void setMenuState(boolean on)
    {
        if (on)
        {
            selecting = false;
            sprites[SPR_CURSOR].setVisible(false);
            sprites[14].setVisible(true);
            sprites[18].setVisible(true);
            sprites[4].setVisible(false);
            sprites[10].setVisible(false);
            sprites[8].setVisible(false);
            buttons[1].setVisible(false);
            sprites[25].setVisible(false);

        }
        else
        {
            sprites[14].setVisible(false);
            sprites[18].setVisible(false);
        }
    }

    /**
     * Shows or hides the reset button and the back marker, and the hint button once the stage is
     * cleared.
     */
    private void setButtonsVisibleOn(boolean visible)
    {
        buttons[0].setVisible(visible);
        if (progress == 3) {
            sprites[13].setVisible(visible);
        }
        sprites[4].setVisible(visible);
    }

    /**
     * Moves the beam head one cell along beamDir per call and resizes the newest segment so it
     * runs from the previous segment's origin to the head. Directions are 0 up, 1 right, 2 down, 3
     * left. Once goalReached is set the head no longer moves, but segment sizes and the button
     * state below are still refreshed on every call. When the head meets a wall (10, 11), a block
     * (9) or the back of a mirror, it is put back on the last free cell. hitKind then selects
     * the arrowOffsets row that sets how far the segment reaches into the obstacle cell.
     */
    private void updateBeam()
    {
        int turned = 0;         // 1 when the beam is turned by a mirror
        int turnedDir = -1;     // direction after the turn
        int hitKind = -1;       // row of arrowOffsets when the beam is stopped
        // With goalReached set the head stays on the goal, but the sizing below still runs.
        if (!goalReached)
        switch (beamDir)
        {
            // Going up, blocks, walls and mirrors 3 and 6 stop the head one cell back. Mirror 4
            // turns it right and mirror 5 left.
            case 0: // up
                curRow--;
                if (isTileAt(9, curRow, curCol))
                {
                    curRow++;
                    hitKind = 7;
                }
                else if (isTileAt(10, curRow, curCol) || isTileAt(11, curRow, curCol))
                {
                    curRow++;
                    hitKind = 0;
                }
                else if (isTileAt(3, curRow, curCol) || isTileAt(6, curRow, curCol))
                {
                    curRow++;
                    hitKind = 11;
                }
                else if (isTileAt(4, curRow, curCol))
                {
                    turned = 1;
                    turnedDir = 1;
                }
                else if (isTileAt(5, curRow, curCol))
                {
                    turned = 1;
                    turnedDir = 3;
                }
                else if (curRow < 1)
                {
                    curRow = 1;
                }
                break;
            // Going right, walls are stepped back here. A block or a mirror 4 or 6 is entered and
            // stepped back out below through hitKind 4 or 8. Mirror 3 turns the head up and mirror
            // 5 down.
            case 1: // right
                curCol++;
                if (isTileAt(9, curRow, curCol))
                {
                    hitKind = 4;
                }
                if (isTileAt(10, curRow, curCol) || isTileAt(11, curRow, curCol))
                {
                    curCol--;
                    hitKind = 1;
                }
                else if (isTileAt(4, curRow, curCol) || isTileAt(6, curRow, curCol))
                {
                    hitKind = 8;
                }
                else if (isTileAt(3, curRow, curCol))
                {
                    turned = 1;
                    turnedDir = 0;
                }
                else if (isTileAt(5, curRow, curCol))
                {
                    turned = 1;
                    turnedDir = 2;
                }
                else if (curCol > CURSOR_MAX_X)
                {
                    curCol = CURSOR_MAX_X;
                }
                break;
            // Going down, blocks, walls and mirrors 4 and 5 stop the head. Mirror 3 turns it left
            // and mirror 6 right.
            case 2: // down
                curRow++;
                if (isTileAt(9, curRow, curCol))
                {
                    curRow--;
                    hitKind = 5;
                }
                else if (isTileAt(10, curRow, curCol) || isTileAt(11, curRow, curCol))
                {
                    curRow--;
                    hitKind = 2;
                }
                else if (isTileAt(4, curRow, curCol) || isTileAt(5, curRow, curCol))
                {
                    curRow--;
                    hitKind = 9;
                }
                else if (isTileAt(3, curRow, curCol))
                {
                    turned = 1;
                    turnedDir = 3;
                }
                else if (isTileAt(6, curRow, curCol))
                {
                    turned = 1;
                    turnedDir = 1;
                }
                else if (curRow > 8)
                {
                    curRow = 8;
                }
                break;
            // Going left is the reverse of going right. Blocks (6) and mirrors 3 and 5 (10) are
            // stepped out below. Mirror 4 turns the head down and mirror 6 up.
            case 3: // left
                curCol--;
                if (isTileAt(9, curRow, curCol)) {
                    hitKind = 6;
                }
                if (isTileAt(10, curRow, curCol) || isTileAt(11, curRow, curCol))
                {
                    curCol++;
                    hitKind = 3;
                } else if (isTileAt(3, curRow, curCol) || isTileAt(5, curRow, curCol)) {
                    hitKind = 10;
                } else if (isTileAt(4, curRow, curCol))
                {
                    turned = 1;
                    turnedDir = 2;
                } else if (isTileAt(6, curRow, curCol))
                {
                    turned = 1;
                    turnedDir = 0;
                }
                else if (curCol < 1)
                {
                    curCol = 1;
                }
                break;
            default:
                break;
        }
        // check if beam reached goal lamp
        if (isTileAt(2, curRow, curCol)) {
            goalReached = true;
            sprites[2].setVisible(true);
        } else {
            // turn off goal lamp
            sprites[2].setVisible(false);
        }
        // The newest segment is sized from the position of the one before it.
        int headOriginX = beamHeads[beamLength - 1].positionX;
        int headOriginY = beamHeads[beamLength - 1].positionY;
        int glowOriginX = beamGlows[beamLength - 1].positionX;
        int glowOriginY = beamGlows[beamLength - 1].positionY;
        int glow36OriginX = beamGlows[beamLength - 1 + 36].positionX;
        int glow36OriginY = beamGlows[beamLength - 1 + 36].positionY;
        int glow72OriginX = beamGlows[beamLength - 1 + 72].positionX;
        int glow72OriginY = beamGlows[beamLength - 1 + 72].positionY;
        int glow108OriginX = beamGlows[beamLength - 1 + 108].positionX;
        int glow108OriginY = beamGlows[beamLength - 1 + 108].positionY;

        // A stopped head is checked against the same obstacle again on each later call, so the
        // segment keeps its end.
        if (hitKind != -1)
        {
            // beam stopped in front of an obstacle
            if (hitKind == 4 || hitKind == 8) {
                curCol--;
            }
            if (hitKind == 6 || hitKind == 10) {
                curCol++;
            }
            int headX = curCol * 19 + 25;
            int headY = curRow * 19 + 18;
            switch (beamDir)
            {
            case 0:
                // An upward segment grows by moving its top: top = headY - offset + 2 and height =
                // headOriginY - headY + offset. Example: with headOriginY 170, the head in row 3
                // (headY 75) and a wall offset of 25, the top is 52 and the height 120.
                beamHeads[beamLength].positionY = headOriginY - (headOriginY - headY + arrowOffsets[hitKind][1]) + 2;
                beamHeads[beamLength].setSize(3, headOriginY - headY + arrowOffsets[hitKind][1]);
                beamGlows[beamLength].positionY = glowOriginY - (glowOriginY - headY + arrowOffsets[hitKind][1]) + 2;
                beamGlows[beamLength + 36].positionY = glow36OriginY - (glow36OriginY - headY + arrowOffsets[hitKind][1]) + 2;
                beamGlows[beamLength + 72].positionY = glow72OriginY - (glow72OriginY - headY + arrowOffsets[hitKind][1]) + 2;
                beamGlows[beamLength + 108].positionY = glow108OriginY - (glow108OriginY - headY + arrowOffsets[hitKind][1]) + 2;
                beamGlows[beamLength].setSize(1, glowOriginY - headY + arrowOffsets[hitKind][1]);
                beamGlows[beamLength + 36].setSize(1, glow36OriginY - headY + arrowOffsets[hitKind][1]);
                beamGlows[beamLength + 72].setSize(1, glow72OriginY - headY + arrowOffsets[hitKind][1]);
                beamGlows[beamLength + 108].setSize(1, glow108OriginY - headY + arrowOffsets[hitKind][1]);
                break;
            case 1:
                // Rightward segments keep their x and only grow: width = headX - origin + offset.
                // A head at column 4 (headX 101) after an origin at x 18, with a wall offset of
                // 25, gives 108.
                beamHeads[beamLength].setSize(headX - headOriginX + arrowOffsets[hitKind][0], 3);
                beamGlows[beamLength].setSize(headX - glowOriginX + arrowOffsets[hitKind][0], 1);
                beamGlows[beamLength + 36].setSize(headX - glow36OriginX + arrowOffsets[hitKind][0], 1);
                beamGlows[beamLength + 72].setSize(headX - glow72OriginX + arrowOffsets[hitKind][0], 1);
                beamGlows[beamLength + 108].setSize(headX - glow108OriginX + arrowOffsets[hitKind][0], 1);
                break;
            case 2:
                // Example: the beam starts in row 0 with direction 2 (anchor y 13), and a block is
                // in row 2 of the same column. The head is put back in row 1 (headY 37) with
                // offset 18, so the height is 37 - 13 + 18 = 42 and the beam ends at y 55, inside
                // the block drawn at y 53.
                beamHeads[beamLength].setSize(3, headY - headOriginY + arrowOffsets[hitKind][1]);
                beamGlows[beamLength].setSize(1, headY - glowOriginY + arrowOffsets[hitKind][1]);
                beamGlows[beamLength + 36].setSize(1, headY - glow36OriginY + arrowOffsets[hitKind][1]);
                beamGlows[beamLength + 72].setSize(1, headY - glow72OriginY + arrowOffsets[hitKind][1]);
                beamGlows[beamLength + 108].setSize(1, headY - glow108OriginY + arrowOffsets[hitKind][1]);
                break;
            case 3:
                // Going left the left edge moves instead: x = headX - offset + 5 and width =
                // headOriginX - headX + offset.
                beamHeads[beamLength].positionX = headOriginX - (headOriginX - headX + arrowOffsets[hitKind][0]) + 5;
                beamHeads[beamLength].setSize(headOriginX - headX + arrowOffsets[hitKind][0], 3);
                beamGlows[beamLength].positionX = glowOriginX - (glowOriginX - headX + arrowOffsets[hitKind][0]) + 5;
                beamGlows[beamLength + 36].positionX = glow36OriginX - (glow36OriginX - headX + arrowOffsets[hitKind][0]) + 5;
                beamGlows[beamLength + 72].positionX = glow72OriginX - (glow72OriginX - headX + arrowOffsets[hitKind][0]) + 5;
                beamGlows[beamLength + 108].positionX = glow108OriginX - (glow108OriginX - headX + arrowOffsets[hitKind][0]) + 5;
                beamGlows[beamLength].setSize(glowOriginX - headX + arrowOffsets[hitKind][0], 1);
                beamGlows[beamLength + 36].setSize(glow36OriginX - headX + arrowOffsets[hitKind][0], 1);
                beamGlows[beamLength + 72].setSize(glow72OriginX - headX + arrowOffsets[hitKind][0], 1);
                beamGlows[beamLength + 108].setSize(glow108OriginX - headX + arrowOffsets[hitKind][0], 1);
                break;
            default:
                break;
            }
        }
        else
        {
            int headX = curCol * 19 + 25;
            int headY = curRow * 19 + 18;
            switch (beamDir)
            {
            case 0:
                // With no obstacle the top sits 3 px below the head centre and the height is
                // headOriginY - headY + 2. Left-going segments follow the same rule on x.
                beamHeads[beamLength].positionY = headOriginY - (headOriginY - headY) + 3;
                beamHeads[beamLength].setSize(3, headOriginY - headY + 2);
                beamGlows[beamLength].positionY = glowOriginY - (glowOriginY - headY) + 3;
                beamGlows[beamLength + 36].positionY = glow36OriginY - (glow36OriginY - headY) + 3;
                beamGlows[beamLength + 72].positionY = glow72OriginY - (glow72OriginY - headY) + 3;
                beamGlows[beamLength + 108].positionY = glow108OriginY - (glow108OriginY - headY) + 3;
                beamGlows[beamLength].setSize(1, glowOriginY - headY + 2);
                beamGlows[beamLength + 36].setSize(1, glow36OriginY - headY + 2);
                beamGlows[beamLength + 72].setSize(1, glow72OriginY - headY + 2);
                beamGlows[beamLength + 108].setSize(1, glow108OriginY - headY + 2);
                break;
            case 1:
                // With free movement the segment ends at the head centre. A head at column 6 after
                // an origin at x 18 gives width 139 - 18 = 121.
                beamHeads[beamLength].setSize(headX - headOriginX, 3);
                beamGlows[beamLength].setSize(headX - glowOriginX, 1);
                beamGlows[beamLength + 36].setSize(headX - glow36OriginX, 1);
                beamGlows[beamLength + 72].setSize(headX - glow72OriginX, 1);
                beamGlows[beamLength + 108].setSize(headX - glow108OriginX, 1);
                break;
            case 2:
                beamHeads[beamLength].setSize(3, headY - headOriginY);
                beamGlows[beamLength].setSize(1, headY - glowOriginY);
                beamGlows[beamLength + 36].setSize(1, headY - glow36OriginY);
                beamGlows[beamLength + 72].setSize(1, headY - glow72OriginY);
                beamGlows[beamLength + 108].setSize(1, headY - glow108OriginY);
                break;
            case 3:
                beamHeads[beamLength].positionX = headOriginX - (headOriginX - headX) + 3;
                beamHeads[beamLength].setSize(headOriginX - headX + 2, 3);
                beamGlows[beamLength].positionX = glowOriginX - (glowOriginX - headX) + 3;
                beamGlows[beamLength + 36].positionX = glow36OriginX - (glow36OriginX - headX) + 3;
                beamGlows[beamLength + 72].positionX = glow72OriginX - (glow72OriginX - headX) + 3;
                beamGlows[beamLength + 108].positionX = glow108OriginX - (glow108OriginX - headX) + 3;
                beamGlows[beamLength].setSize(glowOriginX - headX + 2, 1);
                beamGlows[beamLength + 36].setSize(glow36OriginX - headX + 2, 1);
                beamGlows[beamLength + 72].setSize(glow72OriginX - headX + 2, 1);
                beamGlows[beamLength + 108].setSize(glow108OriginX - headX + 2, 1);
                break;
            default:
                break;
            }
        }
        // The newest segment is shown, and older ones keep their last size.
        beamHeads[beamLength].setVisible(true);
        beamGlows[beamLength].setVisible(true);
        beamGlows[beamLength + 36].setVisible(true);
        beamGlows[beamLength + 72].setVisible(true);
        beamGlows[beamLength + 108].setVisible(true);
        updateBob();
        animateGlow();
        // In the button row, the markers show the chosen action in place of the board cursor.
        if (selecting)
        {
            sprites[SPR_CURSOR].setVisible(false);
            if (pendingAction == 0)
            {
                sprites[8].setVisible(true);
                sprites[4].setVisible(false);
                buttons[1].setVisible(true);
                sprites[10].setVisible(false);
            }
            else
            {
                sprites[8].setVisible(false);
                sprites[4].setVisible(true);
                buttons[1].setVisible(false);
                sprites[10].setVisible(true);
            }
        }
        else
        {
            sprites[SPR_CURSOR].setVisible(true);
            sprites[8].setVisible(false);
            buttons[1].setVisible(false);
            sprites[4].setVisible(false);
            sprites[10].setVisible(false);
        }
        // In the item bar the board cursor is hidden and the action is set to 0, which also clears
        // hintHighlighted before setMenuState reads it.
        if(state == STATE_INV_SCROLL)
        {
            setPendingAction(0);
            sprites[SPR_CURSOR].setVisible(false);
        }
        setMenuState(hintHighlighted);
        // A turn starts a new segment at the mirror after the current one is sized, and the
        // direction changes for the next call.
        if(turned != 0)
        {
            advanceBeam();
            if(turnedDir > -1)
            {
                beamDir = turnedDir;
            }
        }
        System.gc();
    }

    /**
     * Opens the reset dialog with reset chosen in the button row and the reset button shown
     * pressed.
     */
    private void openConfirm() {
        selecting = true;
        setPendingAction(0);
        setCursor(0, 0);
        setResetHighlight(true);
        buttons[9].setVisible(true);
        changeState(STATE_RESET_CONFIRM);
    }

    /**
     * Starts the fade out. STATE_HINT swaps in the panel once fadeState reaches 2.
     */
    private void openHint(FadeLayer fadeLayer) {
        changeState(STATE_HINT);
        fadeLayer.startFade(0);
        setHintHighlight(true);
    }

    /**
     * Puts the item cursor back on the centre slot at once, with no slide.
     */
    private void resetItemCursor() {
        slotIndex = 2;
        scrollOffset = 0;
        sprites[24].setPosition(scrollXItems[slotIndex], sprites[24].positionY);
        sprites[25].setVisible(false);
    }

    /**
     * Aligns the item cursor with the board column on entering the bar, limited to slots that hold
     * items after centring. Two items sit in slots 1 and 2, three in slots 1 to 3, four in slots 0
     * to 3, and five or more fill all five. A column outside that range falls back to slot 2. The
     * cursor slides there with a step count of 1.
     */
    private void setScrollIndex(int index) {
        switch(itemList.length)
        {
            case 0:
            case 1:
                slotIndex = 2;
                break;
            case 2:
                if((0 < index) && (index < 3))
                {
                    slotIndex = index;
                }
                else
                {
                    slotIndex = 2;
                }
                break;
            case 3:
                if((0 < index) && (index < 4))
                {
                    slotIndex = index;
                }
                else
                {
                    slotIndex = 2;
                }
                break;
            case 4:
                if((index < 4))
                {
                    slotIndex = index;
                }
                else
                {
                    slotIndex = 2;
                }
                break;
            case 5:
                slotIndex = index;
                break;
            default:
                slotIndex = index;
                break;
        }
        sprites[24].startMove(scrollXItems[slotIndex], sprites[24].positionY, 1);
    }

}
