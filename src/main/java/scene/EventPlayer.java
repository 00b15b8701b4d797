/*
 * Plays one scripted event as a shared singleton Listener. onShow loads the common images and the
 * event script for the current stateBuffer mark, then builds the background, mask, text balloon
 * and info window nodes. Each onConfirm call advances a state machine: in STATE_RUNNING it
 * executes one script command, which either acts at once or switches to a waiting state that goes
 * back to running once its fade, timer, key, text window or choice is done. Script sprites are
 * kept in a 16-slot table of parallel arrays, looked up by id or by id plus sub id. When the
 * script ends, END_STATE passes control to dispatchMode, which picks the next scene from
 * stateBuffer's mode. Nodes and archives are released at most once per show through the disposed
 * flag.
 */
package scene;

import com.nttdocomo.fs.File;

import game.Blinker;
import game.FadeLayer;
import game.FileStorage;
import game.FrameAnimation;
import game.FrameSprite;
import game.GameContext;
import game.Listener;
import game.MarkupText;
import game.Node;
import game.NameEntryScene;
import game.RectShape;
import game.ResourceLoader;
import game.ResourceLoader2;
import game.ScriptInterpreter;
import game.SoundManager;
import game.SoundPlayer;
import game.StringUtil;
import game.TextLabel;
import nazo.ScriptLoader;

public final class EventPlayer
    implements Listener
{
    /**
     * The one shared instance. Its fields outlive each show, so onShow resets the object table and
     * the state every time, while eventArchive and isFirstVisit carry over from one show to the
     * next.
     */
    private static final EventPlayer INSTANCE = new EventPlayer();
    private EventPlayer(){ }
    
    public static EventPlayer getInstance(){
        return INSTANCE;
    }
    
    /**
     * Bytes of the current event script. scriptPos is the read offset: executeCommand returns the
     * offset after the command it read, and STATE_RUNNING ends the script once the offset reaches
     * the array length.
     */
    byte[] scriptBytes;
    int scriptPos = 0;
    /**
     * Holds preloadFiles. It is loaded again in every onShow and released in releaseResources.
     */
    ResourceLoader2 commonArchive = new ResourceLoader2();
    /**
     * Filled by the script's LoadData command. AddObject and AddSprite take sprites from it, SetBG
     * takes backgrounds, and Voice and PlayRSound take sounds.
     */
    ResourceLoader2 sceneArchive = new ResourceLoader2();
    /**
     * Holds a single event_NNN.dat. releaseResources never releases it, so it stays loaded across
     * onHide and is reused while the mark still equals ctx.lastHit.
     */
    ResourceLoader2 eventArchive = new ResourceLoader2();
    /**
     * Used only inside dispatchMode mode 2, and released as soon as the two byte arrays have been
     * read from it.
     */
    ResourceLoader2 puzzleArchive;

    /**
     * Reassigned by each AddObject or AddSprite that finds its file, so it holds the loader of the
     * latest sprite added. releaseResources releases whichever loader it holds at that point.
     */
    ResourceLoader spriteArchive;
    /**
     * Created for each info window that shows an image. It is released when that window closes or
     * in releaseResources.
     */
    ResourceLoader2 popupArchive;
    /**
     * Holds bg_choice.jpg. While it is non-null, the choice cursor, title and item nodes exist,
     * and the next Choice reuses them instead of building new ones.
     */
    ResourceLoader2 choiceArchive;

    /**
     * The four images back the window, name plate and balloon nodes built in onShow, and
     * i_event4.gif is shared by the three 14x14 cursors. se_034.mld is the sound played when a
     * kind 11 info window opens.
     */
    String[] preloadFiles = { 
        "win_small1.gif", "na_plate_waku.gif",
        "na_plate_name.gif", "intro_balloon.gif", "i_event4.gif", "se_034.mld"
    };

    /**
     * Set by a Voice text command and cleared once sound channel 3 is no longer in state 1. The
     * talking animation is then switched back to the one before it.
     */
    private boolean voicePlaying = false;
    /**
     * Starts true and is set to false after the first successful event archive load in onShow. No
     * shown code sets it back to true, so the speaker animation and se_041 handling in the text
     * states runs only after that first load.
     */
    private boolean isFirstVisit = true;
    /**
     * Table slots of the op_layton.dat and op_luke.dat sprites recorded by AddSprite, or -1 until
     * they are added. They are reset on every show and used by SetBG.
     */
    private int laytonIndex = -1;
    private int lukeIndex = -1;
    /**
     * Table slot of the object that has the current voice. voiceAnim is its talking animation id,
     * or -1 when no such object exists.
     */
    private int voiceObjIndex = 0;
    private int voiceAnim = 0;
    /**
     * Names from the last LoadData. SetBG picks a background by indexing this array with its
     * operand.
     */
    String[] loadedFiles;
    /**
     * Number of filled slots in the object table. Slots are filled in the order objects are added,
     * and each parallel array below is indexed by the same slot.
     */
    private int objectCount = 0;
    private int[] objectIds;
    private int[] objectXs;
    private int[] objectYs;
    private int[] objectKinds;
    private int[] objectSubIds;
    private int[] objectTypes; //extra
    private Node[] objects;
    
    private static final int STATE_CHOICE = 70;

    private static final int STATE_NAMECHOICE = 50;

    /**
     * Values that state and prevState hold. onConfirm switches on them; any value it has no case
     * for does nothing.
     */
    private static final int STATE_RUNNING = 3, STATE_SUBSCENE = 4, STATE_SHAKE = 6, 
        FADE_WAIT = 7, TIMER_WAIT=2, KEY_WAIT= 8, END_STATE=99, 
        END_STATE2 = 9, OPENTEXT_STATE=10, CLOSETEXT_STATE=11, DRAW_TEXTWINDOW=12, STATE_SHAKE_ALL=13, 
        DRAW_INFOWINDOW=20, CLOSE_INFOWINDOW=21, DRAW_WININFO=22, END_CHOICE=75;
    /**
     * After each executeCommand, command and the argument fields describe the command just read.
     * Later states keep reading them: operand as the speaker, movieName, count and the choice
     * texts.
     */
    ScriptInterpreter scriptReader;
    /**
     * waitFrames and waitCounter are shared by TIMER_WAIT and both shake states. prevState is
     * where those states return. shakeBaseX/Y and shakeSpX/Y are the positions saved before a
     * shake.
     */
    private int waitFrames = 0, waitCounter = 0, state, prevState, choiceState = 0, choiceIndex = 0, 
        shakeBaseX = 0, shakeBaseY = 0, shakeSpX = 0, shakeSpY = 0;
    /**
     * Y of the first choice item: 80 for two options and 55 otherwise. Items and the cursor are
     * placed 50 px apart from it.
     */
    private int choiceBaseY = 0;
    MarkupText messageText;    
    private Node background;
    private Node textBalloon, balloonBar, namePlateFrame, namePlateName, nextArrow;
    Node notice, windowImage, maskLayer, nameInput;
    private Node messageWindow, waitCursor;
    /**
     * Select which nodes STATE_SHAKE moves. Both are cleared when the shake ends, so the next
     * shake command starts clean.
     */
    private boolean shakeBg = false, shakeSp = false;
    /**
     * Two centred text lines inside messageWindow. openInfoWindow rewrites them for every window
     * kind.
     */
    Node[] infoLines = new Node[2];
    private Node[] yesNoButtons;
    private Node yesNoCursor, choiceCursor, choiceTitle;
    private Node[] choiceItems;
    private Node ackCursor; 
    private Listener subScene = null;
    /**
     * disposed makes releaseResources run at most once until onHide clears it. infoPending is set
     * when openInfoWindow takes the kind 10 early-exit path.
     */
    private boolean disposed = false, infoPending=false;
    /**
     * Kind and index of the open info window. DRAW_WININFO branches on infoKind, and kind 0
     * reopens as kind 9 with the same index.
     */
    private int infoIndex=0, infoKind=0;
    /**
     * Positions of every table object, saved when ShakeALL starts. They are the centre of the
     * shake and the positions restored at its end.
     */
    private int[] shakeAllX;
    private int[] shakeAllY;
    /**
     * Flips on each shake frame to alternate the direction. It is never reset, so a new shake can
     * begin in either direction.
     */
    boolean shakeFlip = true;

    /**
     * Saves the old state before switching, so TIMER_WAIT and the shakes can return to the state
     * that started them. Assigning state directly would break that return.
     */
    private void setState(int i){
        prevState = state;
        state = i;
    }
    
    /**
     * Resets the per-show object table and states, then builds the nodes. commonArchive must load
     * first because the nodes below use its images; if it or the event archive cannot load, no node
     * is built and END_STATE hands over by the saved mode. The event archive is reloaded only when
     * the slot differs from ctx.lastHit.
     */
    public final void onShow(GameContext ctx){
        FadeLayer layer = ctx.layer;
        // Forget the sprite slots from the last show. The table arrays are rebuilt below, so old
        // slot numbers no longer apply.
        laytonIndex = lukeIndex = -1;
        infoPending=false;
        objectCount = 0;
        // The table holds 16 objects. A 17th add throws inside the command try in onConfirm and is
        // caught there, so that command is dropped.
        objectIds = new int[16];
        objectXs = new int[16];
        objectYs = new int[16];
        objectKinds = new int[16];
        objectSubIds = new int[16];
        objectTypes = new int[16];
        objects = new Node[16];
        setState(STATE_RUNNING);
        //おまじない
        ctx.onIdle(3);
        // A failed common load stops before any node exists. END_STATE then goes straight to
        // dispatchMode.
        if(!commonArchive.load(preloadFiles)){
            setState(END_STATE);
            return;
        }
        String[] list = new String[1];
        // For mark 12 this asks for "event_" + padNumber(12, 3) + ".dat". The same name is also
        // the key used to read the bytes below.
        list[0] = "event_" + StringUtil.padNumber(ctx.stateBuffer.getMark(), 3) + ".dat";
        // A repeated show of the same mark reuses the archive still held in eventArchive and skips
        // the reload.
        if(ctx.stateBuffer.getMark() != ctx.lastHit)
        {
            if(eventArchive != null){
                eventArchive.release();
                System.gc();
            }
            if(!eventArchive.load(list)){
                // The old archive is released, so the next show must load again.
                ctx.lastHit = -1;
                setState(END_STATE);
                return;
            }
            ctx.lastHit = ctx.stateBuffer.getMark();
            isFirstVisit = false;
        }
        // Every show restarts the script from its first byte, even when the archive was reused.
        scriptBytes = eventArchive.getBytes(list[0]);
        scriptPos = 0;
        // The background starts with i_cur.gif and gets its real image from SetBG or a choice.
        // maskLayer is placed over it, and BGMask recolours it.
        background = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
        layer.addChildAt(background, 0, 0);
        maskLayer = RectShape.createRect(240, 240, 1, 0, 0, 0, 0);
        layer.addChildAt(maskLayer, 0,0);
        // nextArrow, waitCursor and ackCursor all use the first 14x14 frame of i_event4.gif. The
        // text, key wait and info states fade them separately.
        nextArrow = FrameSprite.createFromImage(commonArchive.getImage("i_event4.gif"));
        ((FrameSprite)nextArrow).setAnimatedSource(0, 0, 14, 14);
        waitCursor = FrameSprite.createFromImage(commonArchive.getImage("i_event4.gif"));
        ((FrameSprite)waitCursor).setAnimatedSource(0, 0, 14, 14);
        waitCursor.setVisible(false);
        ackCursor = FrameSprite.createFromImage(commonArchive.getImage("i_event4.gif"));
        ((FrameSprite)ackCursor).setAnimatedSource(0, 0, 14, 14);
        ackCursor.setVisible(false);
        messageWindow = FrameSprite.createFromImage(commonArchive.getImage("win_small1.gif"));
        // Centred on a 240x192 area. For example, a 200 px wide window is placed at x 20.
        layer.addChildAt(messageWindow, (240 - messageWindow.getWidth()) / 2, (192 - messageWindow.getHeight()) / 2);
        notice = TextLabel.create("がナゾ辞典に追加された！");
        infoLines[0]=TextLabel.create("");
        infoLines[1]=TextLabel.create("");
        windowImage = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
        windowImage.setVisible(false);
        // The buttons and their cursor are children of messageWindow, so they fade and hide with
        // it. openInfoWindow shows them only for kind 7.
        yesNoButtons = new Node[2];
        yesNoButtons[0] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn0f.gif"));
        yesNoButtons[1] = FrameSprite.createFromImage(GameContext.resources.getImage("yesno_btn1.gif"));
        messageWindow.addChildAt(yesNoButtons[0], 20, 60);
        messageWindow.addChildAt(yesNoButtons[1], 140, 60);
        yesNoButtons[0].setVisible(false);
        yesNoButtons[1].setVisible(false);
        yesNoCursor = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
        ((FrameSprite)yesNoCursor).setFlipMode(5);
        messageWindow.addChildAt(yesNoCursor, 7,66);
        yesNoCursor.setVisible(false);
        ((TextLabel)notice).setAlign(1);
        ((TextLabel)infoLines[0]).setAlign(1);
        ((TextLabel)infoLines[1]).setAlign(1);
        // Align 1 is set on these labels, and they are placed at half the window width, so their x
        // is the centre line. openInfoWindow moves them per kind but keeps that x.
        messageWindow.addChildAt(infoLines[0],messageWindow.getWidth()/2,20);
        messageWindow.addChildAt(infoLines[1],messageWindow.getWidth()/2,45);
        messageWindow.addChildAt(notice, messageWindow.getWidth()/2, 70);
        messageWindow.addChildAt(windowImage, (messageWindow.getWidth()-windowImage.getWidth())/2, 20);
        messageWindow.addChildAt(ackCursor, messageWindow.getWidth() - ackCursor.getWidth() - 3, messageWindow.getHeight() - ackCursor.getHeight() - 3);
        messageWindow.setVisible(false);
        // The window starts its recursive fade to 0 here. DRAW_INFOWINDOW starts a fade-in only
        // when fadeState is 0.
        messageWindow.startFadeRecursiveTimed(0, 1);
        textBalloon = FrameSprite.createFromImage(commonArchive.getImage("intro_balloon.gif"));
        ((FrameSprite)textBalloon).setSourceRegion(0, 0, 240, 64);
        balloonBar = FrameSprite.createFromImage(commonArchive.getImage("intro_balloon.gif"));
        ((FrameSprite)balloonBar).setSourceRegion(0, 64, 240, 10);
        textBalloon.addChild(balloonBar);
        namePlateFrame = FrameSprite.createFromImage(commonArchive.getImage("na_plate_waku.gif"));
        namePlateName = FrameSprite.createFromImage(commonArchive.getImage("na_plate_name.gif"));
        ((FrameSprite)namePlateName).setSourceRegion(0, 0, 62, 14);
        // Placeholder markup. TextWindow replaces it through parseText before the balloon is
        // shown.
        messageText = MarkupText.create(" [end]");
        textBalloon.addChildAt(namePlateFrame, 2, -7);
        textBalloon.addChildAt(messageText, 18, 18);
        textBalloon.addChildAt(namePlateName, 2, -6);
        // Bottom-right corner, 3 px in from the edges. With the 14 px frame that is x = width -
        // 17.
        textBalloon.addChildAt(nextArrow, textBalloon.getWidth() - nextArrow.getWidth() - 3, textBalloon.getHeight() - nextArrow.getHeight() - 3);
        nextArrow.setVisible(false); 
        // Like messageWindow, the balloon starts its fade to 0, and OPENTEXT_STATE fades it in
        // from fadeState 0.
        textBalloon.startFadeRecursiveTimed(0, 1);
        layer.addChildAt(textBalloon, 0, 176);
        // A fresh interpreter per show, so no command fields are left over from the last event.
        scriptReader = new ScriptInterpreter();
        layer.addChildAt(waitCursor, 353, 220);
        layer.addChild(waitCursor);
    }
        
    /**
     * Advances the event by one step per call. It returns true except when LoadData fails, and the
     * state chosen here decides what the next call does.
     */
    public final boolean onConfirm(GameContext ctx){
        FadeLayer layer = ctx.layer;
        ctx.onIdle(3);
        switch(state)
        {
        // Resumes the script as soon as the layer reports fadeState 0 or 2, whichever the fade
        // reaches.
        case FADE_WAIT:
            if(layer.fadeState == 2)
            {
                setState(STATE_RUNNING);
            }
            if(layer.fadeState == 0)
            {
                setState(STATE_RUNNING);
            }
            break;
        // Waits for the fade-out started with infoPending, then moves to END_STATE, whose
        // dispatchMode call reads the mode set there.
        case END_STATE2:
            if(layer.fadeState == 2)
            {
                setState(END_STATE);
            }
            if(layer.fadeState == 0)
            {
                setState(END_STATE);
            }
            break;
        // Shows and fades in the cursor on the first call. Once it reports fadeState 0, fire
        // starts a fade to 0, and fadeState 2 hides it and resumes the script.
        case KEY_WAIT:
            if(!waitCursor.isVisible())
            {
                waitCursor.setVisible(true);
                waitCursor.startFade(1);
            }
            if(waitCursor.fadeState == 2)
            {
                waitCursor.setVisible(false);
                setState(STATE_RUNNING);
            }
            if(waitCursor.fadeState == 0 && ctx.isPressed(0x100000))
            {
                waitCursor.startFade(0);
            }  
            break;
        // Counts calls until the counter passes waitFrames. With Wait 30 the previous state
        // returns on the 31st call and the counter goes back to 0.
        case TIMER_WAIT:
            waitCounter++;
            if(waitCounter > waitFrames)
            {
                waitCounter = 0;
                setState(prevState);
            }
            break;
        case STATE_RUNNING:
            // An empty array, or a script with no EndScript, ends here when the offset reaches the
            // end.
            if(scriptPos >= scriptBytes.length){
                setState(END_STATE);
                break;
            }
            scriptPos = scriptReader.executeCommand(scriptBytes, scriptPos, ctx);
            // Each command name is tested in turn, and at most one branch matches it. An exception
            // here, such as slot -1 for an unknown id or a full table, is caught below, and the
            // command still counts as consumed.
            try{
                int slot;
                if(scriptReader.command.equals("ObjFadeIn"))
                {
                    // Obj commands match on id and sub id and fade only the node itself. The Sp
                    // commands below match on id alone and fade the node's children too.
                    int objectIndex = findObjectByPair(scriptReader.operand, scriptReader.subtype);
                    if(objectIndex >= 0)
                    {
                        objects[objectIndex].startFadeTimed(1, scriptReader.fadeTime);
                    }
                }
                if(scriptReader.command.equals("ObjFadeOut"))
                {
                    slot = findObjectByPair(scriptReader.operand, scriptReader.subtype);
                    if(slot >= 0)
                    {
                        objects[slot].startFadeTimed(0, scriptReader.fadeTime);
                    }
                }
                if(scriptReader.command.equals("SpFadeIn"))
                {
                    slot = findObject(scriptReader.operand);
                    if(slot >= 0)
                    {
                        objects[slot].startFadeRecursiveTimed(1, scriptReader.fadeTime);
                    }
                }
                if(scriptReader.command.equals("SpFadeOut"))
                {
                    slot = findObject(scriptReader.operand);
                    if(slot >= 0)
                    {
                        objects[slot].startFadeRecursiveTimed(0, scriptReader.fadeTime);
                    }
                }
                // Each listed id is looked up on its own, and ids with no object are skipped. The
                // indices array only holds the lookups.
                if(scriptReader.command.equals("PluralIn") && (scriptReader.pluralIndices.length > 0)){
                    int[] indices = new int[scriptReader.pluralIndices.length];
                    for(int i = 0; i < scriptReader.pluralIndices.length; i++)
                    {
                        indices[i] = findObject(scriptReader.pluralIndices[i]);
                        if(indices[i] >= 0)
                        {
                            objects[indices[i]].startFadeRecursiveTimed(1, scriptReader.fadeTime);
                        }
                    }
                }
                if(scriptReader.command.equals("PluralOut") && (scriptReader.pluralIndices.length > 0)){
                    int[] indices = new int[scriptReader.pluralIndices.length];
                    for(int i = 0; i < scriptReader.pluralIndices.length; i++)
                    {
                        indices[i] = findObject(scriptReader.pluralIndices[i]);
                        if(indices[i] >= 0)
                        {
                            objects[indices[i]].startFadeRecursiveTimed(0, scriptReader.fadeTime);
                        }
                    }
                }

                // Starts a timed fade of the whole layer and parks in FADE_WAIT until it ends.
                if(scriptReader.command.equals("FadeIn"))
                {
                    layer.startFadeTimed(1, scriptReader.fadeTime);
                    setState(FADE_WAIT);
                }
                if(scriptReader.command.equals("FadeOut"))
                {
                    layer.startFadeTimed(0, scriptReader.fadeTime);
                    setState(FADE_WAIT);
                }
                if(scriptReader.command.equals("Wait"))
                {
                    waitFrames = scriptReader.fadeTime;
                    setState(TIMER_WAIT);
                }
                if(scriptReader.command.equals("KeyWait"))
                {
                    setState(KEY_WAIT);
                }
                // Always shakes the background. The sprite is shaken too if the operand names an
                // object. Both start positions are saved so STATE_SHAKE can restore them exactly.
                if(scriptReader.command.equals("Shake"))
                {
                    shakeBaseX = background.positionX;
                    shakeBaseY = background.positionY;
                    shakeBg = true;
                    slot = findObject(scriptReader.operand);
                    if(slot >= 0)
                    {
                        shakeSpX = objects[slot].positionX;
                        shakeSpY = objects[slot].positionY;
                        shakeSp = true;
                    }
                    waitFrames = scriptReader.fadeTime;
                    setState(STATE_SHAKE);
                }
                if(scriptReader.command.equals("ShakeBG"))
                {
                    shakeBaseX = background.positionX;
                    shakeBaseY = background.positionY;
                    shakeBg = true;
                    waitFrames = scriptReader.fadeTime;
                    setState(STATE_SHAKE);
                }
                if(scriptReader.command.equals("ShakeSP"))
                {
                    slot = findObject(scriptReader.operand);
                    if(slot >= 0)
                    {
                        shakeSpX = objects[slot].positionX;
                        shakeSpY = objects[slot].positionY;
                        shakeSp = true;
                    }
                    waitFrames = scriptReader.fadeTime;
                    setState(STATE_SHAKE);
                }
                // With no objects nothing is saved and the state stays STATE_RUNNING, so the shake
                // is skipped.
                if(scriptReader.command.equals("ShakeALL"))
                {
                    if(objectCount > 0){

                        shakeAllX = new int[objectCount];
                        shakeAllY = new int[objectCount];

                        for(int i = 0; i < objectCount; i++){
                            shakeAllX[i] = objects[i].positionX;
                            shakeAllY[i] = objects[i].positionY;
                        }
                        waitFrames = scriptReader.fadeTime;
                        setState(STATE_SHAKE_ALL);
                    }
                }
                if(scriptReader.command.equals("Vibe"))
                {
                    Blinker.start(scriptReader.fadeTime);
                }

                // Adds a new entry only when no object has this id and sub id. Otherwise the
                // existing node is moved and gets the new animation and loop mode.
                if(scriptReader.command.equals("AddObject"))
                {
                    if(findObjectByPair(scriptReader.operand, scriptReader.subtype) == -1)
                    {
                        objectIds[objectCount] = scriptReader.operand;
                        objectXs[objectCount] = scriptReader.left;
                        objectYs[objectCount] = scriptReader.top;
                        objectKinds[objectCount] = scriptReader.kind;
                        objectSubIds[objectCount] = scriptReader.subtype;
                        objectTypes[objectCount] = scriptReader.extra;
                        byte[] spriteData;
                        String spriteFile;
                        // Ids 0x34-0x37 map to bg_op files. For example, 0x35 gives "bg_op" +
                        // padNumber(2, 2) + ".dat". 0x32 and 0x33 have fixed names, and every
                        // other id uses c + two digits.
                        if(scriptReader.operand > 0x33 && scriptReader.operand < 0x38)
                        {
                            spriteFile = "bg_op".concat(StringUtil.padNumber(scriptReader.operand - 0x33, 2)).concat(".dat");
                        }
                        else if(scriptReader.operand == 0x32)
                        {
                            spriteFile = "op_layton.dat";
                        }
                        else if(scriptReader.operand == 0x33)
                        {
                            spriteFile = "op_luke.dat";
                        }
                        else
                        {
                            spriteFile = "c".concat(StringUtil.padNumber(scriptReader.operand, 2)).concat(".dat");
                        }
                        // If the file is missing, the slot is still counted with the id and
                        // position recorded but no node, so later lookups find the id with
                        // objects[slot] left unset.
                        if((spriteData = sceneArchive.getBytes(spriteFile)) != null)
                        {
                            spriteArchive = ResourceLoader.load(spriteData);
                            objects[objectCount] = spriteArchive.getSprite(objectSubIds[objectCount]);
                            ((FrameAnimation)objects[objectCount]).setAnimation(scriptReader.kind);	
                            // Extra 0 and 1 are passed through as loop modes, and any other value
                            // becomes 2. objectTypes keeps the raw extra.
                            if(scriptReader.extra == 0)
                                ((FrameAnimation)objects[objectCount]).setLoopMode(0);
                            else if(scriptReader.extra == 1)
                                ((FrameAnimation)objects[objectCount]).setLoopMode(1);
                            else	
                                ((FrameAnimation)objects[objectCount]).setLoopMode(2);
                            layer.addChildAt(objects[objectCount], scriptReader.left, scriptReader.top);				
                        }
                        objectCount++;
                    } else
                    {	
                        // Found again with the same pair as the check above, so the slot is always
                        // valid here.
                        slot = findObjectByPair(scriptReader.operand, scriptReader.subtype);
                        objectXs[slot] = scriptReader.left;
                        objectYs[slot] = scriptReader.top;
                        objectKinds[slot] = scriptReader.kind;
                        objectTypes[slot] = scriptReader.extra;
                        ((FrameAnimation)objects[slot]).setAnimation(objectKinds[slot]);
                        if(scriptReader.extra == 0)
                            ((FrameAnimation)objects[slot]).setLoopMode(0);
                        else if(scriptReader.extra == 1)
                            ((FrameAnimation)objects[slot]).setLoopMode(1);
                        else	
                            ((FrameAnimation)objects[slot]).setLoopMode(2);
                        objects[slot].setPosition(objectXs[slot], objectYs[slot]);		
                    }
                }
                // Sprites are keyed by id alone with sub id 0, so findObjectByPair(id, 0) also
                // finds them. Re-adding moves the node, loops it with 257 and records kind in
                // voiceAnim.
                if(scriptReader.command.equals("AddSprite"))
                {
                    if(findObject(scriptReader.operand) == -1)
                    {
                        objectIds[objectCount] = scriptReader.operand;
                        objectXs[objectCount] = scriptReader.left;
                        objectYs[objectCount] = scriptReader.top;
                        objectKinds[objectCount] = scriptReader.kind;
                        objectSubIds[objectCount] = 0;
                        objectSubIds[objectCount] = 0;
                        byte[] spriteData;
                        String spriteFile = "c".concat(StringUtil.padNumber(scriptReader.operand, 2)).concat(".dat");
                        if(scriptReader.operand == 0x32){
                            spriteFile = "op_layton.dat";
                            laytonIndex = objectCount;
                        }
                        if(scriptReader.operand == 0x33){
                            spriteFile = "op_luke.dat";
                            lukeIndex = objectCount;
                        }
                        if((spriteData = sceneArchive.getBytes(spriteFile)) != null)
                        {
                            spriteArchive = ResourceLoader.load(spriteData);
                            objects[objectCount] = spriteArchive.getSprite(objectSubIds[objectCount]);
                            ((FrameAnimation)objects[objectCount]).setAnimation(scriptReader.kind);
                            // Ids 50 and 51 are the op_layton and op_luke files and start looping
                            // with 257. Other sprites get loop mode 0 from their first frame.
                            if(scriptReader.operand == 50 || scriptReader.operand == 51){
                                ((FrameAnimation)objects[objectCount]).setLoopMode(257);
                            }else{
                                ((FrameAnimation)objects[objectCount]).setLoopMode(0);
                                ((FrameAnimation)objects[objectCount]).rewind();
                            }
                            layer.addChildAt(objects[objectCount], scriptReader.left, scriptReader.top);				
                        }
                        objectCount++;
                    }
                    else
                    {
                        slot = findObject(scriptReader.operand);
                        objectXs[slot] = scriptReader.left;
                        objectYs[slot] = scriptReader.top;
                        objectKinds[slot] = scriptReader.kind;
                        objectTypes[slot] = 0;
                        voiceAnim = scriptReader.kind;
                        ((FrameAnimation)objects[slot]).setAnimation(scriptReader.kind);
                        ((FrameAnimation)objects[slot]).setLoopMode(257);
                        objects[slot].setPosition(objectXs[slot], objectYs[slot]);		
                    }
                    // Runs after both paths, so re-adding a sprite that SetBG hid makes it visible
                    // again.
                    slot = findObject(scriptReader.operand);
                    if(slot != -1)
                    {
                        objects[slot].setVisible(true);
                    }
                }
                // An id with no object gives slot -1, which throws into the catch above, so the
                // command does nothing.
                if(scriptReader.command.equals("ChangeAni"))
                {
                    slot = findObject(scriptReader.operand);
                    ((FrameAnimation)objects[slot]).setAnimation(scriptReader.kind);
                    ((FrameAnimation)objects[slot]).setLoopMode(257);
                }
                // Toggles between flip modes 0 and 1. Any other non-zero mode becomes 0.
                if(scriptReader.command.equals("reverseSP"))
                {
                    int i = findObject(scriptReader.operand);
                    int m = ((FrameAnimation)objects[i]).getFlipMode();
                    if(m==0) 
                    {
                        m=1;
                    } 
                    else 
                    {
                        m=0;
                    }
                    ((FrameAnimation)objects[i]).setFlipMode(m);
                }
                // Kind 0 is shown only when saveData is updated. Otherwise break leaves the switch,
                // and the command is consumed without a window.
                if(scriptReader.command.equals("InfoWindow"))
                {
                    infoKind = scriptReader.kind;
                    infoIndex = scriptReader.operand;
                    if(infoKind == 0){
                        if(!ctx.saveData.isUpdated()){
                            break;
                        }else{
                            ctx.saveData.setUpdated(false);
                        }
                    }
                    // openInfoWindow either fills the window or, for the first kind 10, only sets
                    // infoPending.
                    openInfoWindow(infoKind, infoIndex, ctx);
                    if(!infoPending){
                        layer.addChild(messageWindow);
                        setState(DRAW_INFOWINDOW);
                    }else{
                        // The first kind 10 ends the event: mode 1 makes dispatchMode set mark 0
                        // and show this player again. For example, END_STATE2 waits for the fade,
                        // then END_STATE restarts with event 0.
                        ctx.stateBuffer.setTimestamp(100);
                        ctx.stateBuffer.setMode(1);
                        setState(END_STATE2);
                        layer.startFade(0);
                        infoPending = false;
                        return true;               
                    }
                }
                // Loads the speaker plate and text now. OPENTEXT_STATE fades the balloon in before
                // any text is drawn.
                if(scriptReader.command.equals("TextWindow"))
                {
                    setupTextWindow(scriptReader.kind, scriptReader.operand, scriptReader.text);
                    setState(OPENTEXT_STATE);
                }
                if(scriptReader.command.equals("BGMask"))
                {
                    ((RectShape)maskLayer).setColor(scriptReader.maskRed, scriptReader.maskGreen, scriptReader.maskBlue, scriptReader.maskAlpha);
                }
                // PlaySound takes the sound from the global resources and PlayRSound from
                // sceneArchive. Both play at volume 100 on the channel the script gives.
                if(scriptReader.command.equals("PlaySound"))
                {
                    if(scriptReader.loopFlag)
                    {
                        SoundManager.playLoop(scriptReader.soundChannel, GameContext.resources.getSound(scriptReader.soundName), 100);
                    }
                    else
                    {
                        SoundManager.playOnce(scriptReader.soundChannel, GameContext.resources.getSound(scriptReader.soundName), 100);
                    }
                }
                if(scriptReader.command.equals("StopSound"))
                {
                    SoundManager.stop(scriptReader.soundChannel);
                }
                if(scriptReader.command.equals("PlayRSound"))
                {
                    if(scriptReader.loopFlag){
                        SoundManager.playLoop(scriptReader.soundChannel, sceneArchive.getSound(scriptReader.soundName), 100);
                    }else
                    {
                        SoundManager.playOnce(scriptReader.soundChannel, sceneArchive.getSound(scriptReader.soundName), 100);
                    }
                }
                // The movie itself is played by STATE_SUBSCENE on the next call, using
                // scriptReader.movieName.
                if(scriptReader.command.equals("PlayMovie"))
                {
                    setState(STATE_SUBSCENE);
                }

                // operand indexes loadedFiles, so LoadData must have run earlier in the script.
                // The flip is reset to 0 for each new background.
                if(scriptReader.command.equals("SetBG"))
                {
                    ((FrameSprite)background).setImage(sceneArchive.getImage(loadedFiles[scriptReader.operand]));
                    ((FrameSprite)background).setFlipMode(0);
                    // on a repeated visit the opening Layton and Luke sprites are hidden
                    if(isFirstVisit && objectCount > 0) {
                        if (laytonIndex >= 0 && lukeIndex >= 0) {
                            objects[laytonIndex].setVisible(false);
                            objects[lukeIndex].setVisible(false);
                        }
                    }
                }
                // Toggles the background between flip modes 0 and 1, like reverseSP.
                if(scriptReader.command.equals("reverseBG"))
                {
                    if(((FrameSprite)background).getFlipMode() == 0)
                        ((FrameSprite)background).setFlipMode(1);
                    else
                        ((FrameSprite)background).setFlipMode(0);
                }
                // On failure it returns false with the state still STATE_RUNNING and scriptPos
                // already past this command, so the next call reads the following command.
                if(scriptReader.command.equals("LoadData"))
                {
                    loadedFiles = scriptReader.bgNames;
                    if(!sceneArchive.load(loadedFiles))
                        return false;
                }
                // Resetting choiceState makes updateChoice build or show the choice nodes on its
                // next call.
                if(scriptReader.command.equals("Choice"))
                {
                    setState(STATE_CHOICE);
                    choiceState = 0;
                }
                // Closing is done in END_CHOICE, which fades out and, if choiceText is null,
                // removes the choice nodes.
                if(scriptReader.command.equals("endChoice"))
                {
                    setState(END_CHOICE);
                    choiceState = 0;
                }
                if(scriptReader.command.equals("EndScript")){
                    setState(END_STATE);
                }
            }
            catch(Exception ex)
            {
                String script = "event_"
                    .concat(StringUtil.padNumber(ctx.stateBuffer.getMark(), 3)).concat(".dat");
                String message = new StringBuffer().append(script).append("\n[")
                        .append(scriptReader.command).append("]を実行中に例外発生:").append(ex)
                        .toString();
            }
                
            break;
        // Opens movieName through FileStorage and plays it, then resumes the script. A null file
        // or any exception deletes that name and switches to ExitScene.
        case STATE_SUBSCENE:
            FileStorage fs = new FileStorage();
            try
            {
                SoundPlayer sp = new SoundPlayer();
                File file = fs.openFile(scriptReader.movieName);
                if(file != null)
                {
                    sp.playFile(file);
                    setState(STATE_RUNNING);
                }
                else
                {
                    fs.deleteFile(scriptReader.movieName);	
                    ctx.setScene(ExitScene.getInstance());
                    return true;
                }
            }
            catch(Exception ex)
            {
                fs.deleteFile(scriptReader.movieName);	
                ctx.setScene(ExitScene.getInstance());
                return true;
            }
            break;
        // Alternates 1 px per call: with base (0,0) the background goes to (-1,-1) and the sprite
        // to (+1,+1), then the other way. After more than waitFrames calls both are put back on
        // their saved positions.
        case STATE_SHAKE:
            try{
                // Looked up on every frame because STATE_SHAKE keeps no slot. It is used only when
                // shakeSp is set.
                int shakenSlot = findObject(scriptReader.operand);
                if(shakeFlip)
                {
                    if(shakeBg) background.setPosition(shakeBaseX - 1, shakeBaseY - 1);
                    if(shakeSp) objects[shakenSlot].setPosition(shakeSpX + 1, shakeSpY + 1);
                }
                else
                {
                    if(shakeBg) background.setPosition(shakeBaseX + 1, shakeBaseY + 1);
                    if(shakeSp) objects[shakenSlot].setPosition(shakeSpX - 1, shakeSpY - 1);
                }
                shakeFlip = !shakeFlip;
                waitCounter++;
                if(waitCounter > waitFrames)
                {
                    waitCounter = 0;
                    if(shakeBg) background.setPosition(shakeBaseX, shakeBaseY);
                    if(shakeSp) objects[shakenSlot].setPosition(shakeSpX, shakeSpY);
                    shakeBg = false;
                    shakeSp = false;
                    setState(prevState);
                }
            }catch(Exception ex){}
            break;
        // Moves every table object together by ±1 px. The background stays still. Positions come
        // from the arrays saved by ShakeALL, so nodes added meanwhile are not covered.
        case STATE_SHAKE_ALL:
            if(shakeFlip)
            {
                for(int i = 0; i < objectCount; i++)
                {
                    objects[i].setPosition(shakeAllX[i] + 1, shakeAllY[i] + 1);
                }
            }
            else
            {
                for(int i = 0; i < objectCount; i++)
                {
                    objects[i].setPosition(shakeAllX[i] - 1, shakeAllY[i] - 1);
                }
            }
            shakeFlip = !shakeFlip;
            waitCounter++;
            if(waitCounter > waitFrames)
            {
                waitCounter = 0;
                for(int i = 0; i < objectCount; i++)
                {
                    objects[i].setPosition(shakeAllX[i], shakeAllY[i]);
                }
                setState(prevState);
            }
            break;
        // Fades the layer out first. The choice is cleaned up only once fadeState reaches 2.
        case END_CHOICE:
            if(layer.fadeState == 0)
            {
                layer.startFade(0);
            }
            if(layer.fadeState == 2)
            {
                // A null choiceText tears down the choice nodes and archive and brings back the
                // i_cur.gif background. Otherwise the nodes stay hidden and the next Choice shows
                // them again.
                if(scriptReader.choiceText == null)
                {
                    background.removeChild(choiceCursor);
                    choiceCursor = null;
                    background.removeChild(choiceTitle);
                    choiceTitle = null;
                    for(int i = 0; i < choiceItems.length; i++)
                    {
                        background.removeChild(choiceItems[i]);
                        choiceItems[i] = null;
                    }
                    choiceArchive.release();
                    choiceArchive = null;
                    ((FrameSprite)background).setImage(GameContext.resources.getImage("i_cur.gif"));
                }
                setState(STATE_RUNNING);
                choiceState = 0;
            }
            break;
        // Kind 7 is the save yes/no prompt. The selection is the cursor's x position: 15 means the
        // left button (save, then TitleScene3 after the fade-out), 105 means the right button
        // (close). Any new cursor x must be matched here. Confirming shifts the chosen button by 2
        // px as pressed feedback.
        case DRAW_WININFO:
            if(infoKind==7)
            {
                if(layer.fadeState == 0)
                {
                    // 0x100000 is the fire key, as marked in updateChoice. The left button fades
                    // the layer out, and the save and scene change then happen at fadeState 2.
                    if(ctx.isPressed(0x100000)){
                        if(yesNoCursor.positionX == 15)
                        {
                            SoundManager.playLoopFrom(1, GameContext.resources.getSound("se_011.mld"), 100, 0);
                            layer.startFade(0);
                            yesNoButtons[0].setPosition(yesNoButtons[0].positionX + 2, yesNoButtons[0].positionY + 2);
                        }
                        else
                        {
                            SoundManager.playLoopFrom(1, GameContext.resources.getSound("se_004.mld"), 100, 0);
                            setState(CLOSE_INFOWINDOW);
                            yesNoButtons[1].setPosition(yesNoButtons[1].positionX + 2, yesNoButtons[1].positionY+2);
                        }
                    }
                    else if(ctx.isPressed(0x10000))
                    {
                        if(yesNoCursor.positionX!=15)
                        {
                            SoundManager.playLoopFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }	
                        ((FrameSprite)yesNoButtons[0]).setImage(GameContext.resources.getImage("yesno_btn0f.gif"));
                        ((FrameSprite)yesNoButtons[1]).setImage(GameContext.resources.getImage("yesno_btn1.gif"));
                        yesNoCursor.setPosition(15,50);
                    }
                    else if(ctx.isPressed(0x40000))
                    {
                        if(yesNoCursor.positionX != 105)
                        {
                            SoundManager.playLoopFrom(1, GameContext.resources.getSound("se_018.mld"), 100, 0);
                        }
                        ((FrameSprite)yesNoButtons[0]).setImage(GameContext.resources.getImage("yesno_btn0.gif"));
                        ((FrameSprite)yesNoButtons[1]).setImage(GameContext.resources.getImage("yesno_btn1f.gif"));
                        yesNoCursor.setPosition(105,50);
                    }
                }
                // Reached only after the fire branch on the left button started the fade-out.
                if(layer.fadeState == 2)
                {
                    ctx.setScene(TitleScene3.forMode(2));
                }
            }
            else if(infoKind==0)
            {
                // Kind 0 chains into a second window: once cleared, the window fades out and reopens
                // as kind 9.
                if(messageWindow.fadeState == 0)
                {
                    if(ctx.isPressed(0x100000))
                    {
                        if(ctx.saveData.isCleared()){
                            messageWindow.startFadeRecursive(0);
                        }else
                            setState(CLOSE_INFOWINDOW);
                    }
                }
                if(messageWindow.fadeState == 2)
                {
                    infoKind = 9;
                    openInfoWindow(infoKind, infoIndex, ctx);
                    setState(DRAW_INFOWINDOW);
                }
            }
            else
            {
                // Every other kind just waits for fire, then closes the window.
                if(ctx.isPressed(0x100000))
                {
                    setState(CLOSE_INFOWINDOW);
                }
            }
            break;
        // Starts the fade-in when the window reports fadeState 0. At fadeState 4 it plays the open
        // sound, se_034 from commonArchive for kind 11 and se_011 for other kinds, and waits for
        // input.
        case DRAW_INFOWINDOW:
            if(messageWindow.fadeState == 0)
            {
                messageWindow.startFadeRecursive(1);
                messageWindow.setVisible(true);
                break;
            }
            if(messageWindow.fadeState == 4)
            {
                if(infoKind == 11)
                    SoundManager.playOnce(2, commonArchive.getSound("se_034.mld"), 100);
                else
                    SoundManager.playOnce(2, GameContext.resources.getSound("se_011.mld"), 100);
                setState(DRAW_WININFO);
            }
            break;
        // Fades the window out. At fadeState 2 it hides the ack cursor, drops the popup image
        // archive and resumes the script.
        case CLOSE_INFOWINDOW:
            if(messageWindow.fadeState == 0)
            {
                messageWindow.startFadeRecursive(0);
                break;
            }
            // windowImage gets i_cur.gif again before popupArchive is released, because kinds 1-6,
            // 10 and 12 gave it an image from that archive.
            if(messageWindow.fadeState == 2)
            {
                ackCursor.setVisible(false);
                ((FrameSprite)windowImage).setImage(GameContext.resources.getImage("i_cur.gif"));	
                if(popupArchive != null) {
                    popupArchive.release();
                    popupArchive = null;
                }
                setState(STATE_RUNNING);
            }
            break;
        // Builds the name entry node on the first call and fades the layer in. Later calls pass
        // keys to it.
        case STATE_NAMECHOICE:
            if(nameInput == null)
            {
                nameInput = NameEntryScene.newNameEntryScene(ctx, 0, true, 0, true, "あなた自身の[br]名前を入れてください。[end]");
                layer.addChildAt(nameInput, 0, 0);
                layer.startFade(1);
                break;
            }
            // Up (0x20000), down (0x80000) and fire (0x100000) are the keys marked in updateChoice
            // and map to onKey 0, 1 and 4. The other four keys map to 2, 3, 5 and 6.
            if(ctx.isPressed(0x20000))
            {
                ((NameEntryScene)nameInput).onKey(0);
            }
            if(ctx.isPressed(0x80000))
            {
                ((NameEntryScene)nameInput).onKey(1);
            }
            if(ctx.isPressed(0x10000))
            {
                ((NameEntryScene)nameInput).onKey(2);
            }
            if(ctx.isPressed(0x40000))
            {
                ((NameEntryScene)nameInput).onKey(3);
            }
            if(ctx.isPressed(0x100000))
            {
                ((NameEntryScene)nameInput).onKey(4);
            }
            if(ctx.isPressed(32))
            {
                ((NameEntryScene)nameInput).onKey(5);
            }
            if(ctx.isPressed(4))
            {
                ((NameEntryScene)nameInput).onKey(6);
            }
            // A non-empty confirmed name is saved and then cleared, so it is stored once, and the
            // layer starts fading out.
            if(!((NameEntryScene)nameInput).getConfirmedName().equals(""))
            {
                ctx.saveData.setName(((NameEntryScene)nameInput).getConfirmedName());
                layer.startFade(0);
                ((NameEntryScene)nameInput).clearName();
            }
            // After the fade-out the node is removed and released, and nameInput is set to null.
            if(layer.fadeState == 2)
            {
                nameInput.setVisible(false);
                layer.removeChild(nameInput);
                ((NameEntryScene)nameInput).release();
                nameInput = null;
            }
            break;
        case STATE_CHOICE: //選択肢
            updateChoice(ctx);
            break;

        // The balloon is added to the layer again and faded in. At fadeState 4 the speaker starts
        // looping and se_041 plays, when isFirstVisit is false. The text then starts drawing with
        // the arrow hidden.
        case OPENTEXT_STATE: //テキストウィンドウ開く
            if(textBalloon.fadeState == 0)
            {
                textBalloon.startFadeRecursive(1);
                textBalloon.setVisible(true);
                layer.addChild(textBalloon);
                break;
            }
            if(textBalloon.fadeState == 4)
            {
                int speakerSlot;
                try
                {	
                    if(!isFirstVisit)
                    {
                        // A speaker id with no object skips the animation. The catch below still
                        // moves on to DRAW_TEXTWINDOW if anything here throws.
                        speakerSlot = findObject(scriptReader.operand);
                        if(speakerSlot >= 0)
                        {
                            ((FrameAnimation)objects[speakerSlot]).setLoopMode(257);
                        }
                        SoundManager.playOnce(2, GameContext.resources.getSound("se_041.mld"), 100);
                    }	
                    nextArrow.setVisible(false);
                    nextArrow.setAlpha(0);
                    setState(DRAW_TEXTWINDOW);
                } catch (Exception ex)
                {
                    setState(DRAW_TEXTWINDOW);
                }
            }
            break;
        // Fades the balloon out, then resumes the script. The next TextWindow refills it.
        case CLOSETEXT_STATE: //テキストウィンドウ閉じる
            if(textBalloon.fadeState == 0)
            {
                textBalloon.startFadeRecursive(0);
            }
            else if(textBalloon.fadeState == 2)
            {
                nextArrow.setVisible(false);
                setState(STATE_RUNNING);
            }
            break;
        case DRAW_TEXTWINDOW: //テキストウィンドウ表示
            // when the voice channel stops, switch an odd (talking) animation back to the one before it
            if(SoundManager.getChannelState(3) != 1 && voicePlaying)
            {
                if(voiceAnim > 0 && (voiceAnim % 2 != 0))
                {
                    ((FrameAnimation)objects[voiceObjIndex]).setAnimation(voiceAnim - 1);
                    ((FrameAnimation)objects[voiceObjIndex]).setLoopMode(257);
                }
                voicePlaying = false;
            }
            // Hides the arrow once its fade to 0 has finished, so the next KeyWait or pause can
            // fade it in again.
            if(nextArrow.fadeState == 2 && nextArrow.isVisible())
            {
                nextArrow.setVisible(false);
            }
            // Markup commands met by MarkupText come back as argument arrays, with the command
            // name in element 0. Every case except KeyWait calls advance, so the text goes on in
            // the same call.
            String[] cmdArgs = messageText.getCmdArgs();
            if(cmdArgs != null)
            {
                // KeyWait does not advance. The text stays paused with the arrow showing until
                // fire calls advance.
                if(cmdArgs[0].equals("KeyWait"))
                {
                    int speakerSlot;
                    if(isFirstVisit == false)
                    {
                        speakerSlot = findObject(scriptReader.operand);
                        if(speakerSlot >= 0){
                            // mayStopAnimation keeps id 2's animation 10 looping. Every other
                            // speaker animation is set to loop mode 0 and rewound while the text
                            // waits.
                            if(mayStopAnimation(scriptReader.operand, ((FrameAnimation)objects[speakerSlot]).getAnimationId())){
                                ((FrameAnimation)objects[speakerSlot]).setLoopMode(0);
                                ((FrameAnimation)objects[speakerSlot]).rewind();
                            }
                        }
                        SoundManager.stop(2);
                    }
                    if(!nextArrow.isVisible())
                    {
                        nextArrow.setVisible(true);
                        nextArrow.startFade(1);
                    }
                }
                else if(cmdArgs[0].equals("ChangeAnime"))
                {
                    int speakerSlot;
                    int anime_number = Integer.parseInt(cmdArgs[1]);
                    speakerSlot = findObject(scriptReader.operand);
                    if(speakerSlot >= 0)
                    {
                        ((FrameAnimation)objects[speakerSlot]).setAnimation(anime_number);
                        ((FrameAnimation)objects[speakerSlot]).setLoopMode(257);
                    }
                    messageText.advance();
                }
                else if(cmdArgs[0].equals("ChangeLimitAnime"))
                {
                    int speakerSlot;
                    int anime_number = Integer.parseInt(cmdArgs[1]);
                    speakerSlot = findObject(scriptReader.operand);
                    if(speakerSlot >= 0)
                    {
                        ((FrameAnimation)objects[speakerSlot]).setAnimation(anime_number);
                        ((FrameAnimation)objects[speakerSlot]).setLoopMode(274);
                    }
                    messageText.advance();
                }
                else if(cmdArgs[0].equals("Vibe"))
                {
                    int time = Integer.parseInt(cmdArgs[1]);
                    Blinker.start(time);
                    messageText.advance();
                }
                else if(cmdArgs[0].equals("Voice"))
                {
                    String voice = cmdArgs[1];
                    // If another object is still talking, its odd talking animation is first set
                    // back to the even one before it. For example, 5 becomes 4.
                    if(voicePlaying && (voiceObjIndex != findObject(scriptReader.operand + 50)))
                    {
                        if(voiceAnim > 0)
                        {
                            if(voiceAnim % 2 != 0)
                            {
                                ((FrameAnimation)objects[voiceObjIndex]).setAnimation(voiceAnim - 1);
                                ((FrameAnimation)objects[voiceObjIndex]).setLoopMode(257);
                            }
                        }
                    }
                    SoundManager.playOnce(3, sceneArchive.getSound(voice), 100);
                    messageText.advance();
                    voicePlaying = true;
                    // A negative animation id, or a speaker with no object, still marks the voice
                    // as playing but changes no animation. Because voiceAnim is then not positive,
                    // the stop handling above leaves the object alone.
                    voiceAnim = Integer.parseInt(cmdArgs[2]);
                    if(findObject(scriptReader.operand + 50) < 0)
                        voiceAnim = -1;
                    if(voiceAnim >= 0)
                    {
                        voiceObjIndex = findObject(scriptReader.operand + 50);
                        ((FrameAnimation)objects[voiceObjIndex]).setAnimation(voiceAnim);
                        ((FrameAnimation)objects[voiceObjIndex]).setLoopMode(257);
                    }
                }
            }
            // When the text can move on, the speaker's animation is stopped as in KeyWait, and the
            // arrow is faded in once.
            if(messageText.canAdvance())
            {
                int speakerSlot;
                if(!isFirstVisit)
                {
                    speakerSlot = findObject(scriptReader.operand);
                    if(speakerSlot >= 0)
                    {
                        if(mayStopAnimation(scriptReader.operand, ((FrameAnimation)objects[speakerSlot]).getAnimationId()))
                        {
                            ((FrameAnimation)objects[speakerSlot]).setLoopMode(0);
                            ((FrameAnimation)objects[speakerSlot]).rewind();                        
                        }
                    }
                    SoundManager.stop(2);
                }
                if(!nextArrow.isVisible())
                {
                    nextArrow.setVisible(true);
                    nextArrow.startFade(1);
                }
            }
            // advance returns true while text remains. The speaker then loops again, se_041 plays
            // and the arrow fades out. A false return closes the balloon.
            if(ctx.isPressed(0x100000))
            {
                if(messageText.advance())
                {
                    if(!isFirstVisit)
                    {
                        int speakerSlot;
                        speakerSlot = findObject(scriptReader.operand);
                        if(speakerSlot >= 0)
                        {
                            if(isLocked()){
                                ((FrameAnimation)objects[speakerSlot]).setLoopMode(274);
                            }else{
                                ((FrameAnimation)objects[speakerSlot]).setLoopMode(257);
                            }
                        }
                        SoundManager.playOnce(2, GameContext.resources.getSound("se_041.mld"), 100);
                    }
                    nextArrow.startFade(0);
                }
                else
                {
                    setState(CLOSETEXT_STATE);
                }
            }
            break;
        // dispatchMode is called again on every call in this state until it changes the scene, so
        // its fade checks run across several calls.
        case END_STATE:
            dispatchMode(ctx);
            break;
        default:
            break;
        }        
        return true;
    }
    
    /**
     * Clears disposed after releasing, so the next show's onHide releases again. If dispatchMode
     * mode 2 already released, this call does nothing.
     */
    public final void onHide(GameContext ctx){
        releaseResources(ctx);
        disposed = false;
    }
    

    /**
     * Chooses the next step from stateBuffer.getMode(). Mode 1 switches to slot 0 and shows this same
     * singleton again. Mode 3 plays the movie through STATE_SUBSCENE once and sets mode 0, so the
     * script's end then leads back to the room. Modes 0 and 2 fade out first and act after fadeState
     * reaches 2.
     */
    private void dispatchMode(GameContext ctx){
        switch(ctx.stateBuffer.getMode()){
        case 0:
            // Starts the fade-out once the layer reports fadeState 0, and switches to RoomMapScene
            // once it reports 2. Any other fadeState just waits.
            if(ctx.layer.fadeState == 0)
            {
                ctx.layer.startFade(0);
                return;
            }
            if(ctx.layer.fadeState == 2)
            {
                ctx.setScene(RoomMapScene.getInstance());
                return;
            }
            break;
        case 1:
            // Mark 0 names the event the next onShow loads. Because 0 usually differs from
            // ctx.lastHit, that archive is reloaded.
            ctx.stateBuffer.setMark(0);
            ctx.setScene(EventPlayer.getInstance());
            return;
        case 2:
            if(ctx.layer.fadeState == 0)
            {
                // requestShow before the fade. At fadeState 2, showPending decides between handing
                // over to the puzzle scene and calling showNow.
                ctx.layer.requestShow();
                ctx.layer.startFade(0);
                return;
            }
            if(ctx.layer.fadeState == 2)
            {
                if(ctx.layer.showPending)
                {
                    // Releases this event's nodes first, so the puzzle data loads with them gone.
                    // disposed then makes onHide skip the second release.
                    releaseResources(ctx);
                    String[] cachedFiles;
                    cachedFiles = new String[2];
                    cachedFiles[0] = "nazo.dat";
                    cachedFiles[1] = StringUtil.padNumber(ctx.stateBuffer.getMark(), 3).concat(".dat");
                    puzzleArchive = new ResourceLoader2();
                    // On failure the state stays END_STATE, so the next call tries the load again.
                    // The nodes are already released by then.
                    if(!puzzleArchive.load(cachedFiles))
                    {
                        return;
                    }
                    byte[] data = puzzleArchive.getBytes("nazo.dat");
                    byte[] txtData = puzzleArchive.getBytes(StringUtil.padNumber(ctx.stateBuffer.getMark(), 3).concat(".dat"));
                    // The byte arrays are kept after release, and the loader is dropped before the
                    // sub scene is built.
                    puzzleArchive.release();
                    puzzleArchive = null;
                    System.gc();
                    subScene = ScriptLoader.load(ctx.layer, data, txtData, 0);
                    ctx.setScene(subScene);
                    return;
                }
                ctx.layer.showNow();
                return;
            }
            break;
        case 3:
            // Setting mode 0 before the movie means the next END_STATE fades out to RoomMapScene
            // instead of playing it again.
            ctx.stateBuffer.setMode(0);
            setState(STATE_SUBSCENE);
            return;
        case 9:
            ctx.setScene(LightPuzzleScene.getInstance());
            return;
        case 10:
            ctx.setScene(SoundRoom.getInstance());
            return;
        case 11:
            ctx.setScene(BootScene.forLoading(false));
            return;
        case 12:
            ctx.setScene(BagMenu.getInstance());
            break;
        default:
            break;
        }
    }

    /**
     * The first kind 10 only sets flag 0 and infoPending, and the caller then ends the event.
     * Kinds 1-6, 10 and 12 first load an image into a fresh popupArchive and show it in the window;
     * if that load fails, no window is set up.
     */
    private void openInfoWindow(int kind, int index, GameContext ctx){
        if(kind == 10 && !ctx.stateBuffer.hasBit(0)){
            ctx.stateBuffer.setBit(0);
            infoPending = true;
        }else{
            String itemText = "";
            String filename[] = new String[1];
            // These kinds show an image from a fresh popupArchive. Kinds 0, 7, 9 and 11 only
            // change text and controls.
            if(kind == 1||kind == 2||kind == 3||kind == 4||kind == 5||kind == 6||kind == 10||kind == 12){
                popupArchive = new ResourceLoader2();
                // For kind 1 the file number is index - 1. For example, index 1 asks for "i_dog" +
                // padNumber(0, 2) + ".gif". Kinds 3 and 4 use index directly.
                if(kind==1) filename[0] = "i_dog".concat(StringUtil.padNumber(index-1, 2).concat(".gif"));
                if(kind==2) filename[0] = "i_piece.gif";
                if(kind==3||kind==4) filename[0] ="i_house".concat(StringUtil.padNumber(index, 2).concat(".gif"));
                if(kind==5) filename[0] = "i_fish.gif";
                if(kind==6) filename[0] = "i_clock.gif";
                if(kind==10) filename[0] = "icon_memotuika.gif";
                // Indices 0-3 give p_kagami with stars 1 + index, so index 2 gives stars 3. Index
                // 4 gives 5 and index 5 gives 6. Each kind 12 window passes stars to
                // addActiveSlot.
                if(kind==12) {
                    int stars = 0;
                    if(index<4){
                        filename[0] = "p_kagami.gif";
                        itemText = "Bris de miroir obtenu";
                        stars = 1+index;
                    }else if(index==4){
                        filename[0] = "p_yuka.gif";
                        itemText = "Planches obtenues";
                        stars = 5;
                    }else if(index==5){
                        filename[0] = "p_hammer.gif";
                        itemText = "Marteau obtenu";
                        stars = 6;
                    } 
                    ctx.saveData.addActiveSlot(stars);
                }
                if(!popupArchive.load(filename))
                    return;
                ((FrameSprite)windowImage).setImage(popupArchive.getImage(filename[0]));
                // Centred horizontally and placed 14 px down, overriding the y of 20 set in
                // onShow.
                windowImage.setPosition(((messageWindow.getWidth()-windowImage.getWidth())/2),14);
            }
            ((TextLabel)infoLines[0]).setText("");
            ((TextLabel)infoLines[1]).setText("");
            ((TextLabel)notice).setText("");
            // By default the image and the ack cursor are shown. Kinds 0 and 9 drop the image, and
            // kind 7 swaps both for the yes/no buttons.
            boolean showWin = true;
            boolean showYesNo = false;
            boolean showAck = true;
            if(kind == 0){
                ((TextLabel)infoLines[0]).setText("Le journal a été");
                infoLines[0].setPosition(messageWindow.getWidth()/2, 24);
                ((TextLabel)notice).setText("mis à jour !");
                notice.setPosition(messageWindow.getWidth()/2, 43);
                showWin= false;
            }
            if(kind == 7){
                ((TextLabel)infoLines[0]).setText("Souhaitez-vous sauvegarder ?");
                infoLines[0].setPosition(messageWindow.getWidth()/2, 12);
                ((TextLabel)notice).setText("Le fichier sera écrasé.");
                notice.setPosition(messageWindow.getWidth()/2, 12+GameContext.font.getHeight()+2);
                ((FrameSprite)yesNoButtons[0]).setImage(GameContext.resources.getImage("yesno_btn0.gif"));
                ((FrameSprite)yesNoButtons[1]).setImage(GameContext.resources.getImage("yesno_btn1f.gif"));
                yesNoButtons[0].setPosition(25,44);
                yesNoButtons[1].setPosition(115,44);
                // The cursor starts on the right button at x 105, the x that DRAW_WININFO treats
                // as the close choice.
                yesNoCursor.setPosition(105,50);
                showYesNo=true;
                showWin=false;
                showAck=false;
            }
            if(kind == 9){
                ((TextLabel)infoLines[0]).setText("Le journal a été");
                infoLines[0].setPosition(messageWindow.getWidth()/2, 24);
                ((TextLabel)infoLines[1]).setText("entièrement mis à jour !");
                infoLines[1].setPosition(messageWindow.getWidth()/2, 43);
                showWin= false;
            }
            if(kind == 12){
                ((TextLabel)notice).setText(itemText.concat(""+'.'));
                notice.setPosition(messageWindow.getWidth()/2, 50);
            }
            windowImage.setVisible(showWin);
            yesNoButtons[0].setVisible(showYesNo);
            yesNoButtons[1].setVisible(showYesNo);
            yesNoCursor.setVisible(showYesNo);
            ackCursor.setVisible(showAck);
            ((TextLabel)notice).setAlign(1);
            ((TextLabel)infoLines[0]).setAlign(1);
            ((TextLabel)infoLines[1]).setAlign(1);
        }
    }

    /**
     * Sets the balloon bar and name plate for one text window, then parses the markup. kind 2
     * hides the bar. Other kinds take bar rows 74 - kind*10: kind 0 gives rows 74-83 and kind 1
     * gives 64-73.
     */
    private void setupTextWindow(int kind, int character, String text)
    {
        if (kind == 2)
            balloonBar.setVisible(false);
        else
        {
            ((FrameSprite)balloonBar).setSourceRegion(0, 74 - (kind * 10), 240, 10);
            balloonBar.setVisible(true);
        }
        // Characters 39 and up have no plate. Below that, names sit in a grid five plates wide of
        // 62x14 cells. For example, character 7 gives u 2 and v 1, so the source is (124, 14).
        if (character >= 39) 
        {
            namePlateFrame.setVisible(false);
            namePlateName.setVisible(false);
        } else {
            namePlateFrame.setVisible(true);
            namePlateName.setVisible(true);
            int u = character % 5;
            int v = character / 5;
            ((FrameSprite)namePlateName).setSourceRegion(u * 62, v * 14, 62, 14);
        }

        messageText.parseText(text);

    }

    /**
     * Linear search of the filled slots that returns the first slot with this id, or -1. Objects
     * added with AddObject under different sub ids share an id, and this returns the earliest.
     */
    private int findObject(int objectId)
    {
        for(int i = 0; i < objectCount; i++)
        {
            if(objectIds[i] == objectId)
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * Same search, but both the id and the sub id must match. AddObject relies on it to tell
     * whether to add a new entry or update an existing one.
     */
    private int findObjectByPair(int objectId, int objectSubId)
    {
        for(int i = 0; i < objectCount; i++)
        {
            if(objectIds[i] == objectId && objectSubIds[i] == objectSubId)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * With choiceState 0 it shows the kept nodes or builds new ones, sets choiceState to 1 and
     * starts a fade-in. Input is read only at fadeState 0, and fadeState 2 hides the nodes and
     * resumes the script.
     */
    private void updateChoice(GameContext ctx){
        if(choiceState == 0) {
            if(choiceArchive != null) {
                ((FrameSprite)background).setImage(choiceArchive.getImage("bg_choice.jpg"));
                choiceCursor.setVisible(true);
                choiceTitle.setVisible(true);
                for(int i = 0; i < choiceItems.length; i++) choiceItems[i].setVisible(true);	
            } else {
                // Prepares the visited marks for count options before the choice nodes exist.
                // markVisited later records the picked index.
                ctx.stateBuffer.allocVisited(scriptReader.count);
                String filename[] = { "bg_choice.jpg" };
                choiceArchive=new ResourceLoader2();
                // A failed load leaves no nodes to reuse, so the next call builds them again.
                if(!choiceArchive.load(filename)){
                    choiceArchive = null;
                    return;
                }
                ((FrameSprite)background).setImage(choiceArchive.getImage("bg_choice.jpg"));
                choiceBaseY = 0;
                // Two options sit at y 80 and 130. Three sit at 55, 105 and 155. The cursor is
                // always 1 px above its item.
                if(scriptReader.count==2){ 
                   choiceBaseY = 80;
                }else{
                    choiceBaseY = 55;
                }
                choiceCursor = FrameSprite.createFromImage(GameContext.resources.getImage("i_cur.gif"));
                ((FrameSprite)choiceCursor).setFlipMode(5);
                background.addChildAt(choiceCursor, 10, choiceBaseY-1);
                choiceTitle = TextLabel.create(scriptReader.choiceText);
                background.addChildAt(choiceTitle, (background.getWidth()-choiceTitle.getWidth())/2, 15);
                choiceItems = new Node[scriptReader.count];
                // count comes from the script. choiceOptions must hold at least that many strings.
                for(int i = 0; i < scriptReader.count; i++){
                    choiceItems[i] = TextLabel.create(scriptReader.choiceOptions[i]);
                    background.addChildAt(choiceItems[i], 23, choiceBaseY + i*50);
                }
                choiceIndex = 0;
            }
            choiceState = 1;
            ctx.layer.startFade(1);
        }
        if (ctx.layer.fadeState == 0) {
            // Stores the picked index through setSweep, marks it visited and fades out. fadeState
            // 2 then returns to the script.
            if(ctx.isPressed(0x100000))//Fire
            {
                SoundManager.playOnce(1, GameContext.resources.getSound("se_011.mld"), 100);
                ctx.stateBuffer.setSweep(choiceIndex);
                ctx.stateBuffer.markVisited(choiceIndex);
                ctx.layer.startFade(0);
            }
            else if(ctx.isPressed(0x20000))//Up
            {
                SoundManager.playOnce(1, GameContext.resources.getSound("se_018.mld"), 100);
                // Wraps around: up from item 0 goes to the last item, and down from the last goes
                // to 0.
                choiceIndex--;
                if(choiceIndex < 0){
                    choiceIndex = scriptReader.count -1;
                }
                choiceCursor.setPosition(10, choiceBaseY -1 + choiceIndex * 50);
            }
            else if(ctx.isPressed(0x80000))//Down
            {
                SoundManager.playOnce(1, GameContext.resources.getSound("se_018.mld"), 100);
                choiceIndex++;
                if(choiceIndex >= scriptReader.count){
                    choiceIndex = 0;
                }
                choiceCursor.setPosition(10, choiceBaseY -1 + choiceIndex * 50);
            }
            // Colours are reset every input frame. Black is the default, visited items are green,
            // and with bit 18 set in a two-option choice the option other than choiceResult
            // (1-based) is green. The cursor's item is always red.
            for(int i = 0; i < scriptReader.count; i++){
                ((TextLabel)choiceItems[i]).setTextColor(0,0,0);
                if(ctx.stateBuffer.isVisited(i) != 0){
                    ((TextLabel)choiceItems[i]).setTextColor(0, 0xFF, 0);
                }
                if(ctx.stateBuffer.hasBit(18) && scriptReader.count==2){
                    if(scriptReader.choiceResult != i+1){
                       ((TextLabel)choiceItems[i]).setTextColor(0, 0xFF, 0);
                    }
                }
                if(choiceIndex == i){
                    ((TextLabel)choiceItems[i]).setTextColor(0xFF,0,0);
                }
            }
        }
        if(ctx.layer.fadeState == 2){
            choiceCursor.setVisible(false);
            choiceTitle.setVisible(false);
            for(int i = 0; i < choiceItems.length; i++) choiceItems[i].setVisible(false);	
            setState(STATE_RUNNING);
        }
    }
    
    /**
     * Detaches every node built in onShow and by the script, then releases the common, scene,
     * popup and choice archives. eventArchive is kept for reuse. Any exception stops the remaining
     * steps and is caught.
     */
    private void releaseResources(GameContext ctx)
    {
        try{
            // disposed makes a second call, such as onHide after dispatchMode mode 2, return
            // without touching the fields already set to null.
            if(!disposed)
            {
                disposed = true;
                ctx.layer.removeChild(waitCursor);
                waitCursor = null;
                messageWindow.removeChild(ackCursor);
                ackCursor = null;
                messageWindow.removeChild(notice);
                notice = null;
                if(infoLines != null) {
                    for (int i = 0; i < infoLines.length; i++) 
                    {
                        messageWindow.removeChild(infoLines[i]);
                        infoLines[i] = null;
                    }
                }
                messageWindow.removeChild(windowImage);
                windowImage=null;
                messageWindow.removeChild(yesNoCursor);
                yesNoCursor=null;
                if(yesNoButtons != null) {
                    for (int i = 0; i < yesNoButtons.length; i++) 
                    {
                        messageWindow.removeChild(yesNoButtons[i]);
                        yesNoButtons[i] = null;
                    }
                }
                ctx.layer.removeChild(messageWindow);
                messageWindow = null;
                textBalloon.removeChild(balloonBar);
                balloonBar = null;
                textBalloon.removeChild(namePlateFrame);
                namePlateFrame = null;
                textBalloon.removeChild(namePlateName);
                namePlateName = null;
                textBalloon.removeChild(nextArrow);
                nextArrow = null;
                textBalloon.removeChild(messageText);
                messageText = null;
                ctx.layer.removeChild(textBalloon);
                textBalloon = null;
                if(nameInput != null) 
                {
                    ctx.layer.removeChild(nameInput);
                    ((NameEntryScene)nameInput).release();
                    nameInput = null;
                }
                background.removeChild(choiceCursor);
                choiceCursor = null;
                background.removeChild(choiceTitle);
                choiceTitle = null;
                if(choiceItems != null) {
                    for (int i = 0; i < choiceItems.length; i++) 
                    {
                        background.removeChild(choiceItems[i]);
                        choiceItems[i] = null;
                    }
                }
                if(spriteArchive != null){
                    spriteArchive.release();
                }

                // Only the filled slots hold nodes. Afterwards objectCount is 0 and four of the
                // parallel arrays are set to null until onShow builds new ones.
                for(int i = 0; i < objectCount; i++)
                {
                    ctx.layer.removeChild(objects[i]);
                    objects[i] = null;
                }
                objectCount = 0;
                objectIds = null;
                objectXs = null;
                objectYs = null;
                objectKinds = null;
                
                ctx.layer.removeChild(maskLayer);
                maskLayer = null;
                ctx.layer.removeChild(background);
                background = null;
                commonArchive.release();
                sceneArchive.release();
                if(popupArchive != null) 
                {
                    popupArchive.release();
                    popupArchive = null;
                }
                if(choiceArchive != null) 
                {
                    choiceArchive.release();     
                    choiceArchive = null;
                }
                System.gc();   
            }
        } catch(Exception ex){
            new StringBuffer().append("イベントの解放で例外発生:").append(ex).toString();
        }
    }

    
    /**
     * Returns false only for id 2 showing animation 10. That speaker keeps looping when the text
     * pauses, and every other animation may be stopped and rewound.
     */
    private static boolean mayStopAnimation(int id, int animationId)
    {
        switch(id)
        {
        case 2:
            if(animationId == 10) 
                return false;
            break;
            
        }
        return true;
    }
    
    /**
     * Returns false, so resuming text in DRAW_TEXTWINDOW sets loop mode 257 instead of 274.
     */
    private static boolean isLocked()
    {
        return false;
    }
}
