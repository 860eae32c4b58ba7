package game.core;

/**
 * Rectangle that can be chained to another through next.
 */
final class Box
{
  int left;
  int top;
  int width;
  int height;
  int right;
  Box next = null;

  public Box(int x, int y, int w, int h) {
    left = x;
    top = y;
    width = w;
    height = h;
    right = (this.width + this.height);
  }
}
