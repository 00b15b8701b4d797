/*
 * Closes the application from a per-frame handler that reads the fade layer. At fadeState 0 it
 * terminates once canvas.buildMessage(4) returns null, at 2 it starts a fade with argument 1, and
 * at 3 it calls buildMessage(4) again. onShow and onHide do nothing, and the instance is created
 * lazily.
 */
package scene;

import com.nttdocomo.ui.IApplication;

import game.FadeLayer;
import game.GameContext;
import game.Listener;

public final class ExitScene implements Listener {
    private static ExitScene instance = null;

    public static ExitScene getInstance() {
        if (instance == null) {
            instance = new ExitScene();
        }
        return instance;
    }

    public final void onShow(GameContext canvas) {
    }

    public final boolean onConfirm(GameContext canvas) {
        FadeLayer layer = canvas.layer;
        if (layer.fadeState == 0) {
            if (canvas.buildMessage(4) == null) {
                IApplication.getCurrentApp().terminate();
            }
        } else if (layer.fadeState == 2) {
            layer.startFade(1);
        } else if (layer.fadeState == 3) {
            canvas.buildMessage(4);
        }
        return true;
    }

    public final void onHide(GameContext canvas) {
    }
}
