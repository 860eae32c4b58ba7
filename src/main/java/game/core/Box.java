package game.core;

/**
 * Path-search node: a grid cell, the cost from the start, the estimate to the goal, their
 * total, and the node it was reached from.
 */
final class Box
{
  int x;
  int y;
  int cost;
  int heuristic;
  int total;
  Box parent = null;

  public Box(int x, int y, int cost, int heuristic) {
    this.x = x;
    this.y = y;
    this.cost = cost;
    this.heuristic = heuristic;
    total = (this.cost + this.heuristic);
  }
}
