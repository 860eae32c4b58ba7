package app.menu;

import app.game.GameScreen;
import app.game.SpriteListener;
import app.ui.SelectionMenu;

/**
 * A menu with no behaviour of its own: every listener callback does nothing and taps report false.
 */
public final class EmptyScene extends SelectionMenu implements SpriteListener {
    @Override // app.game.SpriteListener
    public final boolean onPointer(GameScreen screen, int x, int y) {
        return false;
    }

    @Override // app.game.SpriteListener
    public final void onFire(GameScreen screen) {
    }

    @Override // app.game.SpriteListener
    public final void onCancel(GameScreen screen) {
    }

    @Override // app.game.SpriteListener
    public final void onConfirm(GameScreen screen) {
    }
}
