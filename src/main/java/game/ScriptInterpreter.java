/*
 * Runs a binary event script one record at a time. Each record is a 10-byte command name, a 2-byte
 * little-endian payload length and then the payload. run calls executeCommand in a loop;
 * executeCommand decodes the record at the current position, then either updates the context's
 * state buffer and save data or only stores the decoded values in public fields, and returns where
 * execution goes next. Numbered if blocks and choice menus change that position: checkCondition
 * evaluates each test, the flags bits record which blocks have already run a branch, and
 * skipToBranch and skipToCase scan forward over whole records. Most public fields persist across
 * commands and hold the last value any command wrote to them.
 */
package game;

import data.GameStateBuffer;
import data.SaveData;

// 演出スクリプト解釈器
public final class ScriptInterpreter {
    /**
     * 32 bytes give one bit per branch id. A set bit means some branch of that if block has
     * already run; endif clears the bit.
     */
    byte[] flags = new byte[32];
    public String command = "";
    GameStateBuffer state;
    SaveData memos;
    public int operand = 0;
    public int cellX = 0;
    public int cellY = 0;
    /**
     * left and top are signed 16-bit values from -32768 to 32767, because the two little-endian
     * bytes are cast to short. For example, bytes 0xFF 0xFF give -1.
     */
    public int left = 0;
    public int top = 0;
    public int direction = 0;
    public int spareK = 0;
    public int length = 0;
    public byte[] data;
    public int kind = 0;
    public int target = 0;
    public boolean negate = false;
    public byte[] buffer;
    public int maskRed;
    public int maskGreen;
    public int maskBlue;
    public int maskAlpha;
    public String text;
    public int subtype = 0;
    public int extra = 0;
    public int soundChannel = 0;
    public String soundName = "";
    public int byteCount = 0;
    public boolean loopFlag = false;
    /**
     * Shared by FadeIn, FadeOut, the sprite, object and plural fades, Vibe, the shake commands and
     * Wait. Each of these stores one unsigned byte, 0 to 255, here.
     */
    public int fadeTime = 0;
    public int eventState = 0;
    /**
     * Filled only by LoadData and indexed by addBG. bgFiles and spriteFiles are filled in the same
     * way by LoadBG and LoadSP.
     */
    public String[] bgNames;
    public String[] bgFiles;
    public String[] spriteFiles;
    public int count = 0;
    public String movieName = "";
    public String choiceText;
    public String[] choiceOptions;
    public int choiceResult;
    /**
     * Start of the last Choice record, at its name rather than its length field. endChoice jumps
     * back here after a case body has run.
     */
    private int choiceStart;
    /**
     * True from a matching Case until the next endChoice. While it is true, any further Case
     * record skips ahead.
     */
    private boolean choiceActive = false;
    /**
     * Set only by EndScript. run stops after the command that sets it.
     */
    public boolean ended = false;
    /**
     * Zero-based indices converted from the one-based bytes of SolMystery. pluralIndices holds the
     * unsigned index list of the most recent PluralIn or PluralOut.
     */
    public int[] solIndices;
    public int[] pluralIndices;

    // 演出スクリプトインタプリタの本体
    public final void run(byte[] script, GameContext context) {
        // The script must start on a record boundary, because every name is read as a fixed
        // 10-byte block.
        int i = 0;
        while (i < script.length) {
            // i is not advanced here. Each call returns either the start of the next record or a
            // jump target chosen by a branch or choice command.
            i = executeCommand(script, i, context);
            if (this.ended)
                break;
        }
    }

    /**
     * Copies exactly 10 bytes, decodes them with the platform default charset and trims them.
     * Trimming strips spaces and control characters such as NUL padding from both ends. The method
     * throws ArrayIndexOutOfBoundsException when fewer than 10 bytes remain. It also overwrites
     * command, which the skip helpers use to see each record they pass.
     */
    private int readCommandName(byte[] script, int pos) {
        byte[] nameBytes = new byte[10];
        for (int k = 0; k < 10; ++k)
            nameBytes[k] = script[(pos + k)];
        this.command = new String(nameBytes).trim();
        return pos + 10;
    }

    // 個々のコマンドの動作メソッド
    public final int executeCommand(byte[] script, int pos, GameContext context) {
        // Reassigned on every call so that checkCondition and the memo commands can use state and
        // memos, which are read nowhere else.
        this.state = context.stateBuffer;
        this.memos = context.saveData;
        // readCommandName runs before the try block. An exception from a record cut short inside
        // its name therefore reaches run's caller instead of being handled below.
        pos = readCommandName(script, pos);
        // Where the next record starts: after the 2-byte payload length and the payload.
        int end = script.length;
        try {
            // The length is unsigned 16-bit: the low byte is masked with 0xFF and the high byte is
            // shifted left 8 and masked with 0xFFFF. For a name at 0 to 9 followed by length bytes
            // 0x05 0x00, end is 10 + 2 + 5 = 17. If the length bytes themselves are past the
            // array, end keeps script.length and the failure ends the run.
            end = pos + 2 + (script[pos] & 0xFF | (script[pos + 1] << 8) & 0xFFFF);
            if (this.command.equals("addExit")) {
                // Every handler first steps over the two length bytes, then reads its fields in a
                // fixed order. The position returned is where those reads stop, not end, so the
                // fields read have to fill the stated payload.
                pos++;
                pos++;
                // Single bytes read without a 0xFF mask are signed, -128 to 127. For example, byte
                // 0xC8 becomes -56.
                this.operand = script[(pos++)];
                this.cellX = script[(pos++)];
                this.cellY = script[(pos++)];
                this.left = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.top = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.direction = script[(pos++)];
                context.stateBuffer.addSlot(this.operand, this.cellX, this.cellY, this.left, this.top, this.direction);
            } else if (this.command.equals("addPot")) {
                pos++;
                pos++;
                this.operand = script[(pos++)];
                this.cellX = script[(pos++)];
                this.cellY = script[(pos++)];
                this.left = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.top = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.subtype = script[(pos++)];
                context.stateBuffer.addRecord(this.operand, this.cellX, this.cellY, this.left, this.top, this.subtype);
                // Subtypes 0 and 1 add an item of kind 100 or 101 that carries the operand. Any
                // other subtype adds an entry whose kind, operand and last argument are -1,
                // keeping only the cell and position.
                if (this.subtype == 0) {
                    this.state.addItem(100, this.operand, this.cellX, this.cellY, this.left, this.top, 0);
                } else if (this.subtype == 1) {
                    this.state.addItem(101, this.operand, this.cellX, this.cellY, this.left, this.top, 0);
                } else {
                    this.state.addItem(-1, -1, this.cellX, this.cellY, this.left, this.top, -1);
                }
            } else if (this.command.equals("addEvent")) {
                pos++;
                pos++;
                // kind is a signed byte that chooses between the two calls below. operand is a
                // signed 16-bit id here, unlike the one-byte operand of addExit and addPot.
                this.kind = script[(pos++)];
                this.operand = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.cellX = script[(pos++)];
                this.cellY = script[(pos++)];
                this.left = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.top = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.length = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                // A negative length throws NegativeArraySizeException, and the catch below then
                // moves on to end.
                this.data = new byte[this.length];
                System.arraycopy(script, pos, this.data, 0, this.length);
                pos += this.length;
                // The name bytes are followed by nothing else except for kind 4. The position
                // returned by addText, minus one, is passed as the event's last argument.
                int idx = this.state.addText(new String(this.data)) - 1;
                // Only kind 4 passes the two extra bytes, as event state and subtype, through
                // addItemWithFlags.
                if (this.kind == 4) {
                    this.eventState = script[(pos++)];
                    this.subtype = script[(pos++)];
                    this.state.addItemWithFlags(this.kind, this.operand, this.cellX, this.cellY, this.left, this.top, idx, this.eventState, this.subtype);
                } else {
                    this.state.addItem(this.kind, this.operand, this.cellX, this.cellY, this.left, this.top, idx);
                }
            } else if (this.command.equals("Return")) {
                pos++;
                pos++;
                this.cellX = script[(pos++)];
                this.cellY = script[(pos++)];
                // The kind, operand and last argument of -1 and the positions 254 and 217 are
                // fixed. Only the cell comes from the record.
                this.state.addItem(-1, -1, this.cellX, this.cellY, 254, 217, -1);
            } else if (this.command.equals("addBG")) {
                pos++;
                pos++;
                // The index is unsigned and looks up bgNames, so a LoadData record must come
                // earlier in the script. If bgNames is null or too short, the exception is handled
                // by the catch below.
                this.operand = (script[(pos++)] & 0xFF);
                this.state.setCaption(this.bgNames[this.operand]);
            } else if (this.command.equals("setBGFlip")) {
                pos++;
                pos++;
                this.state.toggleFlipped();
            } else if (this.command.equals("addBGObj")) {
                pos++;
                pos++;
                this.operand = script[(pos++)];
                this.left = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.top = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.state.addPending(this.operand, this.left, this.top);
            } else if (this.command.equals("setObjFlip")) {
                pos++;
                pos++;
                this.operand = script[(pos++)];
                this.state.toggleMark(this.operand);
            } else if (this.command.equals("if")) {
                pos++;
                pos++;
                // Branch ids are unsigned, 0 to 255, as the flag array covers.
                this.operand = (script[(pos++)] & 0xFF);
                // Mode 1 inverts the test; any other mode value leaves the test as it is.
                int mode = script[(pos++)];
                this.negate = (mode == 1) ? true : false;
                // kind selects the test in checkCondition, and target is that test's signed 16-bit
                // argument.
                this.kind = script[(pos++)];
                this.target = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                boolean flag = checkCondition(this.kind, this.target);
                if (this.negate) {
                    flag = !flag;
                }
                // A taken branch sets the id's bit so that later elseif and else records of the
                // same block skip their bodies. A failed test jumps to the start of the next
                // elseif, else or endif with this id, and run executes that record next. Example:
                // if 3 is false, elseif 3 is true, else 3 follows. The if jumps to the elseif, the
                // elseif runs its body and sets bit 3, the else sees the bit and jumps to endif 3,
                // and endif 3 clears the bit.
                if (flag) {
                    setFlag(this.operand, true);
                } else {
                    pos = skipToBranch(script, pos, this.operand);
                }
            } else if (this.command.equals("elseif")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                int mode = script[(pos++)];
                this.negate = (mode == 1) ? true : false;
                this.kind = script[(pos++)];
                this.target = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                // When an earlier branch of this block has already run, this record only jumps on
                // toward the next elseif, else or endif of the same id, without testing its own
                // condition.
                if (isFlagSet(this.operand)) {
                    pos = skipToBranch(script, pos, this.operand);
                } else {
                    boolean flag = checkCondition(this.kind, this.target);
                    if (this.negate) {
                        flag = !flag;
                    }
                    if (flag) {
                        setFlag(this.operand, true);
                    } else {
                        pos = skipToBranch(script, pos, this.operand);
                    }
                }
            } else if (this.command.equals("else")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                // When no earlier branch ran, the record is simply consumed and execution falls
                // into the else body.
                if (isFlagSet(this.operand)) {
                    pos = skipToBranch(script, pos, this.operand);
                }
            } else if (this.command.equals("endif")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                // Clearing the bit lets a later if block reuse the same id.
                setFlag(this.operand, false);
            } else if (this.command.equals("Choice")) {
                // pos still points just past the 10-byte name, so subtracting 10 gives the record
                // start that endChoice returns to.
                this.choiceStart = (pos - 10);
                pos++;
                pos++;
                // The payload is a signed count byte, then the prompt as a 2-byte length and its
                // bytes, then count options each with its own 2-byte length, then one result byte.
                this.count = script[(pos++)];
                this.length = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.buffer = new byte[this.length];
                System.arraycopy(script, pos, this.buffer, 0, this.length);
                pos += this.length;
                this.choiceText = new String(this.buffer);

                this.choiceOptions = new String[this.count];
                for (int idx = 0; idx < this.count; ++idx) {
                    this.length = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                    this.buffer = new byte[this.length];
                    System.arraycopy(script, pos, this.buffer, 0, this.length);
                    pos += this.length;
                    this.choiceOptions[idx] = new String(this.buffer);
                }
                // Stored as a signed byte. Within this class only endChoice touches it again,
                // resetting it to 0.
                this.choiceResult = script[(pos++)];
            } else if (this.command.equals("Case")) {
                pos++;
                pos++;
                this.operand = script[(pos++)];
                // Once a case has matched, each later Case record, with its body, is passed over
                // until endChoice.
                if (this.choiceActive) {
                    pos = skipToCase(script, pos);
                } else {
                    // getSweep is 0-based and Case numbers are 1-based, so a selection of
                    // 0 matches Case 1.
                    int selected = context.stateBuffer.getSweep() + 1;
                    // Example: getSweep returns 1, so selected is 2. Case 1 jumps to the next
                    // Case, Case 2 matches and its body runs, and Case 3 is then skipped because
                    // choiceActive is true.
                    if (selected != this.operand) {
                        pos = skipToCase(script, pos);
                        this.choiceActive = false;
                    } else {
                        this.choiceActive = true;
                    }
                }
            } else if (this.command.equals("endChoice")) {
                pos++;
                pos++;
                // After a case body has run, control goes back to the Choice record, so the prompt
                // is read again and the cases are tested anew. The block is left only when
                // endChoice is reached with no case matched, and that path clears the prompt, the
                // options and the result.
                if (this.choiceActive) {
                    pos = this.choiceStart;
                } else {
                    this.choiceText = null;
                    for (int idx = 0; idx < this.choiceOptions.length; ++idx) {
                        this.choiceOptions[idx] = null;
                    }
                    this.choiceResult = 0;
                }
                // Reset on both paths, so the re-read Choice starts with no case matched.
                this.choiceActive = false;
            }
            // These are separate ifs rather than else-ifs, so they also run after the chain above.
            // By then the skip helpers may have overwritten command with elseif, else, endif, Case
            // or endChoice, and none of those names is tested below.
            if (this.command.equals("sendNazoba")) {
                pos++;
                pos++;
            }
            // Commands from here on that make no call on the state buffer or save data only store
            // their decoded fields in public fields for other code to read.
            if (this.command.equals("FadeIn")) {
                pos++;
                pos++;
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("FadeOut")) {
                pos++;
                pos++;
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("SpFadeOut")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("PluralIn")) {
                pos++;
                pos++;
                // The count is unsigned, 0 to 255, and is followed by that many one-byte indices
                // and then the fade time. For example, payload bytes 02 04 07 10 give indices 4
                // and 7 and a fadeTime of 16.
                int k = script[(pos++)] & 0xFF;
                this.pluralIndices = new int[k];
                for (int si = 0; si < k; ++si)
                    this.pluralIndices[si] = (script[(pos++)] & 0xFF);
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("PluralOut")) {
                pos++;
                pos++;
                int k = script[(pos++)] & 0xFF;
                this.pluralIndices = new int[k];
                for (int si = 0; si < k; ++si)
                    this.pluralIndices[si] = (script[(pos++)] & 0xFF);
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("SpFadeIn")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("ObjFadeOut")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.subtype = (script[(pos++)] & 0xFF);
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("ObjFadeIn")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.subtype = (script[(pos++)] & 0xFF);
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("Vibe")) {
                pos++;
                pos++;
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("Shake")) {
                pos++;
                pos++;
                this.fadeTime = (script[(pos++)] & 0xFF);
                this.operand = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("ShakeBG")) {
                pos++;
                pos++;
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("ShakeSP")) {
                pos++;
                pos++;
                this.fadeTime = (script[(pos++)] & 0xFF);
                this.operand = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("ShakeALL")) {
                pos++;
                pos++;
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("Wait")) {
                pos++;
                pos++;
                this.fadeTime = (script[(pos++)] & 0xFF);
            }
            // KeyWait, like sendNazoba, reads no payload fields and only steps over the two length
            // bytes.
            if (this.command.equals("KeyWait")) {
                pos++;
                pos++;
            }
            if (this.command.equals("CQuestion")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                context.stateBuffer.clearQuestion(this.operand);
            }
            if (this.command.equals("CEvent")) {
                pos++;
                pos++;
                // The event id is signed 16-bit, unlike the one-byte unsigned id used by
                // CQuestion.
                this.operand = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                context.stateBuffer.clearEvent(this.operand);
            }
            if (this.command.equals("setEVState")) {
                pos++;
                pos++;
                this.eventState = (script[(pos++)] & 0xFF);
                // The cell index comes from getMark rather than from the record; only the state
                // byte is read here.
                context.stateBuffer.orCellFlag(context.stateBuffer.getMark(), this.eventState);
            }
            if (this.command.equals("GameMode")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                context.stateBuffer.setMode(this.operand);
            }
            if (this.command.equals("AddObject")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.subtype = (script[(pos++)] & 0xFF);
                this.kind = (script[(pos++)] & 0xFF);
                // The fields are operand, subtype and kind, then the signed 16-bit left and top,
                // then extra. All single bytes are unsigned.
                this.left = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.top = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.extra = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("AddSprite")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.left = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.top = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.kind = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("ChangeAni")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.kind = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("ChangeLAni")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.kind = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("reverseSP")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("InfoWindow")) {
                pos++;
                pos++;
                this.kind = (script[(pos++)] & 0xFF);
                this.operand = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("TextWindow")) {
                pos++;
                pos++;
                // kind and operand are read signed here, unlike most display commands, so bytes
                // above 127 become negative.
                this.kind = script[(pos++)];
                this.operand = script[(pos++)];
                this.length = ((short)(script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF));
                this.buffer = new byte[this.length];
                System.arraycopy(script, pos, this.buffer, 0, this.length);
                pos += this.length;
                this.text = new String(this.buffer);
            }
            if (this.command.equals("addMemo")) {
                pos++;
                pos++;
                this.operand = script[(pos++)];
                // Passes the signed memo number, a fixed 1 and the whole context to updateScore.
                this.memos.updateScore(this.operand, 1, context);
            }
            if (this.command.equals("BGMask")) {
                pos++;
                pos++;
                this.maskRed = (script[(pos++)] & 0xFF);
                this.maskGreen = (script[(pos++)] & 0xFF);
                this.maskBlue = (script[(pos++)] & 0xFF);
                this.maskAlpha = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("PlaySound")) {
                pos++;
                pos++;
                // The layout is channel, a one-byte name length, the name bytes and a loop byte.
                // The name is therefore at most 255 bytes, and it loops only when the last byte is
                // exactly 1.
                this.soundChannel = script[(pos++)] & 0xFF;
                this.byteCount = script[(pos++)] & 0xFF;
                this.buffer = new byte[this.byteCount];
                System.arraycopy(script, pos, this.buffer, 0, this.byteCount);
                pos += this.byteCount;
                this.soundName = new String(this.buffer);
                this.loopFlag = ((script[(pos++)] & 0xFF) == 1);
            }
            if (this.command.equals("StopSound")) {
                pos++;
                pos++;
                this.soundChannel = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("PlayRSound")) {
                pos++;
                pos++;
                this.soundChannel = (script[(pos++)] & 0xFF);
                this.byteCount = (script[(pos++)] & 0xFF);
                this.buffer = new byte[this.byteCount];
                System.arraycopy(script, pos, this.buffer, 0, this.byteCount);
                pos += this.byteCount;
                this.soundName = new String(this.buffer);
                this.loopFlag = ((script[(pos++)] & 0xFF) == 1);
            }
            if (this.command.equals("PlayMovie")) {
                pos++;
                pos++;
                // Unlike the sound commands, the movie record has no channel or loop byte, only a
                // one-byte name length and the name.
                this.byteCount = (script[(pos++)] & 0xFF);
                this.buffer = new byte[this.byteCount];
                System.arraycopy(script, pos, this.buffer, 0, this.byteCount);
                pos += this.byteCount;
                this.movieName = new String(this.buffer);
            }
            if (this.command.equals("SetBG")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
            }
            // This record and the three that follow read no payload fields and only step over the
            // two length bytes.
            if (this.command.equals("reverseBG")) {
                pos++;
                pos++;
            }
            if (this.command.equals("inTitle")) {
                pos++;
                pos++;
            }
            if (this.command.equals("LukeLetter")) {
                pos++;
                pos++;
            }
            if (this.command.equals("AdhereMsg")) {
                pos++;
                pos++;
            }
            if (this.command.equals("SolMystery")) {
                pos++;
                pos++;
                // With a count of 0, solIndices keeps whatever array an earlier SolMystery left
                // there. Each byte is one-based: 3 becomes index 2, and 0 becomes -1.
                this.count = script[(pos++)] & 0xFF;
                if (this.count > 0) {
                    this.solIndices = new int[this.count];
                    for (int idx = 0; idx < this.count; ++idx)
                        this.solIndices[idx] = ((script[(pos++)] & 0xFF) - 1);
                }
            }
            if (this.command.equals("Occur")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("Achieve")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("comMove")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                // Condition kind 16 tests memos.getStage() for equality with its target.
                this.memos.setStage(this.operand);
            }
            if (this.command.equals("updateMemo")) {
                pos++;
                pos++;
                context.stateBuffer.advanceIndex();
            }
            if (this.command.equals("setStory")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                context.stateBuffer.setScreen(this.operand);
            }
            if (this.command.equals("setBitFlg")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                context.stateBuffer.setBit(this.operand);
            }
            if (this.command.equals("offBitFlg")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                context.stateBuffer.setBitValue(this.operand, false);
            }
            if (this.command.equals("setItemFlg")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.kind = (script[(pos++)] & 0xFF);
                // operand is the cell and kind the value passed to orCellFlag. Condition kind 11
                // tests hasCellFlag with a fixed 2 instead.
                context.stateBuffer.orCellFlag(this.operand, this.kind);
            }
            if (this.command.equals("setRiddle")) {
                pos++;
                pos++;
                this.operand = (script[(pos++)] & 0xFF);
                this.kind = (script[(pos++)] & 0xFF);
            }
            if (this.command.equals("LoadData")) {
                pos++;
                pos++;
                // Each entry is a one-byte length followed by that many bytes, so a name is at
                // most 255 bytes. The new array replaces any earlier list that addBG would have
                // indexed.
                this.count = script[(pos++)] & 0xFF;
                this.bgNames = new String[this.count];
                for (int idx = 0; idx < this.count; ++idx) {
                    this.byteCount = script[(pos++)] & 0xFF;
                    this.buffer = new byte[this.byteCount];
                    System.arraycopy(script, pos, this.buffer, 0, this.byteCount);
                    pos += this.byteCount;
                    this.bgNames[idx] = new String(this.buffer);
                }
            }
            if (this.command.equals("LoadBG")) {
                pos++;
                pos++;
                this.count = script[(pos++)] & 0xFF;
                this.bgFiles = new String[this.count];
                for (int idx = 0; idx < this.count; ++idx) {
                    this.byteCount = script[(pos++)] & 0xFF;
                    this.buffer = new byte[this.byteCount];
                    System.arraycopy(script, pos, this.buffer, 0, this.byteCount);
                    pos += this.byteCount;
                    this.bgFiles[idx] = new String(this.buffer);
                }
            }
            if (this.command.equals("LoadSP")) {
                pos++;
                pos++;
                this.count = script[(pos++)] & 0xFF;
                this.spriteFiles = new String[this.count];
                for (int idx = 0; idx < this.count; ++idx) {
                    // Each entry is a one-byte code. Codes 0, 1 and 2 map to fixed file names, and
                    // any other code leaves that slot null.
                    this.operand = (script[(pos++)] & 0xFF);
                    if (this.operand == 0) {
                        this.spriteFiles[idx] = "layton.dat";
                    } else if (this.operand == 1) {
                        this.spriteFiles[idx] = "luke.dat";
                    } else if (this.operand == 2) {
                        this.spriteFiles[idx] = "bridge.dat";
                    }
                }
            }
            if (this.command.equals("EndScript")) {
                pos++;
                pos++;
                // run checks ended as soon as this call returns and stops there.
                this.ended = true;
            }
        } catch (Exception e) {
            // Any exception from a handler, such as an index past the array, a negative length or
            // a missing name list, is printed to standard output together with the command name.
            StringBuffer message = new StringBuffer().append("スクリプト展開失敗:").append(e).append("\n");
            System.out.println(message.append(" cmd=").append(this.command).toString());
            // A failed record is passed over whole, so the next one is read from its start.
            pos = end;
        }
        return pos;
    }

    // フラグを設定する
    private void setFlag(int index, boolean value) {
        // Uses bit index % 8 of byte index / 8; for id 13 that is byte 1 with mask 0x20. Clearing
        // ANDs the byte with the complement of the mask. Callers pass ids from an unsigned byte, 0
        // to 255, which the 32 bytes cover exactly.
        int k = index % 8;
        if (value)
            this.flags[(index / 8)] = ((byte)(this.flags[(index / 8)] | 1 << k));
        else
            this.flags[(index / 8)] = ((byte)(this.flags[(index / 8)] & (1 << k ^ 0xFFFFFFFF)));
    }

    // フラグが設定されているか調べる
    private boolean isFlagSet(int index) {
        // Uses the same byte and bit mapping as setFlag, so id 13 tests mask 0x20 of byte 1.
        return (this.flags[(index / 8)] & 1 << index % 8) != 0;
    }

    // 条件が成立しているか判定する
    private boolean checkCondition(int conditionKind, int value) {
        // Unknown kinds, including negative ones, fall to the default case and return false.
        boolean flag = false;
        switch (conditionKind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Kinds 0 to 4 pass the kind itself as the comparison mode, so one call serves
                // five tests.
                flag = this.state.compareIndex(value, conditionKind);
                break;
            case 5:
                // A target of 0 tests at the cursor; any other target names the rule to check.
                // Kind 5 passes 1 and kind 6 passes 2 as the second argument.
                if (value == 0)
                    flag = this.state.hasRuleAtCursor(1);
                else
                    flag = this.state.hasRuleA(value, 1);
                break;
            case 6:
                if (value == 0)
                    flag = this.state.hasRuleAtCursor(2);
                else
                    flag = this.state.hasRuleA(value, 2);
                break;
            case 7:
                flag = this.state.isKind(0);
                break;
            case 8:
                flag = this.state.isKind(1);
                break;
            case 9:
                if (this.memos.getMemoCount() >= value)
                    flag = true;
                else
                    flag = false;
                break;
            case 10:
                flag = this.state.isScreen(value);
                break;
            case 11:
                flag = this.state.hasCellFlag(value, 2);
                break;
            case 12:
                flag = this.state.hasBit(value);
                break;
            case 13:
                // The assignment inside the test both sets the result and decides the branch. A
                // true isActive result is returned and also resets status with setStatus(0), so
                // this check has a side effect whenever it succeeds.
                if (flag = this.state.isActive())
                    this.state.setStatus(0);
                break;
            case 14:
                flag = this.state.hasKeyBit(value);
                break;
            case 15:
                // With no frames, the test passes for any non-negative target. Otherwise it passes
                // when the target is at least the frame count: with 3 frames, target 3 is true and
                // target 2 is false.
                if (this.state.frames == null)
                    flag = (0 <= value);
                else
                    flag = (this.state.frames.length <= value);
                break;
            case 16:
                if (this.memos.getStage() == value)
                    flag = true;
                else
                    flag = false;
                break;
            default:
        }
        return flag;
    }

    // 同じ番号のelseif/else/endifまで飛ばす
    private int skipToBranch(byte[] script, int pos, int branchId) {
        // Returns the start of the matching record, so run executes it next; that lets an elseif
        // re-test its condition or an endif clear the bit. Matching is by id only, so nested
        // blocks need distinct ids.
        while (true) {
            int recordStart = pos;
            pos = readCommandName(script, pos);
            if (this.command.equals("elseif")) {
                pos += 2;
                if ((script[(pos++)] & 0xFF) == branchId) {
                    return recordStart;
                }
                // After the id come mode, kind and the 2-byte target, 4 bytes in all, which brings
                // pos to the next record.
                pos += 4;
            } else if ((this.command.equals("else")) || (this.command.equals("endif"))) {
                pos += 2;
                if ((script[(pos++)] & 0xFF) == branchId) {
                    return recordStart;
                }
            } else {
                // Any other record, including the if of a nested block, is passed over by its
                // stated payload length.
                int payloadLength = script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF;
                pos += payloadLength;
            }
        }
    }

    // 次のCaseかendChoiceまで飛ばす
    private int skipToCase(byte[] script, int pos) {
        // Matches by name only, with no case number or nesting level, so the first Case or
        // endChoice record after pos is returned and run executes it next.
        while (true) {
            int recordStart = pos;
            pos = readCommandName(script, pos);
            if (this.command.equals("Case"))
                return recordStart;
            if (this.command.equals("endChoice"))
                return recordStart;
            // Other records are passed over by their stated payload length, the same step
            // executeCommand uses to compute end.
            int payloadLength = script[(pos++)] & 0xFF | (script[(pos++)] << 8) & 0xFFFF;
            pos += payloadLength;
        }
    }
}
