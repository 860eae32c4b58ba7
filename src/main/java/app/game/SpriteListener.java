package app.game;

/**
 * Hooks the top screen calls for the left soft key (confirm), the fire key, a tap and the right
 * soft key (cancel).
 */
public abstract interface SpriteListener
{
  public abstract void onConfirm(GameScreen screen);

  public abstract void onFire(GameScreen screen);

  public abstract boolean onPointer(GameScreen screen, int x, int y);

  public abstract void onCancel(GameScreen screen);
}
