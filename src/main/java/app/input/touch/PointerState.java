/*
 * One touch pointer's id, position, movement delta and lifecycle state.
 */
package app.input.touch;

public final class PointerState {
  public int id;
  public int x;
  public int y;
  public int deltaX;
  public int deltaY;
  public int state = 0;
}
