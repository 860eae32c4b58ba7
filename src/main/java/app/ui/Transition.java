package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Base for transitions. Nothing here sets finished; subclasses must.
 */
public abstract class Transition {
    public boolean finished = false;

    public abstract int getProgress();

    public abstract int draw(Graphics graphics, int x, int y, int width, boolean selected);

    public abstract boolean handleKey(int key);

    public abstract void keyPressed(int key);

    public abstract void reset();

    public abstract void update();
}
