package app.game;

/**
 * Hooks a sprite calls at start, on each loop, on collision and at the end.
 */
public abstract interface SpriteListener
{
  public abstract void onBegin(GameScreen mgc);

  public abstract void onLoop(GameScreen mgc);

  public abstract boolean onCollide(GameScreen mgc, int nextMapId, int nextX);

  public abstract void onEnd(GameScreen mgc);
}
