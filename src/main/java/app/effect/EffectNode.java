package app.effect;

import app.social.LeaderboardFetchTask;
import app.render.sprite.SpriteManager;

/**
 * One sprite-positioning slot in a two-dimensional animation program: a single sprite with position,
 * scale, rotation, visibility and alpha properties that the animation program sets and the node
 * draws.
 */
public final class EffectNode {
  /** Fixed-point scale applied to the stored x and y offsets. */
  private static int fixedScale = LeaderboardFetchTask.divideFixed(65536, 4473924);

  /** The sprite id to draw. */
  private short sprite;

  /** X offset. */
  private short x;

  /** Y offset. */
  private short y;

  /** Base scale; setting it resets both axis scales. */
  private int size;

  /** Current x-axis scale. */
  private int sx;

  /** Current y-axis scale. */
  private int sy;

  /** The sprite's current rotation, in degrees. */
  private short rotation;

  /** Whether the sprite is flipped horizontally. */
  private boolean flip;

  /** Whether the sprite is rendered. */
  private boolean visible;

  /** The sprite's alpha. */
  private short alpha;

  public EffectNode() {
    reset();
  }

  /** Resets every property to its default (visible, neutral transform). */
  public final void reset() {
    sprite = 0;
    x = 0;
    y = 0;
    size = 4096; // 256 << 4
    sx = size;
    sy = size;
    rotation = 0;
    flip = false;
    visible = true;
    alpha = 255;
  }

  /**
   * Draws the node offset by (240, 160); the arguments are not used.
   */
  public final void draw(int centerX, int centerY) {
    if (visible) {
      // Convert the stored offsets to pixels
      int px = (x * fixedScale) >> 16;
      int py = (y * fixedScale) >> 16;

      // Axis scales as passed to the renderer
      int sizeX = sx << 4;
      int sizeY = sy << 4;

      // Draw the sprite
      SpriteManager.drawSpriteTransformed(
        sprite, px + 240, py + 160, flip, rotation, alpha, sizeX, sizeY);
    }
  }

  /**
   * Sets one property of the node from an animation command.
   *
   * @param subType the property to change (sprite, offset, scale, rotation, etc.)
   * @param value the new value for the property
   */
  public final void setAttribute(int subType, short value) {
    switch (subType) {
      case 0: // Sprite Index in render table
        sprite = value;
        break;

      case 1: // X
        x = value;
        break;

      case 2: // Y
        y = value;
        break;

      case 3: // Size (sets both axis scales)
        size = value & 0xffff;
        sx = size;
        sy = size;
        break;

      case 4: // Rotation (0 <= rotation < 360)
        // Out-of-range values wrap into 0-359; adding 36000 keeps the remainder non-negative for
        // values down to -36000.
        rotation = (value < 360 && value >= 0) ? value : (short) ((36000 + value) % 360);
        break;

      case 5: // Flip X (true: 1, false: !1)
        // Only exactly 1 counts as true; any other value clears the flag.
        flip = (value != 1) ? false : true;
        break;

      case 6: // Visible (true: 1, false: !1)
        visible = (value != 1) ? false : true;
        break;

      case 8: // Alpha
        alpha = value;
        break;

      case 9: // X scale
        sx = value & 0xffff;
        break;

      case 10: // Y scale
        sy = value & 0xffff;
        break;

      default:
        break;
    }
  }
}
