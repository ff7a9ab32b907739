package game.rpg;

/**
 * Generic 2D box holding an origin position (originX, originY) and the extents
 * (extentX, extentY).
 */
final class Box {
  public int extentY;
  public int extentX;
  public int originY;
  public int originX;

  /**
   * The arguments map in order to originX, originY, extentX and extentY; the no-argument form
   * leaves all four at 0.
   */
  public Box(int x, int y, int width, int height) {
    this.originX = x;
    this.originY = y;
    this.extentX = width;
    this.extentY = height;
  }

  public Box() {
    this.extentY = 0;
    this.extentX = 0;
    this.originY = 0;
    this.originX = 0;
  }
}
