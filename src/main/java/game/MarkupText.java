/*
 * Parses bracket-tagged text into a flat list of plain-text and tag tokens, then redraws the
 * current page of that list on every drawSelf call, applying layout, colour and shadow tags as it
 * walks them. Pages are split at [hr] tokens. advance moves between pages, and it is also how a
 * caller resumes after a [cmd=] tag: drawing halts at that tag while the caller reads the tag's
 * arguments through getCmdArgs. A [msg=] tag switches on a typewriter reveal: drawSelf counts
 * frames, lets one more character through every msgSpeed frames and stops mid-token when that
 * budget runs out. Most layout and colour state is static, so it is shared by every instance, and
 * much of it is reset at the start of each draw.
 */
package game;

import com.nttdocomo.ui.Graphics;

import java.util.Vector;

/**
 * Markup text renderer with column alignment, inline commands and paging.
 *
 * Supports [tag] markup: alignment, line height, shadow, colour, commands, page breaks.
 */
public final class MarkupText extends Node {

    // Parsed segment vector: tokens and [hr] separators
    private Vector segments;
    /**
     * Set by drawSelf when the page it drew has no [hr] after it; advance reads it, so it reflects
     * only the most recent draw.
     */
    public boolean lastPage;

    // Ids of [cmd=] and [scd=] tags already handled on this page
    private Vector commandIds;
    /**
     * Both lists hold -1 after a reset, so a tag whose id is -1 counts as already handled,
     * matching the -1 the id loops use as their skip marker.
     */
    private Vector scriptIds;
    /**
     * Id of the [cmd=] tag whose arguments are pending, or -1; while it matches a tag's id,
     * drawSelf stops at that tag.
     */
    private int currentCmd;
    // Arguments of the pending [cmd=] tag (null when none is pending)
    private String[] cmdArgs = null;

    /**
     * Static, so shared by all instances: parsing text on any instance puts every instance back on
     * page 0.
     */
    private static int pageIndex;

    // Column layout: x-offsets for [l], [c], [r] alignment
    private static final int[] columnX = { 0, 120, 240 };
    /**
     * Index into columnX: 0 left, 1 centre, 2 right; drawLine uses the same value to shift the
     * string.
     */
    private static int align = 0;

    // Current line height
    private static int lineHeight = 14;
    // Number of [br] tokens parsed
    private static int lineBreaks = 0;

    // Shadow state
    private static boolean shadowOn = false;
    /**
     * Read only while shadowOn is set; drawSelf clears both at the start of each draw, so a shadow
     * never carries into the next frame.
     */
    private static int shadowColor = 0xFFFFFFFF;

    // Current text color
    private static int textColor = 0xFFFFFFFF;

    // Character-reveal animation
    private boolean msgActive;
    /**
     * Per-draw character budget, copied from revealCount and spent as text is drawn; a positive
     * value left after the loop means the whole page fitted.
     */
    private static int charsVisible = 0;

    /**
     * Characters allowed on screen; it grows by one every msgSpeed draws, and 100000 is the fully
     * revealed value checked by advance and canAdvance.
     */
    private int revealCount = 0;
    /**
     * Characters drawn so far in the current draw, partial tokens included.
     */
    private int charsDrawn = 0;
    /**
     * charsDrawn at the moment a [cmd=] or [scd=] tag took effect; resumeAfterCmd restarts the
     * reveal from this count.
     */
    private int savedDrawn = 0;

    /**
     * Draws left until the next character is revealed; it counts down from msgSpeed.
     */
    private static int msgCounter = 0;
    private static int msgSpeed = 10;

    /**
     * Returns the instance to its state before any text: empty token list, page 0, no pending
     * command, reveal off, default speed and colours. parseText calls it first.
     */
    private void reset() {
        if (this.segments == null) {
            this.segments = new Vector();
        } else {
            this.segments.removeAllElements();
        }
        this.lastPage = false;
        if (this.commandIds == null) {
            this.commandIds = new Vector();
        } else {
            this.commandIds.removeAllElements();
        }
        this.commandIds.addElement(new Integer(-1));
        if (this.scriptIds == null) {
            this.scriptIds = new Vector();
        } else {
            this.scriptIds.removeAllElements();
        }
        this.scriptIds.addElement(new Integer(-1));

        this.currentCmd = -1;
        this.cmdArgs = null;
        pageIndex = 0;
        align = 0;
        lineHeight = 14;
        lineBreaks = 0;
        msgActive = false;
        charsVisible = 0;
        revealCount = 0;
        charsDrawn = 0;
        msgSpeed = 10;
        shadowOn = false;
        shadowColor = -1;
        textColor = -1;
    }

    // =========================================================================
    // Public: parsing & construction
    // =========================================================================

    /**
     * Parse markup text and build the segment vector.
     */
    public final void parseText(String text) {
        int pos = 0;
        int scan = 0;
        int len = text.length();

        this.reset();

        // Each pass takes the text up to the next '[' as a plain token, then '[' through the
        // following ']' as a tag token. For "ab[br]cd", pass one adds "ab" and "[br]" and leaves
        // scan at 6; pass two finds no '[', adds "cd" and stops because scan is -1. Empty text
        // between adjacent tags is not added.
        do {
            int bracket = scan;
            scan = text.indexOf("[", scan);
            pos = scan - bracket;
            if (pos >= 0) {
                pos = scan - bracket;
                // Text before bracket
                if (pos != 0) {
                    this.segments.addElement(text.substring(bracket, scan));
                }
                bracket = scan;
                scan = text.indexOf("]", scan);
                // scan now points just past ']', so substring(bracket, scan) keeps both brackets
                // in the tag token.
                scan++;
            } else if (bracket < len) {
                // Text after the last tag, or text with no tag at all
                this.segments.addElement(text.substring(bracket));
            }
            pos = scan - bracket;
            // Command token [tag]
            if (pos >= 1) {
                this.segments.addElement(text.substring(bracket, scan));
                String tag = (String) this.segments.lastElement();
                if (tag.indexOf("[br]") != -1) {
                    lineBreaks++;
                }
            }
            pos = bracket;
        } while (pos < len && pos != -1 && scan != -1 && (scan - pos != 0));
    }

    /**
     * Parses at once. The public no-argument constructor leaves segments null, so parseText must
     * run before such an instance is drawn.
     */
    public static MarkupText create(String text) {
        return new MarkupText(text);
    }

    private MarkupText(String text) {
        parseText(text);
    }

    public MarkupText() {
    }

    // =========================================================================
    // Public: drawing
    // =========================================================================

    protected final void drawSelf(Graphics g, int absX, int absY) {
        g.setFont(GameContext.font);
        // Line height follows the font on every draw, replacing the 14 set by reset; an [h=] tag
        // overrides it only for the rest of this draw.
        lineHeight = GameContext.font.getHeight() + 1;
        this.lastPage = false;

        align = 0;
        charsDrawn = 0;
        // The left column starts at this node's own x. The centre and right columns keep the
        // values last set by an [r=] tag, or 120 and 240.
        columnX[0] = this.positionX;

        int penY = this.positionY;
        int penX = 0;
        int segIdx = 0;
        int pageStart = 0;   // first segment of the current page
        boolean pendingWidth = false;

        // Seek to current page start
        for (int p = 0; p < pageIndex; p++) {
            segIdx = segments.indexOf("[hr]", segIdx);
            segIdx++;
        }
        pageStart = segIdx;
        segIdx = segments.indexOf("[hr]", segIdx);
        int pageEnd;
        if (segIdx == -1) {
            pageEnd = segments.size();
            this.lastPage = true;
        } else {
            pageEnd = segIdx;
        }

        segIdx = pageStart;

        // Advance reveal counter
        if (msgActive) {
            msgCounter--;
            if (msgCounter <= 0) {
                msgCounter = msgSpeed;
                revealCount++;
            }
        }

        // Colour and shadow do not carry over between draws; each draw starts black with no shadow
        // and rebuilds them from the tags it passes.
        textColor = Graphics.getColorOfRGB(0, 0, 0);
        g.setColor(textColor);
        shadowColor = -1;
        shadowOn = false;

        g.setOrigin(absX, absY);

        charsVisible = revealCount;

        for (; segIdx != pageEnd; segIdx++) {
            String tok = (String) segments.elementAt(segIdx);

            if (tok.equals("[br]")) {
                penX = 0;
                penY += lineHeight;
                continue;
            } else if (tok.equals("[l]")) {
                // [l] has no continue, but this branch is still the last step of this loop pass.
                align = 0;
            } else if (tok.equals("[end]")) {
                // Stops drawing the page here; tokens after [end] are neither drawn nor run.
                break;
            } else if (tok.equals("[c]")) {
                align = 1;
                continue;
            } else if (tok.equals("[r]")) {
                align = 2;
                continue;
            } else if (tok.equals("[/sdw]")) {
                shadowColor = -1;
                shadowOn = false;
                continue;
            } else if (tok.indexOf("[cmd=") != -1) {
                // The layout is [cmd=ID,count,arg0,...]: the id sits between index 5 and the first
                // comma. pendingWidth makes the next text continue after the text before this tag.
                pendingWidth = true;
                int comma = tok.indexOf(",", 5);
                try {
                    int cmdId = Integer.parseInt(tok.substring(5, comma));
                    if (this.getCmdArgs() != null) {
                        // While this command's arguments are pending, every draw halts at its tag,
                        // so text after it stays hidden until advance resumes.
                        if (this.currentCmd == cmdId) break;
                    }
                    int k = 0;
                    // An id already listed was handled earlier on this page and is skipped, so
                    // each tag takes effect once per page.
                    for (; k < this.commandIds.size(); k++) {
                        if (cmdId == ((Integer) this.commandIds.elementAt(k)).intValue()) {
                            cmdId = -1;
                            break;
                        }
                    }
                    if (cmdId != -1) {
                        savedDrawn = charsDrawn;
                        currentCmd = cmdId;
                        int lastComma = tok.indexOf(",", comma + 1);
                        // Example "[cmd=3,2,foo,bar]": the comma at 6 gives id 3; the comma at 8
                        // gives count 2; the loop reads "foo" from 9 to 12; the last argument
                        // "bar" runs from 13 to the ']' at 16. count must match the number of
                        // arguments, or parsing fails into the catch.
                        int argCount = Integer.parseInt(tok.substring(comma + 1, lastComma));
                        this.cmdArgs = new String[argCount];
                        int a;
                        for (a = 0; a < argCount - 1; a++) {
                            int beg = lastComma + 1;
                            lastComma = tok.indexOf(",", beg);
                            this.cmdArgs[a] = tok.substring(beg, lastComma);
                        }
                        int beg = lastComma + 1;
                        int end = tok.indexOf("]", beg);
                        this.cmdArgs[a] = tok.substring(beg, end);
                        commandIds.addElement(new Integer(currentCmd));
                        // Hides the rest of the page until the caller handles getCmdArgs and calls
                        // advance.
                        break;
                    }
                } catch (Exception ex) {
                    // A parse failure draws a red diagnostic line with the page index, token index
                    // and token at 10, 20, and drawing goes on.
                    g.setColor(Graphics.getColorOfRGB(255, 0, 0));
                    drawLine(g, "ER[rgb=r,g,b] p=" + pageIndex + " i_s=" + segIdx + " " + tok, 10, 20, 0);
                }
                continue;
            } else if (tok.indexOf("[scd=") != -1) {
                pendingWidth = true;
                // scd=ID,count,arg0,arg1,...]
                int comma = tok.indexOf(",", 5);
                try {
                    int cmdId = Integer.parseInt(tok.substring(5, comma));
                    // [scd=] has the same argument layout as [cmd=] but runs its action inside
                    // drawSelf; while a [cmd=] is pending it also halts drawing here.
                    if (this.getCmdArgs() != null) break;
                    int k = 0;
                    // Each [scd=] id runs once per page. The break after it ends this draw, and
                    // the next draw finds the id in scriptIds and carries on past it.
                    for (; k < this.scriptIds.size(); k++) {
                        if (cmdId == ((Integer) this.scriptIds.elementAt(k)).intValue()) {
                            cmdId = -1;
                            break;
                        }
                    }
                    if (cmdId != -1) {
                        savedDrawn = charsDrawn;
                        int lastComma = tok.indexOf(",", comma + 1);
                        int argCount = Integer.parseInt(tok.substring(comma + 1, lastComma));
                        String[] args = new String[argCount];
                        int a;
                        for (a = 0; a < argCount - 1; a++) {
                            int beg = lastComma + 1;
                            lastComma = tok.indexOf(",", beg);
                            args[a] = tok.substring(beg, lastComma);
                            System.out.print(" " + args[a]);
                        }
                        int beg = lastComma + 1;
                        int end = tok.indexOf("]", beg);
                        args[a] = tok.substring(beg, end);
                        // Only "sound" has an action. "play" takes args[2] as the priority and
                        // args[3] as the resource name; "stop" takes args[2]. For example,
                        // [scd=1,4,sound,play,2,bgm] plays "bgm" once at priority 2.
                        if (args[0].equals("sound")) {
                            if (args[1].equals("play")) {
                                int priority = Integer.parseInt(args[2]);
                                SoundManager.playOnce(priority, GameContext.resources.getSound(args[3]), 100);
                            } else if (args[1].equals("stop")) {
                                SoundManager.stop(Integer.parseInt(args[2]));
                            }
                        }
                        this.scriptIds.addElement(new Integer(cmdId));
                        break;
                    }
                } catch (Exception ex) {
                    g.setColor(Graphics.getColorOfRGB(255, 0, 0));
                    drawLine(g, "ER[rgb=r,g,b] p=" + pageIndex + " i_s=" + segIdx + " " + tok, 10, 20, 0);
                }
                continue;
            } else if (tok.indexOf("[msg=") != -1) {
                int spdEnd = tok.indexOf("]", 5);
                msgSpeed = Integer.parseInt(tok.substring(5, spdEnd));
                if (!msgActive) {
                    msgCounter = msgSpeed;
                    msgActive = true;
                    revealCount = 0;
                }
                continue;
            } else if (tok.indexOf("[h=") != -1) {
                // Set line height
                int end = tok.indexOf("]", 3);
                // Applies to the remaining lines of this draw only.
                lineHeight = Integer.parseInt(tok.substring(3, end));
                continue;
            } else if (tok.indexOf("[r=") != -1) {
                // Set right column x-offset
                int end = tok.indexOf("]", 3);
                // Puts the right column at N and the centre column at half of it: [r=200] gives
                // 200 and 100. columnX is static, so this persists across draws and instances.
                columnX[2] = Integer.parseInt(tok.substring(3, end));
                columnX[1] = columnX[2] / 2;
                continue;
            } else if (tok.indexOf("[rgb=") != -1) {
                pendingWidth = true;
                int comma = tok.indexOf(",", 5);
                int r = 0, gr = 0, b = 0;
                try {
                    // Parts that fail to parse stay 0, so a colour is still applied after the
                    // diagnostic.
                    r = Integer.parseInt(tok.substring(5, comma));
                    int comma2 = tok.indexOf(",", comma + 1);
                    gr = Integer.parseInt(tok.substring(comma + 1, comma2));
                    int end = tok.indexOf("]", comma2 + 1);
                    b = Integer.parseInt(tok.substring(comma2 + 1, end));
                } catch (Exception ex) {
                    g.setColor(Graphics.getColorOfRGB(255, 0, 0));
                    drawLine(g, "ER[rgb=r,g,b] p=" + pageIndex + " i_s=" + segIdx + " " + tok, 10, 20, 0);
                }
                textColor = Graphics.getColorOfRGB(r, gr, b);
                g.setColor(textColor);
                continue;
            } else if (tok.indexOf("[sdw=") != -1) {
                pendingWidth = true;
                int comma = tok.indexOf(",", 5);
                int r = 0, gr = 0, b = 0;
                try {
                    r = Integer.parseInt(tok.substring(5, comma));
                    int comma2 = tok.indexOf(",", comma + 1);
                    gr = Integer.parseInt(tok.substring(comma + 1, comma2));
                    int end = tok.indexOf("]", comma2 + 1);
                    b = Integer.parseInt(tok.substring(comma2 + 1, end));
                } catch (Exception ex) {
                    g.setColor(Graphics.getColorOfRGB(255, 0, 0));
                    drawLine(g, "ER[rgb=r,g,b] p=" + pageIndex + " i_s=" + segIdx + " " + tok, 10, 20, 0);
                }
                shadowColor = Graphics.getColorOfRGB(r, gr, b);
                shadowOn = true;
                continue;
            } else if (msgActive) {
                // Character-by-character reveal mode
                if (charsVisible < tok.length()) {
                    String partial = tok.substring(0, charsVisible);
                    if (shadowOn) {
                        g.setColor(shadowColor);
                        drawLine(g, partial, columnX[align] + penX + 1, penY + 1, align);
                        g.setColor(textColor);
                    }
                    drawLine(g, partial, columnX[align] + penX, penY, align);
                    if (pendingWidth) {
                        GameContext.font.getBBoxWidth(tok);
                    } else {
                        GameContext.font.getBBoxWidth(tok);
                    }
                    charsVisible -= partial.length();
                    charsDrawn += partial.length();
                    break;
                }
                if (shadowOn) {
                    g.setColor(shadowColor);
                    drawLine(g, tok, columnX[align] + penX + 1, penY + 1, align);
                    g.setColor(textColor);
                }
                drawLine(g, tok, columnX[align] + penX, penY, align);
                // penX builds up only after tags that set pendingWidth; otherwise it becomes this
                // token's width. For "Hi[rgb=255,0,0]Bob", "Hi" draws at 0, and "Bob" draws after
                // "Hi", leaving penX at both widths.
                if (pendingWidth) {
                    penX += GameContext.font.getBBoxWidth(tok);
                    pendingWidth = false;
                } else {
                    penX = GameContext.font.getBBoxWidth(tok);
                }
                charsVisible -= tok.length();
                charsDrawn += tok.length();
                continue;
            } else {
                // Normal text mode
                if (shadowOn) {
                    g.setColor(shadowColor);
                    drawLine(g, tok, columnX[align] + penX + 1, penY + 1, align);
                    g.setColor(textColor);
                }
                drawLine(g, tok, columnX[align] + penX, penY, align);
                if (pendingWidth) {
                    penX += GameContext.font.getBBoxWidth(tok);
                    pendingWidth = false;
                } else {
                    penX = GameContext.font.getBBoxWidth(tok);
                }
                charsDrawn += tok.length();
                continue;
            }
        }

        // Whole page revealed: mark the reveal as finished
        if (msgActive && charsVisible >= 1) {
            revealCount = 100000;
        }

        g.clearClip();
        g.setOrigin(0, 0);
    }

    // =========================================================================
    // Public: command arguments
    // =========================================================================

    public final String[] getCmdArgs() {
        // Non-null only while a [cmd=] tag is pending; it holds that tag's arguments as strings.
        return cmdArgs;
    }

    /**
     * Clears the pending command and restarts the reveal at the count reached before the tag, so
     * the text after it reveals gradually.
     */
    private void resumeAfterCmd() {
        currentCmd = -1;
        cmdArgs = null;
        revealCount = savedDrawn;
    }

    // =========================================================================
    // Public: page navigation
    // =========================================================================

    public final boolean advance() {
        // Each call does one thing, in this order: resume a pending command, finish a running
        // reveal, or move to the next page. It returns false only on the last page, where nothing
        // changes.
        if (cmdArgs != null) {
            resumeAfterCmd();
        } else if (msgActive && revealCount < 100000) {
            revealCount = 100000;
        } else {
            if (lastPage) {
                return false;
            }
            pageIndex++;
            resetForPage();
        }
        return true;
    }

    /**
     * True only when a [msg=] reveal has finished and no command is pending; a page without a
     * [msg=] tag always gives false.
     */
    public final boolean canAdvance() {
        if (!msgActive) {
            return false;
        }
        boolean ok = true;
        if (cmdArgs != null) {
            ok = false;
        } else if (msgActive && this.revealCount < 100000) {
            ok = false;
        }
        return ok;
    }

    // =========================================================================
    // Page reset: rebuild internal state for a new page
    // =========================================================================

    public final void resetForPage() {
        // The same reset as reset, but it keeps the tokens and pageIndex; msgActive goes false so
        // the new page's [msg=] starts its own reveal.
        this.lastPage = false;
        if (this.commandIds == null) {
            this.commandIds = new Vector();
        } else {
            this.commandIds.removeAllElements();
        }
        this.commandIds.addElement(new Integer(-1));
        if (this.scriptIds == null) {
            this.scriptIds = new Vector();
        } else {
            this.scriptIds.removeAllElements();
        }
        this.scriptIds.addElement(new Integer(-1));

        this.currentCmd = -1;
        this.cmdArgs = null;
        align = 0;
        lineHeight = 14;
        lineBreaks = 0;
        msgActive = false;
        charsVisible = 0;
        revealCount = 0;
        charsDrawn = 0;
        msgSpeed = 10;
    }

    // =========================================================================
    // Private: low-level drawing helpers
    // =========================================================================

    private static final void drawLine(Graphics g, String text, int x, int y, int align) {
        // y is the top of the line, and adding the ascent gives the baseline. Align 1 centres the
        // text on x and 2 ends it at x: a 40-pixel string at x 120 with align 1 starts at 100.
        int baseline = y + GameContext.font.getAscent();
        if (align == 1) {
            x -= GameContext.font.getBBoxWidth(text) / 2;
        } else if (align == 2) {
            x -= GameContext.font.getBBoxWidth(text);
        }
        g.drawString(text, x, baseline);
    }

    // =========================================================================
    // Scene node overrides
    // =========================================================================

    public final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return 0;
    }

    /**
     * Steps the fade once per update: state 1 hides the node and passes through 2 back to 0; state
     * 3 counts fadeElapsed up to fadeDuration, then state 4 shows the node and returns to 0.
     */
    protected final void updateSelf(Graphics g) {
        if (fadeState != 0) {
            if (fadeState == 1) {
                visible = false;
                fadeState = 2;
                return;
            }
            if (fadeState == 2) {
                fadeState = 0;
                return;
            }
            if (fadeState == 3) {
                if (++fadeElapsed == fadeDuration) {
                    fadeState = 4;
                }
                return;
            }
            if (fadeState == 4) {
                visible = true;
                fadeState = 0;
            }
        }
    }
}
