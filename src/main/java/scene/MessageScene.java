/*
 * Wraps one ObjectItem script in a BaseScene. dispatch takes the script from params[0], gives it
 * cursorImage and returns 1, and the paint, reset, panel and release hooks forward to it. On each
 * onFrame it runs runTransition while currentText is non-empty; otherwise it polls input. A
 * non-empty answer plays sounds[1], and "true" or "false" is passed on to showResult, while any
 * other answer only plays the sound.
 */
package scene;

import game.FadeLayer;
import game.GameContext;
import game.SoundManager;
import nazo.ObjectItem;

public final class MessageScene extends BaseScene {
    private static MessageScene instance;
    private ObjectItem script;
    String currentText;

    public static MessageScene create() {
        if (instance == null) {
            instance = new MessageScene();
        }
        return instance;
    }

    public final void updateScene() {
    }

    private MessageScene() {
        script = null;
        currentText = "";
    }

    public final int dispatch(GameContext canvas, Object[] params) {
        script = (ObjectItem) params[0];
        script.setImage(cursorImage);
        return 1;
    }

    /**
     * currentText holds what runTransition returns, so a non-empty result keeps the transition
     * running on later frames instead of polling input.
     */
    public final void onFrame(GameContext canvas) {
        if (!currentText.equals("")) {
            currentText = runTransition(canvas);
        } else {
            String text;
            if ((text = pollInput(canvas, script)).equals("")) {
                currentText = runTransition(canvas);
            } else {
                SoundManager.playOnce(1, sounds[1], 100);
                if (text.equals("true")) {
                    showResult(canvas, true);
                } else if (text.equals("false")) {
                    showResult(canvas, false);
                }
            }
        }
    }

    public final void setupScene(FadeLayer layer) {
        script.paint(layer, BaseScene.originX, BaseScene.originY);
    }

    public final void resetState() {
        script.reset();
    }

    public final void hidePanels() {
        script.hideAll();
        script.hide();
    }

    public final void showPanels() {
        script.show();
    }

    public final void releaseResources() {
        if (script != null) {
            script.clear();
            script = null;
        }
    }
}
