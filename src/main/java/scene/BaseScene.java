/*
 * Runs one puzzle stage as an abstract scene. onShow reads a stage script and a common script,
 * restores this stage's progress, and builds the question, menu and result panels. onConfirm then
 * runs once per frame as a state machine on state, held back by fadeWait and by the fade layer's
 * fadeState. onHide releases what onShow built. Subclasses supply the stage-specific play through
 * the abstract hooks and can use the protected runTransition and showResult helpers. Progress sits
 * in static fields that loadStageFlags fills and that finishStage writes back through
 * saveStageResult; setScriptData must run before onShow, and onShow before onConfirm.
 */
package scene;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PalettedImage;

import data.GameStateBuffer;
import game.FadeLayer;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.MarkupText;
import game.Node;
import game.NumberSprite;
import game.SoundManager;
import game.StringUtil;
import game.TextLabel;

public abstract class BaseScene
    implements Listener {
    /**
     * Screen size used to centre panels. onShow recomputes the origin as (240 - size) / 2, so 320
     * by 240 gives an origin of (-40, 0), and every panel is painted with that offset.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    /**
     * The static start values come out the same as onShow's formula for these sizes: 120 - 320 / 2
     * = -40 and 120 - 240 / 2 = 0.
     */
    public static int originX = 120 - BaseScene.screenWidth / 2;
    public static int originY = 120 - BaseScene.screenHeight / 2;
    protected Image cursorImage;
    public nazo.ScriptLoader stageScript;
    private nazo.ScriptLoader commonScript;
    /**
     * Stage script objects from the index returned by dispatch onward. Every open, reset and
     * handleKey loop starts at objectStart, so a leading intro item at slot 0 is kept out of those
     * loops.
     */
    private nazo.ObjectItem[] stageObjects = null;
    private int objectStart;
    /**
     * Set only when the first stage object has kind 2, attempt is 0 and introShown is 0. State 1
     * then routes through state 13 instead of going straight to answering.
     */
    private nazo.ObjectItem introItem = null;
    /**
     * 0 after a correct answer and 1 after a wrong one. It picks the entry in resultPanels and,
     * plus one, the matching text pager.
     */
    private int resultIndex;
    /**
     * Frame countdowns for runTransition. Entering answering sets both to -1, which is the idle
     * value.
     */
    private int resetDelay;
    private int returnDelay;
    /**
     * Delays in frames for showResult, filled at indexes 1 to 8 by loadStageData; index 0 is left
     * at zero.
     */
    private int[] timerTicks = null;
    /**
     * Absolute frameCount targets for seven one-shot timers, where 0 marks a slot as not armed.
     */
    private long[] timers;
    /**
     * Set to 2 when the score countdown sound starts on the question panel's score page and
     * decremented each frame. Channel 1 is stopped only once it is no longer positive, so even a
     * one-step countdown keeps the sound for two more frames.
     */
    private int scoreTickDelay;
    /**
     * Incremented at the start of each onConfirm; setTimer and isTimerExpired measure against it.
     */
    private long frameCount = 0L;
    /**
     * Set by setScriptData. State 10 switches to EventPlayer for 0 and for any value other than 1
     * or 2.
     */
    private static int exitMode;
    /**
     * Current state of the onConfirm machine. setState keeps the prior value in previousState, and
     * saveState copies it into savedState when the hint menu opens from a menu, so state 11 knows
     * where to return.
     */
    private int state;
    private int previousState;
    private int savedState;
    /**
     * Built by buildQuestionPanel with pages added in the order intro, score, question. State 0
     * therefore finds the score page at index 1 and the question page at count - 1.
     */
    private nazo.ObjectItem questionPanel = null;
    /**
     * Correct and wrong result panels, taken from commonScript.objects by variant and extended
     * with extra pages in buildResultPanels.
     */
    private nazo.ObjectItem[] resultPanels = null;
    private nazo.ObjectItem answerPanel = null;
    private nazo.ObjectItem resultMenu;
    private nazo.ObjectItem retryMenu;
    private nazo.ObjectItem mainMenu;
    private nazo.ObjectItem giveUpDialog;
    private nazo.ObjectItem hintMenu;
    private nazo.ObjectItem unlockDialog;
    /**
     * Index into commonScript.objects given by the stage script. loadStageData reads it before
     * loadCommonResources uses it to pick answerPanel.
     */
    private int answerPanelIndex;
    /**
     * Stage id from stageScript.intTable[0]. It keys the stateBuffer cells and saveData items, and
     * it is shown padded to three digits.
     */
    private static int stageNo;
    /**
     * Stage script value that picks the result panel pair (objects 4 + 2 * variant and 5 + 2 *
     * variant). Whether it is 0 or not also picks which sound banks the result sequence draws
     * from.
     */
    private int variant;
    /**
     * Per-attempt level values from the stage script. getLevelValue reads scores[attempt].
     */
    private int[] scores;
    /**
     * resetToStart sets this to cleared. State 0 uses it up to start the looping sound once, when
     * the question page is selected.
     */
    private boolean pendingBgm;
    /**
     * Per-stage progress kept as statics. loadStageFlags fills them from stateBuffer bits and
     * saveData, the state machine updates them, and saveStageResult writes them back.
     */
    public static boolean played;
    public static boolean cleared;
    /**
     * Number of unlocked hints, 0 to 3. It is stored as stateBuffer bits 8, 16 and 32, one bit per
     * hint.
     */
    public static int hintsUsed;
    /**
     * Index of the current attempt, stored as bits 64 and 128. State 5 caps it at scores.length -
     * 1.
     */
    public static int attempt;
    /**
     * The attempt whose score was last confirmed on the question score page. It chooses the value
     * displayedScore starts from and the score the question panel shows.
     */
    public static int shownAttempt;
    public static int introShown;
    /**
     * Read from saveData.getLevel. Each unlocked hint spends one, the counters on the question,
     * result and hint pages show it, and finishStage stores it with setLevel.
     */
    private int remaining;
    /**
     * Read from saveData.getGold. The score pages show it, and finishStage adds the level value to
     * it on a first clear.
     */
    private int baseScore;
    private String title = "";
    private String questionText = "";
    private String[] hintTexts = {"", "", ""};
    private String[] resultTexts = {"", ""};
    /**
     * Seven digit strips from commonScript.intTable entries 1 to 7. They are stored out of order,
     * for example entry 2 goes to index 3.
     */
    private Image[] digitImages = null;
    private Image introBackground;
    private Image scoreBackground;
    private Image questionBackground;
    private Image hintStarImage;
    private Image answerImage;
    private Image[] resultBackgrounds = null;
    private Image hintBackground = null;
    /**
     * Thirty sounds from commonScript; indexes 1, 2 and 8 are then replaced by named resource
     * sounds. The result sequence uses indexes 11 to 28, and unlocking a hint uses 29.
     */
    protected MediaSound[] sounds;
    private PalettedImage[] hintParts = null;
    public static int reserved = 0;
    /**
     * Layout points by use: 0 and 1 for the give-up dialog labels, 2 to 10 for the question panel,
     * and 11 to 16 for the result panels.
     */
    public static int[][] positions = {{214, 67}, {45, 67}, {148, 65}, {160, 140}, {153, 68}, {248, 95}, {245, 212}, {10, 38},
            {66, 7}, {120, 6}, {314, 6}, {193, 47}, {244, 155}, {10, 38}, {66, 7}, {314, 6}, {10, 38}};
    /**
     * Each row holds the four layout values passed to the NumberSprite factories. Rows are shared
     * between panels; for example, row 3 serves the stage number and the hint-menu counters.
     */
    public static int[][] digitLayouts = {{32, 62, 10, 8}, {44, 75, 10, 4}, {29, 48, 10, 0}, {9, 18, 10, 0}, {11, 20, 10, 0},
            {34, 58, 10, 0}};
    public static int[] basePoint = {0, 0};
    /**
     * Hint menu layout: 0 to 11 are three source regions of four values each, 12 to 14 are x, y
     * and step, 15 and 16 the mark offset, 17 and 18 the box position, 19 and 20 and 29 and 30 the
     * two counters, 21 and 22 the labels, 23 and 24 the close button, 25 and 26 the first button
     * slot, and 27 and 28 the return button.
     */
    public static int[] hintLayout = {0, 0, 8, 14, 8, 0, 8, 14, 16, 0, 8, 14, 0, -20, 70, 48, 5, 10, 40, 210, 111, 20, 20, 247,
            -20, 35, 7, 275, 7, 210, 101};
    /**
     * Set when a page opens that should sound on its first confirm. That confirm plays sounds[1]
     * and clears the flag.
     */
    private boolean pendingSelectSound;
    /**
     * Text pagers: 0 holds the question text, 1 the correct-result text and 2 the wrong-result
     * text. The build methods create all three, and resetToStart rewinds them.
     */
    MarkupText[] text = new MarkupText[3];
    /**
     * Score being animated: it counts down on the question score page and up on the correct-result
     * tally page.
     */
    private int displayedScore;
    /**
     * While non-zero, onConfirm returns early until fadeState reaches 2. The value 2 also starts
     * fade 1 when the wait ends.
     */
    private int fadeWait = 0;
    /**
     * State 1 countdown: -1 waits for menu input, a positive value counts down, and 0 leaves the
     * menu for the intro or for answering.
     */
    private int menuDelay = 0;
    /**
     * Three ten-entry palettes, one per hint slot, which differ only in entries 8 and 9.
     * openHintMenu gives palette i to the sprites of slot i.
     */
    private static final int[][] PALETTES = {{Graphics.getColorOfRGB(0, 255, 0), Graphics.getColorOfRGB(218, 54, 65),
            Graphics.getColorOfRGB(225, 164, 153), Graphics.getColorOfRGB(48, 15, 5),
            Graphics.getColorOfRGB(91, 71, 49), Graphics.getColorOfRGB(254, 251, 227),
            Graphics.getColorOfRGB(227, 220, 178), Graphics.getColorOfRGB(149, 140, 107),
            Graphics.getColorOfRGB(240, 240, 192), Graphics.getColorOfRGB(187, 180, 128)},
            {Graphics.getColorOfRGB(0, 255, 0), Graphics.getColorOfRGB(218, 54, 65),
            Graphics.getColorOfRGB(225, 164, 153), Graphics.getColorOfRGB(48, 15, 5),
            Graphics.getColorOfRGB(91, 71, 49), Graphics.getColorOfRGB(254, 251, 227),
            Graphics.getColorOfRGB(227, 220, 178), Graphics.getColorOfRGB(149, 140, 107),
            Graphics.getColorOfRGB(216, 246, 205), Graphics.getColorOfRGB(145, 187, 128)},
            {Graphics.getColorOfRGB(0, 255, 0), Graphics.getColorOfRGB(218, 54, 65),
            Graphics.getColorOfRGB(225, 164, 153), Graphics.getColorOfRGB(48, 15, 5),
            Graphics.getColorOfRGB(91, 71, 49), Graphics.getColorOfRGB(254, 251, 227),
            Graphics.getColorOfRGB(227, 220, 178), Graphics.getColorOfRGB(149, 140, 107),
            Graphics.getColorOfRGB(205, 245, 227), Graphics.getColorOfRGB(128, 187, 160)}};
    /**
     * hintStars[slot][part] holds one star per hint slot for each of the three images of the main
     * menu's hint button.
     */
    FrameSprite[][] hintStars;
    /**
     * Starting at -250 puts the first blink 300 updates after the scene starts.
     */
    private int blinkCounter = -250;

    /**
     * Called by onShow after the stage objects are collected and before the shared menus and stage
     * objects are painted on the layer.
     */
    abstract void setupScene(FadeLayer layer);

    /**
     * Called each time play enters answering: from state 1 when menuDelay reaches 0, and in state
     * 2 once the intro fade reaches fadeState 2.
     */
    abstract void updateScene();

    /**
     * Called from resetToStart, after a confirmed give-up, and when result timer 2 fires.
     */
    abstract void resetState();

    /**
     * Called before showPanels when the menu or answer view is rebuilt, and on its own before
     * results are shown or the stage restarts.
     */
    abstract void hidePanels();

    abstract void showPanels();

    /**
     * Called by onHide after the question panel is cleared and before the stage objects, menus and
     * scripts are released.
     */
    abstract void releaseResources();

    /**
     * Receives the stage script's objects in onShow. The returned index is where the stage objects
     * begin, and every object from there to objectCount is cast to nazo.ObjectItem.
     */
    abstract int dispatch(GameContext canvas, Object[] objects);

    /**
     * Called once per frame in state 2 while fadeState is none of 1, 2 or 3, before the stage
     * objects process cursor movement.
     */
    abstract void onFrame(GameContext canvas);

    /**
     * Adds StringUtil.nextInt(range) to base to pick one sound from a bank. For example, base 11
     * with an offset of 2 picks sounds[13].
     */
    private static int randomIndex(int base, int range) {
        return base + StringUtil.nextInt(range);
    }

    /**
     * Every state change goes through here, so previousState holds the state that came before the
     * last change.
     */
    private void setState(int newState) {
        this.previousState = this.state;
        this.state = newState;
    }

    /**
     * Returns the item's selected command when isPressed(1048576) is true. Otherwise it tries a
     * cursor move with chooseNextKeyed and plays sounds[8] if the cursor moved. handleKey runs on
     * every call, and an empty string means nothing was chosen.
     */
    protected final String pollInput(GameContext canvas, nazo.ObjectItem item) {
        String cmd = "";
        if (canvas.isPressed(1048576)) {
            cmd = item.takeSelection();
        } else if (item.chooseNextKeyed(canvas)) {
            SoundManager.playOnce(1, this.sounds[8], 100);
        }
        item.handleKey();
        return cmd;
    }

    /**
     * Same as pollInput, but moves the cursor with chooseNext; the hint menu in state 11 is its
     * only caller.
     */
    protected final String pollInputAlt(GameContext canvas, nazo.ObjectItem item) {
        String cmd = "";
        if (canvas.isPressed(1048576)) {
            cmd = item.takeSelection();
        } else if (item.chooseNext(canvas)) {
            SoundManager.playOnce(1, this.sounds[8], 100);
        }
        item.handleKey();
        return cmd;
    }

    /**
     * Answer-view helper for subclasses that returns a command string: "return" once the return
     * countdown has finished, "pre_return" while it counts, the answer panel's command while idle,
     * and an empty string otherwise.
     */
    protected final String runTransition(GameContext canvas) {
        // A finished return countdown restores the main menu in state 1 with menuDelay -1, hides
        // the answer panel and clears the return button's selection.
        if (this.returnDelay == 0) {
            setState(1);
            this.menuDelay = -1;
            hidePanels();
            showPanels();
            this.answerPanel.hide();
            for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                this.stageObjects[index].open();
            }
            this.mainMenu.reset();
            this.mainMenu.open();
            this.answerPanel.selected = -1;
            this.answerPanel.clearByName("return");
            this.answerPanel.handleKey();
            return "return";
        }
        // Counting down: the panel still gets key handling, but the caller sees only "pre_return".
        if (this.returnDelay > 0) {
            this.returnDelay--;
            pollKeyInput(canvas, this.answerPanel);
            return "pre_return";
        }
        // Idle, as set on entering state 2, so commands are read from the answer panel.
        if (this.returnDelay < 0) {
            // While resetDelay is 0, the reset button's selection is cleared on each call; a
            // positive value counts down to that point.
            if (this.resetDelay <= 0) {
                if (this.resetDelay == 0) {
                    this.answerPanel.selected = -1;
                    this.answerPanel.clearByName("reset");
                    this.answerPanel.handleKey();
                }
            } else {
                this.resetDelay--;
            }
            String cmd;
            // Choosing "return" sets returnDelay to 5. The next five calls return "pre_return",
            // and the sixth returns "return" after the main menu is rebuilt.
            if ((cmd = pollKeyInput(canvas, this.answerPanel)).equals("return")) {
                SoundManager.playOnce(1, this.sounds[2], 100);
                this.returnDelay = 5;
                cmd = "pre_return";
                hidePanels();
                showPanels();
                for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                    this.stageObjects[index].open();
                }
                this.answerPanel.open();
            } else if (cmd.equals("reset")) {
                SoundManager.playOnce(1, this.sounds[2], 100);
                // "reset" and "answer" both start the five-frame resetDelay; they differ only in
                // the sound played.
                this.resetDelay = 5;
            } else if (cmd.equals("answer")) {
                SoundManager.playOnce(1, this.sounds[1], 100);
                this.resetDelay = 5;
            }
            return cmd;
        }
        return "";
    }

    /**
     * Ends an answer: records the outcome in resultIndex, moves to state 4 and arms the seven
     * result timers from timerTicks before starting fade 0.
     */
    protected final void showResult(GameContext canvas, boolean correct) {
        if (correct) {
            this.resultIndex = 0;
        } else {
            this.resultIndex = 1;
        }
        setState(4);
        // Timer slots 0 to 5 get ticks 1 to 6, and slot 6 gets ticks 8; ticks 7 is not armed here.
        setTimer(0, this.timerTicks[1]);
        setTimer(1, this.timerTicks[2]);
        setTimer(2, this.timerTicks[3]);
        setTimer(3, this.timerTicks[4]);
        setTimer(4, this.timerTicks[5]);
        setTimer(5, this.timerTicks[6]);
        setTimer(6, this.timerTicks[8]);
        // State 4 does nothing until this fade brings fadeState to 2.
        canvas.layer.startFade(0);
    }

    protected BaseScene() {}

    /**
     * Must run before onShow, which reads stageScript for the stage id and both scripts for
     * resources. mode is kept in the static exitMode for state 10.
     */
    public final void setScriptData(nazo.ScriptLoader common, nazo.ScriptLoader stage, int mode) {
        this.commonScript = common;
        this.stageScript = stage;
        exitMode = mode;
    }

    /**
     * Builds the whole stage. The order matters: progress flags and saved values first, then
     * strings, stage data and shared resources, then dispatch and painting, and the panels before
     * resetToStart.
     */
    public final void onShow(GameContext canvas) {
        FadeLayer layer = canvas.layer;
        // stageNo must be set before loadStageFlags and before any padding of the stage number.
        stageNo = this.stageScript.intTable[0];
        loadStageFlags(canvas, stageNo);
        this.remaining = canvas.saveData.getLevel();
        this.baseScore = canvas.saveData.getGold();
        // Bit 1 of the stage cell is set on every show.
        canvas.stateBuffer.orCellFlag(stageNo, 1);
        originX = (240 - screenWidth) / 2;
        originY = (240 - screenHeight) / 2;
        // loadStrings sets the title that loadCommonResources puts on the give-up dialog.
        // loadStageData sets scores, variant and answerPanelIndex, which later steps read.
        loadStrings();
        loadStageData();
        loadCommonResources();
        // Objects before the index returned by dispatch stay with the subclass; the rest are
        // copied into stageObjects.
        int first = dispatch(canvas, this.stageScript.objects);
        this.stageObjects = new nazo.ObjectItem[this.stageScript.objectCount - first];
        this.objectStart = 0;
        for (int i = first; i < this.stageScript.objectCount; i++) {
            this.stageObjects[i - first] = (nazo.ObjectItem) this.stageScript.objects[i];
        }
        // The length check keeps slot 0 from being read when dispatch leaves no stage objects.
        if (first < this.stageScript.objectCount && this.stageObjects[0].kind == 2) {
            this.objectStart = 1;
            if (attempt == 0 && introShown == 0) {
                this.introItem = this.stageObjects[0];
            }
        }
        // setupScene runs before any painting, so the subclass can prepare the layer first.
        setupScene(layer);
        this.retryMenu.paint(layer, originX, originY);
        this.resultMenu.paint(layer, originX, originY);
        this.mainMenu.paint(layer, originX, originY);
        this.answerPanel.paint(layer, originX, originY);
        this.giveUpDialog.paint(layer, originX, originY);
        this.unlockDialog.paint(layer, originX, originY);
        if (this.introItem != null) {
            this.introItem.paint(layer, originX, originY);
        }
        for (int index = this.objectStart; index < this.stageObjects.length; index++) {
            this.stageObjects[index].paint(layer, originX, originY);
        }
        // Both panel builders must run before resetToStart, which resets resultPanels and rewinds
        // text[0] to text[2], all of which they create.
        buildResultPanels(layer);
        buildQuestionPanel(layer);
        resetToStart(canvas);
        canvas.stateBuffer.setMode(1);
        // The score page starts from the last confirmed attempt's score; for scores {100, 80} with
        // shownAttempt 0, it starts at 100.
        this.displayedScore = this.scores[shownAttempt];
    }

    /**
     * Releases what onShow built and blanks the per-stage strings so the next onShow starts from
     * empty fields. The static progress fields are left untouched.
     */
    public final void onHide(GameContext canvas) {
        this.scores = null;
        this.title = "";
        this.questionText = "";
        if (this.hintTexts != null) {
            this.hintTexts[0] = "";
            this.hintTexts[1] = "";
            this.hintTexts[2] = "";
        } else {
            this.hintTexts = new String[3];
            this.hintTexts[0] = "";
            this.hintTexts[1] = "";
            this.hintTexts[2] = "";
        }
        if (this.resultTexts != null) {
            this.resultTexts[0] = "";
            this.resultTexts[1] = "";
        } else {
            this.resultTexts = new String[2];
            this.resultTexts[0] = "";
            this.resultTexts[1] = "";
        }
        if (this.questionPanel != null) {
            this.questionPanel.clear();
            this.questionPanel = null;
        }
        // The subclass releases its own resources after the question panel and before the stage
        // objects and shared menus.
        releaseResources();
        if (this.introItem != null) {
            this.introItem = null;
        }
        if (this.stageObjects != null) {
            for (int i = 0; i < this.stageObjects.length; i++) {
                if (this.stageObjects[i] != null) {
                    this.stageObjects[i].clear();
                    this.stageObjects[i] = null;
                }
            }
            this.stageObjects = null;
        }
        if (this.answerPanel != null) {
            this.answerPanel.clear();
            this.answerPanel = null;
        }
        if (this.mainMenu != null) {
            this.mainMenu.clear();
            this.mainMenu = null;
        }
        if (this.resultMenu != null) {
            this.resultMenu.clear();
            this.resultMenu = null;
        }
        if (this.retryMenu != null) {
            this.retryMenu.clear();
            this.retryMenu = null;
        }
        if (this.giveUpDialog != null) {
            this.giveUpDialog.clear();
            this.giveUpDialog = null;
        }
        if (this.hintMenu != null) {
            this.hintMenu.clear();
            this.hintMenu = null;
        }
        if (this.unlockDialog != null) {
            this.unlockDialog.clear();
            this.unlockDialog = null;
        }
        // Each star sprite is released before its slot is set to null, one row per hint slot.
        if (this.hintStars != null) {
            for (int i = 0; i < this.hintStars[0].length; i++) {
                if (this.hintStars[0][i] != null) {
                    this.hintStars[0][i].release();
                    this.hintStars[0][i] = null;
                }
            }
            this.hintStars[0] = null;
            for (int i = 0; i < this.hintStars[1].length; i++) {
                if (this.hintStars[1][i] != null) {
                    this.hintStars[1][i].release();
                    this.hintStars[1][i] = null;
                }
            }
            this.hintStars[1] = null;
            for (int i = 0; i < this.hintStars[2].length; i++) {
                if (this.hintStars[2][i] != null) {
                    this.hintStars[2][i].release();
                    this.hintStars[2][i] = null;
                }
            }
            this.hintStars[2] = null;
            this.hintStars = null;
        }
        if (this.resultPanels != null) {
            this.resultPanels[0].clear();
            this.resultPanels[1].clear();
            this.resultPanels[0] = null;
            this.resultPanels[1] = null;
            this.resultPanels = null;
        }
        if (this.commonScript != null) {
            this.commonScript.release();
            this.commonScript = null;
        }
        if (this.stageScript != null) {
            this.stageScript.release();
            this.stageScript = null;
        }
        // dispose and disposeAll return null, so each assignment both frees and clears the field.
        this.digitImages = disposeAll(this.digitImages);
        this.introBackground = dispose(this.introBackground);
        this.introBackground = dispose(this.introBackground);
        this.scoreBackground = dispose(this.scoreBackground);
        this.questionBackground = dispose(this.questionBackground);
        // cursorImage came from GameContext.resources rather than a script, so it is only set to
        // null, not disposed.
        this.cursorImage = null;
        this.hintStarImage = dispose(this.hintStarImage);
        this.answerImage = dispose(this.answerImage);
        this.resultBackgrounds = disposeAll(this.resultBackgrounds);
        this.hintBackground = dispose(this.hintBackground);
        for (int i = 0; i < this.hintParts.length; i++) {
            if (this.hintParts[i] != null) {
                this.hintParts[i].dispose();
                this.hintParts[i] = null;
            }
        }
        this.hintParts = null;
        this.timers = null;
        this.timerTicks = null;
        // Sounds 1, 2 and 8 came from GameContext.resources; setting them to null first keeps the
        // loop below from disposing them.
        this.sounds[1] = null;
        this.sounds[2] = null;
        this.sounds[8] = null;
        for (int i = 0; i < 30; i++) {
            if (this.sounds[i] != null) {
                this.sounds[i].dispose();
                this.sounds[i] = null;
            }
        }
    }

    /**
     * One-shot check: it returns true on the first call at or after the target frame and then sets
     * the slot to 0, so later calls return false until setTimer arms the slot again. An unarmed
     * slot returns false.
     */
    public final boolean isTimerExpired(int index) {
        if (this.timers[index] == 0L) {
            return false;
        }
        if (this.timers[index] <= this.frameCount) {
            this.timers[index] = 0L;
        }
        return this.timers[index] == 0L;
    }

    /**
     * Allocates the seven slots on first use and stores an absolute target. Example: at frameCount
     * 100, setTimer(2, 30) stores 130, and isTimerExpired(2) first returns true at frame 130.
     */
    public final void setTimer(int index, int ticks) {
        if (this.timers == null) {
            this.timers = new long[7];
        }
        this.timers[index] = this.frameCount + ticks;
    }

    /**
     * Per-frame driver. It advances frameCount, honours fadeWait, then runs the handler for the
     * current state; every path returns true.
     */
    public final boolean onConfirm(GameContext canvas) {
        this.frameCount += 1L;
        // Sets the counter back to 0 when it reaches Long.MAX_VALUE, so the next increment cannot
        // overflow.
        if (this.frameCount >= Long.MAX_VALUE) {
            this.frameCount = 0L;
        }
        FadeLayer layer = canvas.layer;
        // wait for the fade layer to finish before handling the current state
        switch (this.fadeWait) {
            // fadeWait 1 holds every state handler until the fade reaches fadeState 2, then lets
            // this frame's handler run.
            case 1:
                if (layer.fadeState != 2) {
                    return true;
                }
                this.fadeWait = 0;
                break;
            // fadeWait 2 holds the handlers the same way but also starts fade 1 when the wait
            // ends.
            case 2:
                if (layer.fadeState != 2) {
                    return true;
                }
                this.fadeWait = 0;
                layer.startFade(1);
                break;
            default:
                break;
        }
        switch (this.state) {
            // Question panel state: it shows the intro, score and question pages and, after the
            // fade, leads to the main menu.
            case 0:
                // While fadeState is 3, the question page's level (parts[3]) and remaining counter
                // (parts[4]) are refreshed and the main menu is hidden.
                if (layer.fadeState == 3) {
                    this.mainMenu.hide();
                    ((NumberSprite) this.questionPanel.getItem(this.questionPanel.count - 1).parts[3]).setText(Integer.toString(getLevelValue()));
                    ((NumberSprite) this.questionPanel.getItem(this.questionPanel.count - 1).parts[4]).setNumber(this.remaining);
                    break;
                }
                if (this.questionPanel.handleKey()) {
                    // Score page: counts displayedScore down one per frame from the last confirmed
                    // score to scores[attempt]. Example: scores {100, 80}, attempt 1 and
                    // shownAttempt 0 take 20 frames to go from 100 to 80.
                    if (this.questionPanel.selected == 1) {
                        nazo.ObjectButton button = this.questionPanel.getItem(1);
                        // The countdown runs only for a retry attempt inside the score table;
                        // otherwise the page shows the level value directly.
                        if (0 < attempt && attempt < this.scores.length) {
                            if (getLevelValue() < this.displayedScore) {
                                if (this.scores[attempt - 1] == this.displayedScore) {
                                    SoundManager.playOnce(1, this.sounds[3], 100);
                                    this.scoreTickDelay = 2;
                                }
                                this.displayedScore--;
                                this.scoreTickDelay--;
                            } else {
                                this.displayedScore = getLevelValue();
                                if (this.scoreTickDelay <= 0) {
                                    SoundManager.stop(1);
                                }
                                this.scoreTickDelay--;
                            }
                            ((NumberSprite) button.parts[1]).setText(Integer.toString(this.displayedScore));
                        } else {
                            ((NumberSprite) button.parts[1]).setText(Integer.toString(getLevelValue()));
                        }
                        // A confirm is accepted only once the countdown has finished or
                        // displayedScore is 0. It records the attempt as shown and switches from
                        // the tick sound to the looping sound.
                        if (canvas.isPressed(1048576) && (this.displayedScore == getLevelValue() || this.displayedScore == 0)) {
                            button.state = 1;
                            shownAttempt = attempt;
                            SoundManager.stop(1);
                            SoundManager.playLoop(0, this.sounds[0], 100);
                        }
                    }
                    // At fadeState 0, a confirm on the last page of the question text starts fade
                    // 0, and the first such confirm plays the pending select sound.
                    if (layer.fadeState == 0) {
                        if (canvas.isPressed(1048576) && !this.text[0].advance()) {
                            if (this.pendingSelectSound) {
                                SoundManager.playOnce(1, this.sounds[1], 100);
                                this.pendingSelectSound = false;
                            }
                            layer.startFade(0);
                        }
                        break;
                    }
                    // When the fade reaches 2, the question panel gives way to the main menu in
                    // state 1, with stage objects reopened and the hint stars set to hintsUsed.
                    if (layer.fadeState == 2) {
                        this.questionPanel.hide();
                        hidePanels();
                        showPanels();
                        layer.startFade(1);
                        for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                            this.stageObjects[index].reset();
                            this.stageObjects[index].open();
                        }
                        this.mainMenu.reset();
                        showHintStars(hintsUsed);
                        this.mainMenu.open();
                        setState(1);
                        this.menuDelay = -1;
                    }
                    break;
                }
                // Runs while the panel is not handling keys. For a cleared stage, the looping
                // sound starts once when the question page is selected.
                if (cleared && this.questionPanel.selected == this.questionPanel.count - 1 && this.pendingBgm) {
                    SoundManager.playLoop(0, this.sounds[0], 100);
                    this.pendingBgm = false;
                }
                break;
            // Main menu state: waits for hint, answer, give-up or question commands and animates
            // the hint stars.
            case 1:
                {
                    // "answer" sets menuDelay to 5, so the menu keeps showing for five frames
                    // before answering begins.
                    if (this.menuDelay > 0) {
                        this.menuDelay--;
                        break;
                    }
                    if (this.menuDelay == 0) {
                        // The first entry on attempt 0 shows the intro item once, in state 13, and
                        // sets introShown so later entries skip it.
                        if (this.introItem != null && attempt == 0 && introShown == 0) {
                            setState(13);
                            this.mainMenu.hide();
                            this.introItem.open();
                            this.introItem.handleKey();
                            introShown = 1;
                            break;
                        }
                        // Without an intro, answering starts at once, and both runTransition
                        // countdowns are set idle.
                        setState(2);
                        updateScene();
                        this.mainMenu.hide();
                        this.answerPanel.open();
                        this.resetDelay = -1;
                        this.returnDelay = -1;
                        break;
                    }
                    String cmd;
                    // Cursor and confirm input is tried first; direct key matches through
                    // pollKeyInput are used only when it returns nothing.
                    if ((cmd = pollInput(canvas, this.mainMenu)).equals("")) {
                        cmd = pollKeyInput(canvas, this.mainMenu);
                    }
                    if (!cmd.equals("")) {
                        if (cmd.equals("hint")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            // The hint menu is built and opened with a fade, and its opening
                            // records state 1 as the place to return to.
                            openHintMenu(canvas, true);
                        } else if (cmd.equals("answer")) {
                            this.menuDelay = 5;
                            SoundManager.playOnce(1, this.sounds[1], 100);
                        } else if (cmd.equals("giveup")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            layer.startFade(0);
                            setState(3);
                        } else if (cmd.equals("question")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            setState(0);
                            this.questionPanel.reset();
                            this.questionPanel.selected = this.questionPanel.count - 1;
                            this.pendingSelectSound = true;
                            ((NumberSprite) this.questionPanel.getItem(this.questionPanel.selected).parts[4]).setNumber(this.remaining);
                            this.questionPanel.open();
                            layer.startFade(0);
                            this.fadeWait = 1;
                        }
                    }
                    // Stage objects keep receiving handleKey while the menu is shown.
                    for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                        this.stageObjects[index].handleKey();
                    }
                    updateAnimation();
                    break;
                }
            // Answering state: the subclass's onFrame runs, and stage objects move their cursors.
            case 2:
                if (layer.fadeState != 1) {
                    // Reached after the intro's last page starts a fade from state 13. It hides
                    // and resets the intro item, rebuilds panels, calls updateScene and opens the
                    // answer panel.
                    if (layer.fadeState == 2) {
                        layer.startFade(1);
                        this.introItem.hide();
                        this.introItem.reset();
                        showPanels();
                        updateScene();
                        this.answerPanel.open();
                        break;
                    }
                    if (layer.fadeState != 3) {
                        onFrame(canvas);
                        for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                            if (this.stageObjects[index].chooseNextKeyed(canvas)) {
                                SoundManager.playOnce(1, this.sounds[8], 100);
                            }
                            this.stageObjects[index].handleKey();
                        }
                    }
                }
                break;
            // Give-up dialog state: once fadeState is 2, the dialog opens over hidden, reset stage
            // objects.
            case 3:
                if (layer.fadeState != 1) {
                    if (layer.fadeState == 2) {
                        layer.startFade(1);
                        this.giveUpDialog.reset();
                        this.mainMenu.reset();
                        for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                            this.stageObjects[index].reset();
                            this.stageObjects[index].hide();
                        }
                        this.giveUpDialog.open();
                        break;
                    }
                    String cmd;
                    if (layer.fadeState != 3 && !(cmd = pollInput(canvas, this.giveUpDialog)).equals("")) {
                        // "yes" ends the stage as not cleared; finishStage may still count it as
                        // cleared from saveData.
                        if (cmd.equals("yes")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            finishStage(canvas, false);
                            resetState();
                            break;
                        }
                        // "no" rebuilds the main menu in state 1 and starts fade 1.
                        if (cmd.equals("no")) {
                            SoundManager.playOnce(1, this.sounds[2], 100);
                            setState(1);
                            this.menuDelay = -1;
                            this.giveUpDialog.reset();
                            showPanels();
                            for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                                this.stageObjects[index].open();
                            }
                            this.mainMenu.open();
                            layer.startFade(1);
                        }
                    }
                }
                break;
            // Result build-up: timers fire sounds while the screen is at fadeState 2, and timer 2
            // opens the result panel.
            case 4:
                if (layer.fadeState != 1) {
                    if (layer.fadeState == 2) {
                        this.answerPanel.selected = -1;
                        this.answerPanel.clearByName("answer");
                        this.answerPanel.handleKey();
                        // Each frame at fadeState 2 also clears the answer button's selection and
                        // calls canvas.onIdle(3).
                        canvas.onIdle(3);
                        // Timer 0 plays a sound from bank 11 to 13, or from bank 20 to 22 when
                        // variant is non-zero.
                        if (isTimerExpired(0)) {
                            if (this.variant == 0) {
                                SoundManager.playOnce(1, this.sounds[randomIndex(11, 3)], 100);
                            } else {
                                SoundManager.playOnce(1, this.sounds[randomIndex(20, 3)], 100);
                            }
                        }
                        // Timer 3 fades channel 0. Until then, if channel 0 reports state 2, its
                        // volume is reset to 100 and it is stopped.
                        if (isTimerExpired(3)) {
                            SoundManager.fadeTo(0, 0, 2);
                        } else {
                            switch (SoundManager.getChannelState(0)) {
                                case 2:
                                    {
                                        SoundManager.setChannelVolume(0, 100);
                                        SoundManager.stop(0);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        // Timer 1 plays sounds[4] on channel 3; timer 5 plays sounds[5] after a
                        // correct answer and sounds[6] after a wrong one.
                        if (isTimerExpired(1)) {
                            SoundManager.playOnce(3, this.sounds[4], 100);
                        }
                        if (isTimerExpired(5)) {
                            if (this.resultIndex == 0) {
                                SoundManager.playOnce(1, this.sounds[5], 100);
                            } else if (this.resultIndex == 1) {
                                SoundManager.playOnce(1, this.sounds[6], 100);
                            }
                        }
                        // Timer 4 plays a channel 2 sound: correct answers draw from 14 to 16 or
                        // 23 to 25, wrong answers from 17 to 19 or 26 to 28, depending on variant.
                        if (isTimerExpired(4)) {
                            if (this.resultIndex == 0) {
                                if (this.variant == 0) {
                                    SoundManager.playOnce(2, this.sounds[randomIndex(14, 3)], 100);
                                } else {
                                    SoundManager.playOnce(2, this.sounds[randomIndex(23, 3)], 100);
                                }
                            } else if (this.resultIndex == 1) {
                                if (this.variant == 0) {
                                    SoundManager.playOnce(2, this.sounds[randomIndex(17, 3)], 100);
                                } else {
                                    SoundManager.playOnce(2, this.sounds[randomIndex(26, 3)], 100);
                                }
                            }
                        }
                        // Timer 6 restarts the looping sound unless this is a first correct clear;
                        // that case starts it in state 5 when the tally is confirmed.
                        if (isTimerExpired(6) && (cleared || this.resultIndex != 0)) {
                            SoundManager.playLoop(0, this.sounds[0], 100);
                        }
                        // Timer 2 starts fade 1 on a black background, resets the play panels and
                        // opens the result panel.
                        if (isTimerExpired(2)) {
                            layer.startFade(1);
                            canvas.setBackground(Graphics.getColorOfRGB(0, 0, 0));
                            this.answerPanel.reset();
                            resetState();
                            hidePanels();
                            this.mainMenu.reset();
                            for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                                this.stageObjects[index].reset();
                            }
                            // Item count - 2 of the correct panel is the text page, whose parts[3]
                            // is the remaining counter.
                            if (this.resultIndex == 0) {
                                ((NumberSprite) this.resultPanels[this.resultIndex].getItem(this.resultPanels[this.resultIndex].count - 2).parts[3]).setText(Integer.toString(this.remaining));
                            }
                            this.resultPanels[this.resultIndex].open();
                        }
                        break;
                    }
                    // Once the fade settles at neither 1, 2 nor 3, the result panel takes input in
                    // state 5. For a correct answer, the tally page starts at the full level
                    // value, baseScore, and displayedScore 0.
                    if (layer.fadeState != 3) {
                        setState(5);
                        if (this.resultIndex == 0) {
                            nazo.ObjectButton button;
                            ((NumberSprite) (button = this.resultPanels[this.resultIndex].getItem(this.resultPanels[this.resultIndex].count - 4)).parts[1]).setText(Integer.toString(getLevelValue()));
                            ((NumberSprite) button.parts[2]).setText(Integer.toString(this.baseScore));
                            this.displayedScore = 0;
                        }
                    }
                }
                break;
            // Result panel state: the same timer sounds as state 4 continue, then the tally, text
            // pages and menus are handled.
            case 5:
                if (isTimerExpired(0)) {
                    if (this.variant == 0) {
                        SoundManager.playOnce(1, this.sounds[randomIndex(11, 3)], 100);
                    } else {
                        SoundManager.playOnce(1, this.sounds[randomIndex(20, 3)], 100);
                    }
                }
                if (isTimerExpired(3)) {
                    SoundManager.fadeTo(0, 0, 2);
                } else {
                    switch (SoundManager.getChannelState(0)) {
                        case 2:
                            {
                                SoundManager.setChannelVolume(0, 100);
                                SoundManager.stop(0);
                                break;
                            }
                        default:
                            break;
                    }
                }
                if (isTimerExpired(1)) {
                    SoundManager.playOnce(3, this.sounds[4], 100);
                }
                if (isTimerExpired(5)) {
                    if (this.resultIndex == 0) {
                        SoundManager.playOnce(1, this.sounds[5], 100);
                    } else if (this.resultIndex == 1) {
                        SoundManager.playOnce(1, this.sounds[6], 100);
                    }
                }
                if (isTimerExpired(4)) {
                    if (this.resultIndex == 0) {
                        if (this.variant == 0) {
                            SoundManager.playOnce(2, this.sounds[randomIndex(14, 3)], 100);
                        } else {
                            SoundManager.playOnce(2, this.sounds[randomIndex(23, 3)], 100);
                        }
                    } else if (this.resultIndex == 1) {
                        if (this.variant == 0) {
                            SoundManager.playOnce(2, this.sounds[randomIndex(17, 3)], 100);
                        } else {
                            SoundManager.playOnce(2, this.sounds[randomIndex(26, 3)], 100);
                        }
                    }
                }
                if (isTimerExpired(6) && (cleared || this.resultIndex != 0)) {
                    SoundManager.playLoop(0, this.sounds[0], 100);
                }
                // The correct panel's indexes, counted from the end: count - 4 is the tally, count
                // - 3 and count - 1 are answer images, and count - 2 is the text page.
                if (this.resultPanels[this.resultIndex].handleKey()) {
                    if (this.resultIndex == 0) {
                        // Tally: each frame moves points from the level value to the total. It
                        // shows level - displayedScore and baseScore + displayedScore, then steps
                        // displayedScore up.
                        if (this.resultPanels[this.resultIndex].selected == this.resultPanels[this.resultIndex].count - 4) {
                            if (this.displayedScore <= getLevelValue()) {
                                nazo.ObjectButton button;
                                ((NumberSprite) (button = this.resultPanels[this.resultIndex].getItem(this.resultPanels[this.resultIndex].count - 4)).parts[1]).setText(Integer.toString(getLevelValue() - this.displayedScore));
                                ((NumberSprite) button.parts[2]).setText(Integer.toString(this.baseScore + this.displayedScore));
                                if (this.displayedScore == 0) {
                                    SoundManager.playOnce(2, this.sounds[3], 100);
                                }
                                // Step size grows with the level value: 1 below 15, 2 below 30,
                                // and so on up to 6 from 75. A level of 40 steps by 3: 0, 3, ...,
                                // 39, then 42, which is clamped to 40.
                                int level = getLevelValue();
                                if (15 > level) {
                                    this.displayedScore++;
                                } else if (30 > level) {
                                    this.displayedScore += 2;
                                } else if (45 > level) {
                                    this.displayedScore += 3;
                                } else if (60 > level) {
                                    this.displayedScore += 4;
                                } else if (75 > level) {
                                    this.displayedScore += 5;
                                } else {
                                    this.displayedScore += 6;
                                }
                                if (getLevelValue() - this.displayedScore <= 0) {
                                    this.displayedScore = getLevelValue();
                                    SoundManager.stop(2);
                                }
                            } else {
                                SoundManager.stop(2);
                            }
                            // A confirm is accepted only when the whole level value has been
                            // transferred. It moves to the answer image at count - 3 and starts
                            // fade 0.
                            if (canvas.isPressed(1048576) && getLevelValue() - this.displayedScore == 0) {
                                SoundManager.stop(2);
                                if (!cleared && this.resultIndex == 0) {
                                    SoundManager.playLoop(0, this.sounds[0], 100);
                                }
                                this.resultPanels[this.resultIndex].selected = this.resultPanels[this.resultIndex].count - 3;
                                layer.startFade(0);
                            }
                            break;
                        }
                        // The second answer image is reached through the result menu's "image"
                        // command. Confirming past the end of its text returns to the text page at
                        // count - 2.
                        if (this.resultPanels[this.resultIndex].selected == this.resultPanels[this.resultIndex].count - 1) {
                            if (canvas.isPressed(1048576)) {
                                if (!this.text[1 + this.resultIndex].advance()) {
                                    this.resultPanels[this.resultIndex].selected = this.resultPanels[this.resultIndex].count - 2;
                                    layer.startFade(0);
                                }
                                if (this.pendingSelectSound) {
                                    SoundManager.playOnce(1, this.sounds[1], 100);
                                    this.pendingSelectSound = false;
                                }
                            }
                            break;
                        }
                        // On other pages, the result menu opens in state 6 when the text can
                        // advance, or when a confirm finds no more text.
                        if (this.text[1 + this.resultIndex].canAdvance()) {
                            this.resultMenu.reset();
                            this.resultMenu.open();
                            setState(6);
                            break;
                        }
                        if (canvas.isPressed(1048576) && !this.text[1 + this.resultIndex].advance()) {
                            this.resultMenu.reset();
                            this.resultMenu.open();
                            setState(6);
                        }
                        break;
                    }
                    // Wrong answer: confirming past the last text page moves to the retry menu. On
                    // an uncleared stage it also raises attempt, capped so that with three scores
                    // attempt stays at 2.
                    if (canvas.isPressed(1048576) && !this.text[1 + this.resultIndex].advance()) {
                        setState(8);
                        layer.startFade(0);
                        this.displayedScore = getLevelValue();
                        if (!cleared) {
                            ((NumberSprite) this.questionPanel.getItem(1).parts[1]).setText(Integer.toString(getLevelValue()));
                            attempt++;
                            if (attempt >= this.scores.length) {
                                attempt = this.scores.length - 1;
                            }
                        }
                    }
                    break;
                }
                // While the panel is not handling keys, canvas.onIdle(3) is called on the correct
                // panel's last original item (count - 5) or the wrong panel's count - 2.
                if (this.resultIndex == 0) {
                    if (this.resultPanels[this.resultIndex].selected == this.resultPanels[this.resultIndex].count - 5) {
                        canvas.onIdle(3);
                    }
                    break;
                }
                if (this.resultPanels[this.resultIndex].selected == this.resultPanels[this.resultIndex].count - 2) {
                    canvas.onIdle(3);
                }
                break;
            // Result menu state: "image" fades to the second answer image, and "exit" ends the
            // stage as cleared; fadeState 2 returns to state 5.
            case 6:
                if (layer.fadeState == 2) {
                    this.resultMenu.reset();
                    setState(5);
                    break;
                }
                if (layer.fadeState == 0) {
                    String cmd;
                    if ((cmd = pollInput(canvas, this.resultMenu)).equals("")) {
                        cmd = pollKeyInput(canvas, this.resultMenu);
                    }
                    if (!cmd.equals("")) {
                        if (cmd.equals("image")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            layer.startFade(0);
                            this.pendingSelectSound = true;
                            this.resultPanels[this.resultIndex].selected = this.resultPanels[this.resultIndex].count - 1;
                        } else if (cmd.equals("exit")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            finishStage(canvas, true);
                        }
                        // Any command sets displayedScore to the full level value, so a tally
                        // shown again does not count up from 0.
                        this.displayedScore = getLevelValue();
                    }
                }
                break;
            // Retry menu state: once the wrong-result fade reaches 2, the result panel is hidden
            // and the retry menu opens.
            case 8:
                if (layer.fadeState != 1) {
                    if (layer.fadeState == 2) {
                        layer.startFade(1);
                        this.resultPanels[this.resultIndex].hide();
                        this.retryMenu.reset();
                        this.retryMenu.open();
                        break;
                    }
                    String cmd;
                    if (layer.fadeState != 3 && !(cmd = pollInput(canvas, this.retryMenu)).equals("")) {
                        // "retry" waits for a fade in state 9, "hint" opens the hint menu with
                        // state 8 saved, and "giveup" ends the stage as not cleared.
                        if (cmd.equals("retry")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            requestRetry(canvas);
                            break;
                        }
                        if (cmd.equals("hint")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            openHintMenu(canvas, true);
                            break;
                        }
                        if (cmd.equals("giveup")) {
                            SoundManager.playOnce(1, this.sounds[1], 100);
                            finishStage(canvas, false);
                        }
                    }
                }
                break;
            // Reached after requestRetry's fade, since fadeWait holds this handler until fadeState
            // is 2.
            case 9:
                this.retryMenu.hide();
                resetToStart(canvas);
                break;
            // Exit wait: nothing happens until channel 0, faded by finishStage, reports state 2.
            // Then all sound stops and the scene switches according to exitMode; exceptions here
            // are ignored.
            case 10:
                if (SoundManager.getChannelState(0) == 2) {
                    try {
                        SoundManager.stopAll();
                        switch (exitMode) {
                            case 0:
                                canvas.setScene(EventPlayer.getInstance());
                                break;
                            case 1:
                            case 2:
                                break;
                            default:
                                canvas.setScene(EventPlayer.getInstance());
                                break;
                        }
                    } catch (Exception exception) {}
                }
                break;
            // Hint menu state: fadeState 2 either opens the menu or, after "ret", closes it and
            // returns to where it was opened.
            case 11:
                if (layer.fadeState == 2) {
                    if (this.hintMenu.takeSelection().equals("ret")) {
                        // The menu opened from state 1 goes back to the main menu; from any other
                        // saved state, such as the retry menu, the stage restarts at the question
                        // panel.
                        if (1 != this.savedState) {
                            resetToStart(canvas);
                        } else {
                            setState(1);
                            this.menuDelay = -1;
                            this.giveUpDialog.reset();
                            this.mainMenu.reset();
                            this.giveUpDialog.hide();
                            hidePanels();
                            showPanels();
                            for (int index = this.objectStart; index < this.stageObjects.length; index++) {
                                this.stageObjects[index].reset();
                                this.stageObjects[index].open();
                            }
                            showHintStars(hintsUsed);
                            this.mainMenu.open();
                            layer.startFade(1);
                        }
                        // The hint menu is cleared and dropped here and rebuilt by the next
                        // openHintMenu.
                        this.hintMenu.reset();
                        this.hintMenu.hide();
                        this.hintMenu.clear();
                        this.hintMenu = null;
                        break;
                    }
                    // First fadeState 2 after opening: the menu is shown in place of the main
                    // menu.
                    this.hintMenu.open();
                    this.mainMenu.hide();
                    layer.startFade(1);
                    break;
                }
                if (layer.fadeState != 1) {
                    String cmd;
                    if ((cmd = pollInputAlt(canvas, this.hintMenu)).equals("")) {
                        if (canvas.isPressed(1048576)) {}
                        break;
                    }
                    // "lock" opens the unlock dialog in state 12 and removes the hint menu's
                    // cursor image while the dialog is up.
                    if (cmd.equals("lock")) {
                        SoundManager.playOnce(1, this.sounds[8], 100);
                        this.unlockDialog.selected = 0;
                        this.unlockDialog.show();
                        this.unlockDialog.open();
                        this.unlockDialog.handleKey();
                        this.hintMenu.setImage(null);
                        setState(12);
                        break;
                    }
                    // "medal" and hint entries only clear their selection; the hint text is
                    // already shown on the button.
                    if (cmd.equals("medal")) {
                        this.hintMenu.clearByName(cmd);
                        break;
                    }
                    // "ret" starts fade 0 and returns at once; the close itself happens when
                    // fadeState reaches 2.
                    if (cmd.equals("ret")) {
                        SoundManager.playOnce(1, this.sounds[2], 100);
                        if (1 == this.previousState) {
                            layer.startFade(0);
                        } else {
                            layer.startFade(0);
                        }
                        return true;
                    }
                    this.hintMenu.clearByName(cmd);
                }
                break;
            // Unlock dialog state: waits for "yes" or "no", then restores the hint menu in state
            // 11.
            case 12:
                {
                    String cmd;
                    if ((cmd = pollInput(canvas, this.unlockDialog)).equals("")) {
                        if (canvas.isPressed(1048576)) {}
                        break;
                    }
                    // "yes" spends one remaining and unlocks the next hint. openHintMenu then
                    // rebuilds the menu opened on the new hint: for example, going from hintsUsed
                    // 0 to 1 selects index 1, the first hint's button.
                    if (cmd.equals("yes")) {
                        SoundManager.playOnce(1, this.sounds[29], 100);
                        hintsUsed++;
                        this.remaining--;
                        openHintMenu(canvas, false);
                    } else if (cmd.equals("no")) {
                        SoundManager.playOnce(1, this.sounds[2], 100);
                    }
                    // Both answers give the cursor back to the hint menu and clear the lock and
                    // dialog selections.
                    this.hintMenu.setImage(this.cursorImage);
                    this.hintMenu.clearByName("lock");
                    this.unlockDialog.clearByName(cmd);
                    this.unlockDialog.hide();
                    setState(11);
                    break;
                }
            // Intro state: confirms go through the intro item's pages, and the last page fades
            // into answering in state 2.
            case 13:
                if (this.introItem.handleKey()) {
                    nazo.ObjectButton button = this.introItem.getItem(this.introItem.selected);
                    if (layer.fadeState == 0 && canvas.isPressed(1048576)) {
                        if (this.introItem.selected + 1 >= this.introItem.count) {
                            layer.startFade(0);
                            setState(2);
                            this.resetDelay = -1;
                            this.returnDelay = -1;
                            break;
                        }
                        button.state = 1;
                    }
                }
                break;
            // Any other state restarts at the question panel on confirm. After a wrong answer it
            // first sets displayedScore to the level value.
            default:
                if (canvas.isPressed(1048576)) {
                    if (this.resultIndex != 0) {
                        this.displayedScore = getLevelValue();
                    }
                    resetToStart(canvas);
                }
                break;
        }
        return true;
    }

    /**
     * Rebuilds the static progress for one stage from stateBuffer bits and saveData. Example: a
     * cell with bits 8, 16 and 64 gives hintsUsed 2 and attempt 1.
     */
    public static void loadStageFlags(GameContext canvas, int stage) {
        GameStateBuffer gameState = canvas.stateBuffer;
        played = true;
        cleared = gameState.hasCellFlag(stage, 2);
        hintsUsed = 0;
        if (gameState.hasCellFlag(stage, 8)) {
            hintsUsed++;
        }
        if (gameState.hasCellFlag(stage, 16)) {
            hintsUsed++;
        }
        if (gameState.hasCellFlag(stage, 32)) {
            hintsUsed++;
        }
        attempt = 0;
        if (gameState.hasCellFlag(stage, 64)) {
            attempt++;
        }
        if (gameState.hasCellFlag(stage, 128)) {
            attempt++;
        }
        shownAttempt = canvas.saveData.getItemTimer(stage);
        introShown = canvas.saveData.getItemLink(stage);
        // saveData state 2 takes precedence over the buffer: the stage is treated as cleared and
        // the bit is written back.
        if (canvas.saveData.getItemFlag(stage) == 2) {
            cleared = true;
            gameState.orCellFlag(stage, 2);
        }
    }

    /**
     * Per-stage values are written to saveData only while the stage is not at state 2 there.
     */
    private void saveStageResult(GameContext canvas) {
        // Writes back the bits read by loadStageFlags: each count is written as a run of bits, so
        // hintsUsed 2 sets 8 and 16.
        GameStateBuffer gameState = canvas.stateBuffer;
        if (cleared) {
            gameState.orCellFlag(stageNo, 2);
        }
        if (hintsUsed >= 1) {
            gameState.orCellFlag(stageNo, 8);
        }
        if (hintsUsed >= 2) {
            gameState.orCellFlag(stageNo, 16);
        }
        if (hintsUsed >= 3) {
            gameState.orCellFlag(stageNo, 32);
        }
        if (attempt >= 1) {
            gameState.orCellFlag(stageNo, 64);
        }
        if (attempt >= 2) {
            gameState.orCellFlag(stageNo, 128);
        }
        // shownAttempt is stored through orRuleB bits; for example, shownAttempt 2 sets both 64
        // and 128.
        if (shownAttempt >= 1) {
            gameState.orRuleB(stageNo, 64);
        }
        if (shownAttempt >= 2) {
            gameState.orRuleB(stageNo, 128);
        }
        // Per-stage items in saveData are written only when it does not already hold state 2, so a
        // cleared entry keeps its stored values.
        if (canvas.saveData.getItemFlag(stageNo) != 2) {
            canvas.saveData.setItemId(stageNo, this.scores[0]);
            canvas.saveData.setItemCount(stageNo, getLevelValue());
            canvas.saveData.setItemX(stageNo, this.stageScript.sceneType - 1);
            canvas.saveData.setItemY(stageNo, hintsUsed);
            canvas.saveData.setItemState(stageNo, attempt);
            canvas.saveData.setItemTimer(stageNo, shownAttempt);
            canvas.saveData.setItemLink(stageNo, introShown);
            if (played) {
                canvas.saveData.setItemFlag(stageNo, 1);
            }
            if (cleared) {
                canvas.saveData.setItemFlag(stageNo, 2);
            }
        }
        int stageState;
        // Scores are updated and saved only for stages marked 1 or 2 in saveData.
        if ((stageState = canvas.saveData.getItemFlag(stageNo)) == 1 || stageState == 2) {
            canvas.saveData.updateScore(stageNo, stageState, canvas);
            canvas.saveData.saveScores();
        }
        // Counts stages 1 to 135 with a non-zero flag as played and those with flag 2 as cleared.
        // Example: ten at 1 and four at 2 give 14 and 4.
        int playedCount = 0;
        int clearedCount = 0;
        for (int i = 0; i < 135; i++) {
            if (canvas.saveData.getItemFlag(i + 1) != 0) {
                playedCount++;
                if (canvas.saveData.getItemFlag(i + 1) == 2) {
                    clearedCount++;
                }
            }
        }
        canvas.saveData.setBonus(playedCount);
        canvas.saveData.setExp(clearedCount);
    }

    /**
     * Current state of the onConfirm machine.
     */
    public final int getState() {
        return this.state;
    }

    /**
     * Records the state to return to when the hint menu closes.
     */
    private void saveState() {
        this.savedState = this.state;
    }

    /**
     * Reads scores[attempt]: with three scores, attempts 0, 1 and 2 give the first, second and
     * third.
     */
    public final int getLevelValue() {
        return this.scores[attempt];
    }

    /**
     * The stage string table holds title, question, three hint texts and two result texts at
     * indexes 0 to 6.
     */
    private void loadStrings() {
        this.title = this.stageScript.stringTable[0];
        this.questionText = this.stageScript.stringTable[1];
        this.hintTexts[0] = this.stageScript.stringTable[2];
        this.hintTexts[1] = this.stageScript.stringTable[3];
        this.hintTexts[2] = this.stageScript.stringTable[4];
        this.resultTexts[0] = this.stageScript.stringTable[5];
        this.resultTexts[1] = this.stageScript.stringTable[6];
    }

    /**
     * Stage int table: 1 is variant, 2 is the score count n, 3 to 2 + n are the scores, then the
     * answer image id and the answer panel index. With n = 3, these are at 6 and 7.
     */
    private void loadStageData() {
        this.variant = this.stageScript.intTable[1];
        this.scores = new int[this.stageScript.intTable[2]];
        int k;
        for (k = 0; k < this.stageScript.intTable[2]; k++) {
            this.scores[k] = this.stageScript.intTable[3 + k];
        }
        this.answerImage = this.stageScript.getImage(this.stageScript.intTable[3 + k]);
        this.answerPanelIndex = this.stageScript.intTable[3 + k + 1];
        this.sounds = new MediaSound[30];
        // Common int table entry 0 is the offset of the sound list; the 30 sound ids start there.
        for (int i = 0; i < 30; i++) {
            this.sounds[i] = this.commonScript.getSound(this.commonScript.intTable[i + this.commonScript.intTable[0]]);
        }
        // These three come from GameContext.resources, which is why onHide does not dispose them.
        this.sounds[1] = GameContext.resources.getSound("se_011.mld");
        this.sounds[2] = GameContext.resources.getSound("se_004.mld");
        this.sounds[8] = GameContext.resources.getSound("se_018.mld");
        this.timerTicks = new int[9];
        // The eight tick values follow the 30 sound ids and fill timerTicks 1 to 8.
        for (int i = 0; i < 8; i++) {
            this.timerTicks[i + 1] = this.commonScript.intTable[this.commonScript.intTable[0] + 30 + i];
        }
    }

    /**
     * Loads the shared images and menus from the common script and adds the title and stage number
     * labels to the give-up dialog.
     */
    private void loadCommonResources() {
        this.digitImages = new Image[7];
        this.digitImages[0] = this.commonScript.getImage(this.commonScript.intTable[1]);
        this.digitImages[3] = this.commonScript.getImage(this.commonScript.intTable[2]);
        this.digitImages[4] = this.commonScript.getImage(this.commonScript.intTable[3]);
        this.digitImages[5] = this.commonScript.getImage(this.commonScript.intTable[4]);
        this.digitImages[1] = this.commonScript.getImage(this.commonScript.intTable[5]);
        this.digitImages[2] = this.commonScript.getImage(this.commonScript.intTable[6]);
        this.digitImages[6] = this.commonScript.getImage(this.commonScript.intTable[7]);
        this.scoreBackground = this.commonScript.getImage(this.commonScript.intTable[8]);
        this.questionBackground = this.commonScript.getImage(this.commonScript.intTable[9]);
        this.introBackground = this.commonScript.getImage(this.commonScript.intTable[10]);
        this.cursorImage = GameContext.resources.getImage("i_cur.gif");
        this.hintStarImage = this.commonScript.getImage(this.commonScript.intTable[12]);
        this.resultBackgrounds = new Image[3];
        this.resultBackgrounds[0] = this.commonScript.getImage(this.commonScript.intTable[13]);
        this.resultBackgrounds[1] = this.commonScript.getImage(this.commonScript.intTable[14]);
        this.resultBackgrounds[2] = this.commonScript.getImage(this.commonScript.intTable[28]);
        this.hintParts = new PalettedImage[8];
        this.hintParts[0] = this.commonScript.getPalettedImage(this.commonScript.intTable[15]);
        this.hintParts[1] = this.commonScript.getPalettedImage(this.commonScript.intTable[16]);
        this.hintParts[2] = this.commonScript.getPalettedImage(this.commonScript.intTable[17]);
        this.hintParts[3] = this.commonScript.getPalettedImage(this.commonScript.intTable[18]);
        this.hintParts[4] = this.commonScript.getPalettedImage(this.commonScript.intTable[19]);
        this.hintParts[5] = this.commonScript.getPalettedImage(this.commonScript.intTable[20]);
        this.hintParts[6] = this.commonScript.getPalettedImage(this.commonScript.intTable[21]);
        this.hintParts[7] = this.commonScript.getPalettedImage(this.commonScript.intTable[29]);
        // Common objects: 0 is the retry menu, 1 the main menu, 2 the give-up dialog, 3 the result
        // menu, 8 the unlock dialog, 4 to 7 the result panels and answerPanelIndex the answer
        // panel.
        this.retryMenu = (nazo.ObjectItem) this.commonScript.objects[0];
        this.retryMenu.setImage(this.cursorImage);
        this.mainMenu = (nazo.ObjectItem) this.commonScript.objects[1];
        this.mainMenu.setImage(this.cursorImage);
        this.giveUpDialog = (nazo.ObjectItem) this.commonScript.objects[2];
        this.giveUpDialog.setImage(this.cursorImage);
        // The labels are added to the dialog's panel sprite, at positions 0 and 1.
        FrameSprite window = this.giveUpDialog.panel;
        Node[] items = new Node[2];
        String number;
        // stage number padded to three digits
        for (number = Integer.toString(stageNo); number.length() < 3; number = new StringBuffer().append("0").append(number).toString()) {}
        items[0] = TextLabel.create(this.title);
        items[0].setPosition(positions[0][0], positions[0][1]);
        ((TextLabel) items[0]).setAlign(1);
        items[0].setVisible(true);
        items[1] = TextLabel.create(new StringBuffer().append("No. ").append(number).toString());
        items[1].setPosition(positions[1][0], positions[1][1]);
        items[1].setVisible(true);
        window.addChild(items[0]);
        window.addChild(items[1]);
        this.resultMenu = (nazo.ObjectItem) this.commonScript.objects[3];
        this.resultMenu.setImage(this.cursorImage);
        this.answerPanel = (nazo.ObjectItem) this.commonScript.objects[this.answerPanelIndex];
        this.unlockDialog = (nazo.ObjectItem) this.commonScript.objects[8];
        this.unlockDialog.setImage(this.cursorImage);
    }

    /**
     * Builds the three-page question panel and paints it. Parts are placed so that state 0 can
     * update them by index.
     */
    private void buildQuestionPanel(FadeLayer layer) {
        String number;
        // Pads with leading zeros to three digits: stage 7 becomes "007", and 123 is unchanged.
        for (number = Integer.toString(stageNo); number.length() < 3; number = new StringBuffer().append("0").append(number).toString()) {}
        this.questionPanel = new nazo.ObjectItem();
        this.questionPanel.init(layer, "\u30ca\u30be\u8d77\u52d5\u6642\u30a2\u30cb\u30e1", 2, null);
        Node[] introParts;
        (introParts = new Node[3])[0] = FrameSprite.createFromImage(this.introBackground);
        introParts[1] = NumberSprite.createFromTextAligned(this.digitImages[0], digitLayouts[0][0], digitLayouts[0][1], digitLayouts[0][2], number, digitLayouts[0][3]);
        introParts[1].setPosition(positions[2][0], positions[2][1]);
        introParts[2] = TextLabel.create(new StringBuffer().append("No. ").append(number).append("  ").append(this.title).toString());
        introParts[2].setPosition(positions[3][0], positions[3][1]);
        ((TextLabel) introParts[2]).setAlign(1);
        // Intro page: background, stage number digits and a "No. nnn  title" label.
        this.questionPanel.addParts(introParts, 30, 2, 0, 0);
        Node[] scoreParts;
        (scoreParts = new Node[4])[0] = FrameSprite.createFromImage(this.scoreBackground);
        // This is parts[1] of item 1, which state 0 rewrites during the score countdown.
        scoreParts[1] = NumberSprite.createFromTextAligned(this.digitImages[6], digitLayouts[1][0], digitLayouts[1][1], digitLayouts[1][2], new StringBuffer().append("").append(this.scores[shownAttempt]).toString(), digitLayouts[1][3]);
        ((NumberSprite) scoreParts[1]).setAlign(2);
        scoreParts[1].setPosition(positions[4][0], positions[4][1]);
        scoreParts[2] = NumberSprite.createFromNumber(this.digitImages[1], digitLayouts[2][0], digitLayouts[2][1], digitLayouts[2][2], this.scores[0]);
        ((NumberSprite) scoreParts[2]).setAlign(2);
        scoreParts[2].setPosition(positions[5][0], positions[5][1]);
        scoreParts[3] = NumberSprite.createFromNumber(this.digitImages[3], digitLayouts[3][0], digitLayouts[3][1], digitLayouts[3][2], this.baseScore);
        ((NumberSprite) scoreParts[3]).setAlign(2);
        scoreParts[3].setPosition(positions[6][0], positions[6][1]);
        // Score page: last confirmed score, first score and baseScore.
        this.questionPanel.addParts(scoreParts, -1, 2, 0, 0);
        Node[] questionParts;
        (questionParts = new Node[5])[0] = FrameSprite.createFromImage(this.questionBackground);
        // text[0] pages the question text; state 0 moves on only after advance reports no further
        // page.
        this.text[0] = MarkupText.create(this.questionText);
        questionParts[1] = this.text[0];
        questionParts[1].setPosition(positions[7][0], positions[7][1]);
        questionParts[2] = NumberSprite.createFromText(this.digitImages[3], digitLayouts[3][0], digitLayouts[3][1], digitLayouts[3][2], number);
        ((NumberSprite) questionParts[2]).setAlign(2);
        questionParts[2].setPosition(positions[8][0], positions[8][1]);
        // parts[3] and parts[4] hold the level and remaining counters that state 0 refreshes at
        // fadeState 3.
        questionParts[3] = NumberSprite.createFromNumber(this.digitImages[4], digitLayouts[4][0], digitLayouts[4][1], digitLayouts[4][2], getLevelValue());
        ((NumberSprite) questionParts[3]).setAlign(2);
        questionParts[3].setPosition(positions[9][0], positions[9][1]);
        questionParts[4] = getCounter(0);
        ((NumberSprite) questionParts[4]).setAlign(2);
        questionParts[4].setPosition(positions[10][0], positions[10][1]);
        this.questionPanel.addParts(questionParts, -1, 2, 0, 0);
        this.questionPanel.paint(layer, originX, originY);
        // A cleared stage leaves the score page out of the question panel's sequence.
        if (cleared) {
            this.questionPanel.setExcluded(new int[]{1});
        }
    }

    /**
     * Extends the common result panels: the correct panel gains a tally page, an answer image, a
     * text page and a second answer image, while the wrong panel gains one text page.
     */
    private void buildResultPanels(FadeLayer layer) {
        this.resultPanels = new nazo.ObjectItem[2];
        this.resultPanels[0] = (nazo.ObjectItem) this.commonScript.objects[4 + 2 * this.variant];
        this.resultPanels[1] = (nazo.ObjectItem) this.commonScript.objects[5 + 2 * this.variant];
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < this.resultPanels[i].count; k++) {
                nazo.ObjectButton button = this.resultPanels[i].getItem(k);
                // Each existing item's first part is centred horizontally: a width of 200 on a 320
                // screen gives x = 60.
                int x = (screenWidth - button.parts[0].getWidth()) / 2;
                button.parts[0].setPosition(x, 0);
            }
            // count is taken before anything is added, so it is the index of the tally page that a
            // cleared stage leaves out.
            int count = this.resultPanels[i].count;
            // Tally page: parts[1] shows the level value and parts[2] baseScore, matching what
            // states 4 and 5 rewrite.
            if (i == 0) {
                Node[] scoreParts;
                (scoreParts = new Node[3])[0] = FrameSprite.createFromImage(this.resultBackgrounds[2]);
                for (String number = Integer.toString(stageNo); number.length() < 3; number = new StringBuffer().append("0").append(number)
                        .toString()) {}
                scoreParts[1] = NumberSprite.createFromNumber(this.digitImages[1], digitLayouts[2][0], digitLayouts[2][1], digitLayouts[2][2], getLevelValue());
                ((NumberSprite) scoreParts[1]).setAlign(2);
                scoreParts[1].setPosition(positions[11][0], positions[11][1]);
                scoreParts[2] = NumberSprite.createFromNumber(this.digitImages[2], digitLayouts[5][0], digitLayouts[5][1], digitLayouts[5][2], this.baseScore);
                ((NumberSprite) scoreParts[2]).setAlign(2);
                scoreParts[2].setPosition(positions[12][0], positions[12][1]);
                this.resultPanels[i].addParts(scoreParts, -1, 2, 0, 0);
                this.resultPanels[i].addAnime(this.answerImage, 30, 2, 0, 0);
            }
            Node[] parts;
            // The wrong panel's text page holds only the background and text[2].
            if (i != 0) {
                parts = new Node[2];
                this.text[2] = MarkupText.create(this.resultTexts[1]);
                parts[1] = this.text[2];
                parts[1].setPosition(positions[16][0], positions[16][1]);
                parts[0] = FrameSprite.createFromImage(this.resultBackgrounds[i]);
            } else {
                parts = new Node[4];
                this.text[1] = MarkupText.create(this.resultTexts[0]);
                parts[1] = this.text[1];
                parts[1].setPosition(positions[13][0], positions[13][1]);
                parts[0] = FrameSprite.createFromImage(this.resultBackgrounds[i]);
                String number;
                for (number = Integer.toString(stageNo); number.length() < 3; number = new StringBuffer().append("0").append(number)
                        .toString()) {}
                parts[2] = NumberSprite.createFromText(this.digitImages[3], digitLayouts[3][0], digitLayouts[3][1], digitLayouts[3][2], number);
                ((NumberSprite) parts[2]).setAlign(2);
                parts[2].setPosition(positions[14][0], positions[14][1]);
                parts[3] = getCounter(2);
                ((NumberSprite) parts[3]).setAlign(2);
                parts[3].setPosition(positions[15][0], positions[15][1]);
            }
            // The text page's parts[3] is the remaining counter, which state 4 sets when timer 2
            // fires.
            this.resultPanels[i].addParts(parts, -1, 1, 0, 0);
            if (i == 0) {
                this.resultPanels[i].addAnime(this.answerImage, -1, 1, 0, 0);
                // A cleared stage skips the tally page.
                if (cleared) {
                    this.resultPanels[i].setExcluded(new int[]{count});
                }
            }
            this.resultPanels[i].paint(layer, originX, originY);
        }
    }

    /**
     * Builds a counter for the current remaining value. Kinds 0 and 2 use digit strip 4 and kind 1
     * uses strip 3; any other kind returns null.
     */
    private NumberSprite getCounter(int kind) {
        NumberSprite counter = null;
        int value = this.remaining;
        switch (kind) {
            case 0:
                counter = NumberSprite.createFromNumber(this.digitImages[4], digitLayouts[4][0], digitLayouts[4][1], digitLayouts[4][2], value);
                break;
            case 1:
                counter = NumberSprite.createFromNumber(this.digitImages[3], digitLayouts[3][0], digitLayouts[3][1], digitLayouts[3][2], value);
                break;
            case 2:
                counter = NumberSprite.createFromNumber(this.digitImages[4], digitLayouts[4][0], digitLayouts[4][1], digitLayouts[4][2], value);
                break;
            default:
                break;
        }
        return counter;
    }

    /**
     * Returns to the question panel: resets every panel and text pager, reopens the question panel
     * in state 0, stops channel 0 and plays sounds[9].
     */
    private void resetToStart(GameContext canvas) {
        this.questionPanel.reset();
        this.mainMenu.reset();
        this.giveUpDialog.reset();
        this.answerPanel.reset();
        resetState();
        hidePanels();
        this.resultPanels[0].reset();
        this.resultMenu.reset();
        this.resultPanels[1].reset();
        this.retryMenu.reset();
        for (int index = this.objectStart; index < this.stageObjects.length; index++) {
            this.stageObjects[index].reset();
        }
        this.text[0].resetForPage();
        this.text[1].resetForPage();
        this.text[2].resetForPage();
        if (this.hintMenu != null) {
            this.hintMenu.reset();
        }
        if (this.introItem != null) {
            this.introItem.reset();
        }
        this.questionPanel.open();
        setState(0);
        SoundManager.stop(0);
        SoundManager.playOnce(1, this.sounds[9], 100);
        this.pendingSelectSound = false;
        // A cleared stage replays the looping sound on the question page, through pendingBgm in
        // state 0.
        this.pendingBgm = cleared;
        canvas.onIdle(3);
    }

    /**
     * Matches pressed keys against the item's buttons through findByFlags and lets the item handle
     * the key when a command comes back.
     */
    private static String pollKeyInput(GameContext canvas, nazo.ObjectItem item) {
        String cmd;
        if ((cmd = item.findByFlags(canvas.getPressedKeys())) != "") {
            item.handleKey();
        }
        return cmd;
    }

    /**
     * Rebuilds the hint menu from scratch: hint slot i uses palette i, and the buttons offered
     * depend on hintsUsed and remaining. fromMenu true opens it behind a fade; false opens it at
     * once, after an unlock.
     */
    private void openHintMenu(GameContext canvas, boolean fromMenu) {
        if (this.hintMenu != null) {
            this.hintMenu.reset();
            this.hintMenu.hide();
            this.hintMenu.clear();
            this.hintMenu = null;
        }
        // Three marks cut from one image by the source regions in hintLayout 0 to 11, one per hint
        // slot.
        FrameSprite[] marks;
        (marks = new FrameSprite[3])[0] = FrameSprite.createFromPalettedImage(this.hintParts[0]);
        marks[1] = FrameSprite.copyOf(marks[0]);
        marks[2] = FrameSprite.copyOf(marks[0]);
        marks[0].setSourceRegion(hintLayout[0], hintLayout[1], hintLayout[2], hintLayout[3]);
        marks[1].setSourceRegion(hintLayout[4], hintLayout[5], hintLayout[6], hintLayout[7]);
        marks[2].setSourceRegion(hintLayout[8], hintLayout[9], hintLayout[10], hintLayout[11]);
        marks[0].setVisible(true);
        marks[1].setVisible(true);
        marks[2].setVisible(true);
        // Slot i sits step * i to the right of x.
        int x = hintLayout[12];
        int y = hintLayout[13];
        int step = hintLayout[14];
        FrameSprite[] numbers;
        (numbers = new FrameSprite[3])[0] = FrameSprite.createFromPalettedImage(this.hintParts[1]);
        numbers[0].setPaletteEntries(PALETTES[0]);
        numbers[1] = FrameSprite.copyOf(numbers[0]);
        numbers[1].setPaletteEntries(PALETTES[1]);
        numbers[2] = FrameSprite.copyOf(numbers[0]);
        numbers[2].setPaletteEntries(PALETTES[2]);
        numbers[0].addChildAt(marks[0], hintLayout[15], hintLayout[16]);
        numbers[1].addChildAt(marks[1], hintLayout[15], hintLayout[16]);
        numbers[2].addChildAt(marks[2], hintLayout[15], hintLayout[16]);
        numbers[0].setPosition(x, y);
        numbers[1].setPosition(x + step, y);
        numbers[2].setPosition(x + step * 2, y);
        // Nine frame copies, three per palette: 0 to 2 go on the lock buttons, 3 to 5 on the
        // medals, and 6 to 8 on the pressed lock buttons.
        FrameSprite[] frames;
        (frames = new FrameSprite[9])[0] = FrameSprite.createFromPalettedImage(this.hintParts[2]);
        frames[0].setPaletteEntries(PALETTES[0]);
        frames[1] = FrameSprite.copyOf(frames[0]);
        frames[1].setPaletteEntries(PALETTES[1]);
        frames[2] = FrameSprite.copyOf(frames[0]);
        frames[2].setPaletteEntries(PALETTES[2]);
        frames[3] = FrameSprite.copyOf(frames[0]);
        frames[3].setPaletteEntries(PALETTES[0]);
        frames[4] = FrameSprite.copyOf(frames[0]);
        frames[4].setPaletteEntries(PALETTES[1]);
        frames[5] = FrameSprite.copyOf(frames[0]);
        frames[5].setPaletteEntries(PALETTES[2]);
        frames[6] = FrameSprite.copyOf(frames[0]);
        frames[6].setPaletteEntries(PALETTES[0]);
        frames[7] = FrameSprite.copyOf(frames[0]);
        frames[7].setPaletteEntries(PALETTES[1]);
        frames[8] = FrameSprite.copyOf(frames[0]);
        frames[8].setPaletteEntries(PALETTES[2]);
        frames[0].setPosition(x, y);
        frames[1].setPosition(x + step, y);
        frames[2].setPosition(x + step * 2, y);
        frames[3].setPosition(x, y);
        frames[4].setPosition(x + step, y);
        frames[5].setPosition(x + step * 2, y);
        frames[6].setPosition(x, y);
        frames[7].setPosition(x + step, y);
        frames[8].setPosition(x + step * 2, y);
        int boxX = hintLayout[17];
        int boxY = hintLayout[18];
        // Two counters for remaining, one for the normal and one for the pressed lock image.
        NumberSprite[] counters;
        (counters = new NumberSprite[2])[0] = getCounter(1);
        counters[0].setAlign(2);
        counters[0].setPosition(hintLayout[19], hintLayout[20]);
        counters[1] = getCounter(1);
        counters[1].setAlign(2);
        counters[1].setPosition(hintLayout[29], hintLayout[30]);
        FrameSprite[] lockButtons = new FrameSprite[3];
        FrameSprite[] lockPressed = new FrameSprite[3];
        lockButtons[0] = FrameSprite.createFromPalettedImage(this.hintParts[7]);
        lockButtons[0].addChild(frames[0]);
        lockButtons[0].setPosition(boxX, boxY);
        lockButtons[0].setPaletteEntries(PALETTES[0]);
        lockPressed[0] = FrameSprite.createFromPalettedImage(this.hintParts[4]);
        lockPressed[0].addChild(frames[6]);
        lockPressed[0].setPosition(boxX, boxY);
        lockPressed[0].setPaletteEntries(PALETTES[0]);
        lockButtons[1] = FrameSprite.copyOf(lockButtons[0]);
        lockButtons[1].addChild(frames[1]);
        lockButtons[1].setPosition(boxX, boxY);
        lockButtons[1].setPaletteEntries(PALETTES[1]);
        lockPressed[1] = FrameSprite.copyOf(lockPressed[0]);
        lockPressed[1].addChild(frames[7]);
        lockPressed[1].setPosition(boxX, boxY);
        lockPressed[1].setPaletteEntries(PALETTES[1]);
        lockButtons[2] = FrameSprite.copyOf(lockButtons[0]);
        lockButtons[2].addChild(frames[2]);
        lockButtons[2].setPosition(boxX, boxY);
        lockButtons[2].setPaletteEntries(PALETTES[2]);
        lockPressed[2] = FrameSprite.copyOf(lockPressed[0]);
        lockPressed[2].addChild(frames[8]);
        lockPressed[2].setPosition(boxX, boxY);
        lockPressed[2].setPaletteEntries(PALETTES[2]);
        // Medal buttons stand in for a lock when remaining is 0 or less.
        FrameSprite[] medals;
        (medals = new FrameSprite[3])[0] = FrameSprite.createFromPalettedImage(this.hintParts[5]);
        medals[0].addChild(frames[3]);
        medals[0].setPosition(boxX, boxY);
        medals[0].setPaletteEntries(PALETTES[0]);
        medals[1] = FrameSprite.copyOf(medals[0]);
        medals[1].addChild(frames[4]);
        medals[1].setPosition(boxX, boxY);
        medals[1].setPaletteEntries(PALETTES[1]);
        medals[2] = FrameSprite.copyOf(medals[0]);
        medals[2].addChild(frames[5]);
        medals[2].setPosition(boxX, boxY);
        medals[2].setPaletteEntries(PALETTES[2]);
        MarkupText[] labels;
        (labels = new MarkupText[3])[0] = MarkupText.create(this.hintTexts[0]);
        labels[1] = MarkupText.create(this.hintTexts[1]);
        labels[2] = MarkupText.create(this.hintTexts[2]);
        labels[0].setPosition(hintLayout[21], hintLayout[22]);
        labels[1].setPosition(hintLayout[21], hintLayout[22]);
        labels[2].setPosition(hintLayout[21], hintLayout[22]);
        // Unlocked hint buttons, each with its number and text.
        FrameSprite[] hintButtons;
        (hintButtons = new FrameSprite[3])[0] = FrameSprite.createFromPalettedImage(this.hintParts[3]);
        hintButtons[0].addChild(numbers[0]);
        hintButtons[0].addChild(labels[0]);
        hintButtons[0].setPosition(boxX, boxY);
        hintButtons[0].setPaletteEntries(PALETTES[0]);
        hintButtons[1] = FrameSprite.copyOf(hintButtons[0]);
        hintButtons[1].addChild(numbers[1]);
        hintButtons[1].addChild(labels[1]);
        hintButtons[1].setPosition(boxX, boxY);
        hintButtons[1].setPaletteEntries(PALETTES[1]);
        hintButtons[2] = FrameSprite.copyOf(hintButtons[0]);
        hintButtons[2].addChild(numbers[2]);
        hintButtons[2].addChild(labels[2]);
        hintButtons[2].setPosition(boxX, boxY);
        hintButtons[2].setPaletteEntries(PALETTES[2]);
        FrameSprite closeButton;
        (closeButton = FrameSprite.createFromPalettedImage(this.hintParts[6])).setPosition(hintLayout[23], boxY + hintLayout[24]);
        // The background image is made once, filled with a plain colour, and kept until onHide.
        this.hintMenu = new nazo.ObjectItem();
        if (this.hintBackground == null) {
            this.hintBackground = Image.createImage(screenWidth, screenHeight);
            Graphics graphics;
            (graphics = this.hintBackground.getGraphics()).setColor(Graphics.getColorOfRGB(249, 249, 223));
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        this.hintMenu.init(canvas.layer, "SCRIPT_CMD_AddTracePoint", 3, this.hintBackground);
        int unusedIndex = 0;
        // A cleared stage is offered all three hints, as if hintsUsed were 3.
        int level = hintsUsed;
        if (cleared) {
            level = 3;
        }
        // For level n below 3, buttons are added as: slot n's lock or medal, the unlocked hints
        // from n - 1 down to 0, then "ret". Level 3 adds hints 2, 1 and 0, then "ret".
        switch (level) {
            case 0:
                if (this.remaining <= 0) {
                    this.hintMenu.addButton(medals[0], medals[0], medals[0], 0, 0, 2, hintLayout[25], hintLayout[26], 0, 0, "medal");
                } else {
                    lockButtons[0].addChild(counters[0]);
                    lockPressed[0].addChild(counters[1]);
                    this.hintMenu.addButton(lockButtons[0], lockButtons[0], lockPressed[0], 0, 0, 2, hintLayout[25], hintLayout[26], 0, 0, "lock");
                }
                this.hintMenu.addButton(closeButton, closeButton, closeButton, 0, 0, 2, hintLayout[27], hintLayout[28], 1, 0, "ret");
                break;
            case 1:
                if (this.remaining <= 0) {
                    this.hintMenu.addButton(medals[1], medals[1], medals[1], 0, 0, 2, hintLayout[25] + step, hintLayout[26], 1, 0, "medal");
                } else {
                    lockButtons[1].addChild(counters[0]);
                    lockPressed[1].addChild(counters[1]);
                    this.hintMenu.addButton(lockButtons[1], lockButtons[1], lockPressed[1], 0, 0, 2, hintLayout[25] + step, hintLayout[26], 1, 0, "lock");
                }
                this.hintMenu.addButton(hintButtons[0], hintButtons[0], hintButtons[0], 0, 0, 2, hintLayout[25], hintLayout[26], 0, 0, "hint");
                this.hintMenu.addButton(closeButton, closeButton, closeButton, 0, 0, 2, hintLayout[27], hintLayout[28], 2, 0, "ret");
                break;
            case 2:
                if (this.remaining <= 0) {
                    this.hintMenu.addButton(medals[2], medals[2], medals[2], 0, 0, 2, hintLayout[25] + step * 2, hintLayout[26], 2, 0, "medal");
                } else {
                    lockButtons[2].addChild(counters[0]);
                    lockPressed[2].addChild(counters[1]);
                    this.hintMenu.addButton(lockButtons[2], lockButtons[2], lockPressed[2], 0, 0, 2, hintLayout[25] + step * 2, hintLayout[26], 2, 0, "lock");
                }
                this.hintMenu.addButton(hintButtons[1], hintButtons[1], hintButtons[1], 0, 0, 2, hintLayout[25] + step, hintLayout[26], 1, 0, "hint");
                this.hintMenu.addButton(hintButtons[0], hintButtons[0], hintButtons[0], 0, 0, 2, hintLayout[25], hintLayout[26], 0, 0, "hint");
                this.hintMenu.addButton(closeButton, closeButton, closeButton, 0, 0, 2, hintLayout[27], hintLayout[28], 3, 0, "ret");
                break;
            case 3:
                this.hintMenu.addButton(hintButtons[2], hintButtons[2], hintButtons[2], 0, 0, 2, hintLayout[25] + step * 2, hintLayout[26], 2, 0, "hint");
                this.hintMenu.addButton(hintButtons[1], hintButtons[1], hintButtons[1], 0, 0, 2, hintLayout[25] + step, hintLayout[26], 1, 0, "hint");
                this.hintMenu.addButton(hintButtons[0], hintButtons[0], hintButtons[0], 0, 0, 2, hintLayout[25], hintLayout[26], 0, 0, "hint");
                this.hintMenu.addButton(closeButton, closeButton, closeButton, 0, 0, 2, hintLayout[27], hintLayout[28], 3, 0, "ret");
                break;
            default:
                break;
        }
        this.hintMenu.setImage(this.cursorImage);
        this.hintMenu.paint(canvas.layer, originX, originY);
        this.hintMenu.hide();
        // From a menu, the menu waits behind a fade and the calling state is saved; a cleared
        // stage seen before starts on index 2, the first hint.
        if (fromMenu) {
            canvas.layer.startFade(0);
            this.fadeWait = 1;
            this.hintMenu.reset();
            if (level == 3 && played) {
                this.hintMenu.selected = 2;
            }
            saveState();
        } else {
            if (level == 3) {
                this.hintMenu.selected = 0;
            } else {
                this.hintMenu.selected = 1;
            }
            this.hintMenu.open();
        }
        setState(11);
        this.hintMenu.show();
    }

    /**
     * Moves to state 9 behind a fade; fadeWait 1 keeps state 9 from running until fadeState is 2.
     */
    private void requestRetry(GameContext canvas) {
        setState(9);
        canvas.layer.startFade(0);
        this.fadeWait = 1;
    }

    /**
     * Ends the stage and starts the exit sequence, which state 10 then waits on. If saveData
     * already has the stage at state 2, the stage always counts as cleared, whatever clearedNow
     * says.
     */
    private void finishStage(GameContext canvas, boolean clearedNow) {
        GameStateBuffer gameState = canvas.stateBuffer;
        cleared = clearedNow;
        if (canvas.saveData.getItemFlag(stageNo) == 2) {
            cleared = true;
            gameState.orCellFlag(stageNo, 2);
        }
        // State 10 waits for channel 0, faded here, to report state 2 before leaving the scene.
        SoundManager.fadeTo(0, 30, 2);
        // Score is added only the first time a stage is cleared. This check runs before
        // saveStageResult sets bit 2. For a stage already at saveData state 2, the bit was set
        // just above, so it earns nothing. Example: baseScore 120 and a level value of 30 add 150.
        if (cleared && !gameState.hasCellFlag(stageNo, 2)) {
            canvas.saveData.setGold(this.baseScore + getLevelValue());
        }
        saveStageResult(canvas);
        // Stores remaining after any hints spent during this stage.
        canvas.saveData.setLevel(this.remaining);
        canvas.layer.startFade(0);
        canvas.layer.requestShow();
        this.fadeWait = 1;
        setState(10);
    }

    /**
     * Builds the star sprites on first use and attaches them to the three images of the main
     * menu's hint button. Then it shows the first visibleCount slots and hides the rest.
     */
    private void showHintStars(int visibleCount) {
        nazo.ObjectButton hintButton = this.mainMenu.findItem("hint");
        if (this.hintStars == null) {
            this.hintStars = new FrameSprite[3][];
            this.hintStars[0] = new FrameSprite[3];
            this.hintStars[1] = new FrameSprite[3];
            this.hintStars[2] = new FrameSprite[3];
            this.hintStars[0][0] = FrameSprite.createFromImage(this.hintStarImage);
            // The three slots sit at x 33, 43 and 53 on each image, 10 apart.
            this.hintStars[0][0].setPosition(33, 4);
            this.hintStars[0][1] = FrameSprite.copyOf(this.hintStars[0][0]);
            this.hintStars[0][2] = FrameSprite.copyOf(this.hintStars[0][0]);
            this.hintStars[1][0] = FrameSprite.copyOf(this.hintStars[0][0]);
            this.hintStars[1][0].setPosition(43, 4);
            this.hintStars[1][1] = FrameSprite.copyOf(this.hintStars[1][0]);
            this.hintStars[1][2] = FrameSprite.copyOf(this.hintStars[1][0]);
            this.hintStars[2][0] = FrameSprite.copyOf(this.hintStars[0][0]);
            this.hintStars[2][0].setPosition(53, 4);
            this.hintStars[2][1] = FrameSprite.copyOf(this.hintStars[2][0]);
            this.hintStars[2][2] = FrameSprite.copyOf(this.hintStars[2][0]);
            hintButton.parts[0].addChild(this.hintStars[0][0]);
            hintButton.parts[0].addChild(this.hintStars[1][0]);
            hintButton.parts[0].addChild(this.hintStars[2][0]);
            hintButton.parts[1].addChild(this.hintStars[0][1]);
            hintButton.parts[1].addChild(this.hintStars[1][1]);
            hintButton.parts[1].addChild(this.hintStars[2][1]);
            hintButton.parts[2].addChild(this.hintStars[0][2]);
            hintButton.parts[2].addChild(this.hintStars[1][2]);
            hintButton.parts[2].addChild(this.hintStars[2][2]);
        }
        int cnt;
        // Example: visibleCount 2 shows slots 0 and 1 and hides slot 2.
        for (cnt = 0; cnt < visibleCount; cnt++) {
            this.hintStars[cnt][0].setVisible(true);
            this.hintStars[cnt][1].setVisible(true);
            this.hintStars[cnt][2].setVisible(true);
        }
        for (; cnt < 3; cnt++) {
            this.hintStars[cnt][0].setVisible(false);
            this.hintStars[cnt][1].setVisible(false);
            this.hintStars[cnt][2].setVisible(false);
        }
    }

    // periodically blinks all three hint stars
    private void updateAnimation() {
        // A 360-call cycle: 300 calls at hintsUsed stars, then 60 calls that switch between all
        // three stars and hintsUsed every 10 calls.
        this.blinkCounter++;
        if (this.blinkCounter >= 50) {
            if (this.blinkCounter < 60) {
                showHintStars(3);
            } else if (this.blinkCounter < 70) {
                showHintStars(hintsUsed);
            } else if (this.blinkCounter < 80) {
                showHintStars(3);
            } else if (this.blinkCounter < 90) {
                showHintStars(hintsUsed);
            } else if (this.blinkCounter < 100) {
                showHintStars(3);
            } else if (this.blinkCounter < 110) {
                showHintStars(hintsUsed);
            } else {
                this.blinkCounter = -250;
            }
        }
    }

    /**
     * Disposes each image and returns null in every case, so callers can assign the result.
     */
    private static Image[] disposeAll(Image[] images) {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                dispose(images[i]);
            }
            images = null;
        }
        return images;
    }

    /**
     * Disposes a non-null image and returns null in every case.
     */
    private static Image dispose(Image image) {
        if (image != null) {
            image.dispose();
            image = null;
        }
        return image;
    }
}
