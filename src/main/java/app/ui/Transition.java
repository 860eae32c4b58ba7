package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Base for menu entries. Nothing here sets disabled; subclasses must.
 */
public abstract class Transition {
    public boolean disabled = false;

    public abstract int getItemHeight();

    public abstract int draw(Graphics graphics, int x, int y, int width, boolean selected);

    public abstract boolean onTap(int x);

    public abstract void keyPressed(int key);

    public abstract void onRightKey();

    public abstract void onLeftKey();
}
