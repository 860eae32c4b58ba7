package app.ui;

import com.a.a.e.o;

/**
 * Base for transitions. Nothing here sets finished; subclasses must.
 */
public abstract class Transition {
    public boolean finished = false;

    public abstract int getProgress();

    public abstract int draw(o graphics, int x, int y, int width, boolean selected);

    public abstract boolean handleKey(int key);

    public abstract void keyPressed(int key);

    public abstract void reset();

    public abstract void update();
}
