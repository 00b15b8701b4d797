package game;

import com.nttdocomo.ui.Graphics;

/**
 * Dialog with a prompt text and an optional two-way choice.
 */
public final class ChoiceDialog extends Node {

    private MarkupText text;

    // Choice system (null when the dialog has no choices)
    private TextLabel separator;
    private TextLabel[] starMarks;
    private TextLabel[] choiceValues;
    /**
     * Index of the highlighted choice: 0 left, 1 right.
     */
    private int selected;

    /**
     * Create dialog.
     *
     * @param description dialog prompt text (markup)
     * @param leftValue   left choice label (null for no choices)
     * @param rightValue  right choice label
     */
    public static ChoiceDialog create(String description, String leftValue, String rightValue) {
        ChoiceDialog dialog = new ChoiceDialog();

        // Prompt text
        dialog.text = MarkupText.create(description);
        dialog.text.setPosition(36, 17);
        dialog.addChild(dialog.text);

        // With no choices, starMarks stays null, so select() does nothing and confirming in
        // pollChoice returns null.
        if (leftValue == null) {
            return dialog;
        }

        // Two-option setup
        dialog.starMarks = new TextLabel[2];
        dialog.choiceValues = new TextLabel[2];
        dialog.separator = TextLabel.create("\uFF0F");
        dialog.starMarks[0] = TextLabel.create("\u2605");
        dialog.choiceValues[0] = TextLabel.create(leftValue);
        dialog.starMarks[1] = TextLabel.create("\u2605");
        dialog.choiceValues[1] = TextLabel.create(rightValue);

        dialog.starMarks[0].setTextColor(0xFF, 0x00, 0x00);
        dialog.starMarks[1].setTextColor(0xFF, 0x00, 0x00);
        // Both choices hang off the centred separator as children, so moving it moves them too.
        dialog.separator.setPosition(120, 185);
        dialog.separator.setAlign(1);

        // Left option: star then value, placed left of the separator
        dialog.starMarks[0].setAlign(2);
        // The left star sits one value-width left of the value. Both are right-aligned, so they
        // extend leftward from their x.
        dialog.choiceValues[0].addChildAt(dialog.starMarks[0], -dialog.choiceValues[0].getWidth(), 0);
        dialog.choiceValues[0].setAlign(2);
        dialog.separator.addChildAt(dialog.choiceValues[0], -dialog.separator.getWidth(), 0);

        // Right option: star then value, placed right of the separator
        dialog.separator.addChildAt(dialog.starMarks[1], dialog.separator.getWidth(), 0);
        // On the right side, the star follows the separator and the value follows the star.
        dialog.separator.addChildAt(dialog.choiceValues[1], dialog.separator.getWidth() + dialog.starMarks[1].getWidth(), 0);

        dialog.addChild(dialog.separator);
        // Starting from 1 lets select(0) clear the right mark and highlight the left one.
        dialog.selected = 1;
        dialog.select(0);
        return dialog;
    }

    // ----- Selection management -----

    private void select(int newIndex) {
        if (starMarks == null) {
            return;
        }
        // The old choice gets its star hidden and its label black; the new one gets its star shown
        // and its label red.
        starMarks[selected].setVisible(false);
        choiceValues[selected].setTextColor(0, 0, 0);
        selected = newIndex;
        starMarks[selected].setVisible(true);
        choiceValues[selected].setTextColor(0xFF, 0x00, 0x00);
    }

    // ----- Input polling -----

    /**
     * Poll keys for choice navigation.
     *
     * @return selected value string when OK is pressed, empty string otherwise,
     *         or null when OK is pressed on a dialog without choices
     */
    public final String pollChoice(GameContext ctx) {
        // Masks are checked in this order, so the first choice wins if several are pressed.
        // Returns "" when nothing is confirmed, which callers must tell apart from null.
        if (ctx.isPressed(65536)) {
            select(0);
        } else if (ctx.isPressed(262144)) {
            select(1);
        } else if (ctx.isPressed(1048576)) {
            if (starMarks == null) {
                return null;
            }
            return choiceValues[selected].getText();
        }
        return "";
    }

    public final void clearChoices() {
        // The labels stay attached to the separator; only selection and confirmation stop.
        starMarks = null;
        choiceValues = null;
    }

    protected final void drawSelf(Graphics g, int absX, int absY) {
        g.setColor(Graphics.getColorOfRGB(0xFA, 0xE6, 0x82));
        // Fills a fixed 426x240 area at the local origin.
        g.fillRect(0, 0, 426, 240);
    }

    public final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return 0;
    }

    protected final void updateSelf(Graphics g) {
        if (fadeState == 0) {
            return;
        }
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
            fadeElapsed++;
            if (fadeElapsed == fadeDuration) {
                fadeState = 4;
            }
            return;
        }
        if (fadeState == 4) {
            visible = true;
            fadeState = 0;
            return;
        }
    }
}
