package app.actor;

/**
 * Scrolling camera in fixed-point world coordinates, clamped to the bounds given at construction.
 * It can jump or ease to a target point with moveTo(), or ease towards an actor with follow().
 */
public final class Camera {
  /** Camera position: the top left of the screen, clamped to the bounds. */
  private int mPosX;
  private int mPosY;

  /** The camera position converted to screen scale. */
  private int mOffsetX;
  private int mOffsetY;

  /** Whether follow() eases towards the moveTo() target when no actor is given. */
  private boolean followingOnMoveTo;

  /** This represents the position where the camera is headed to. */
  private int targetX;

  private int targetY;

  /** These represent the maximum size of the bounds the camera is allowed to scroll through. */
  private int mMaxX;

  private int mMaxY;

  /** These represent the size of the screen (fixed point). */
  private int mScrnWidth;

  private int mScrnHeight;

  /** How far the camera may move past the bounds, horizontally and vertically. */
  private int mBorderDistLeft;

  private int mBorderDistUp;

  public Camera(int originX, int originY) {
    mMaxX = originX; // Setup Bounds
    mMaxY = originY;

    mScrnWidth = 240 << 18;
    mScrnHeight = 160 << 18;

    // Bounds well inside the screen get equal borders that centre them; otherwise a fixed border
    // is used
    if (mMaxX + (104 << 18) < mScrnWidth) {
      mBorderDistLeft = (mScrnWidth - mMaxX) >> 1; // Div by 2 to make equal borders
    } else {
      mBorderDistLeft = 52 << 18;
    }

    if (mMaxY + (72 << 18) < mScrnHeight) {
      mBorderDistUp = (mScrnHeight - mMaxY) >> 1;
    } else {
      mBorderDistUp = 36 << 18;
    }
  }

  /** Converts a world x distance to screen scale. */
  public static int fixedToPixels(int x) {
    // World units are screen units shifted left by 17: 1 << 17 world units multiplied by 32768 and
    // shifted right by 32 gives 1.
    return (int) (x * 32768L >> 32);
  }

  /** Converts a world y distance to screen scale. */
  public static int fixedToPixelsScaled(int y) {
    return (int) (y * 32768L >> 32);
  }

  /** Converts a screen x distance to world scale. */
  public static int pixelsToFixed(int x) {
    return (int) (((long) x << 32) / 32768L);
  }

  /** Converts a screen y distance to world scale. */
  public static int pixelsToFixedScaled(int y) {
    return (int) (((long) y << 32) / 32768L);
  }

  // ===================================================================================================
  // ***************************************************************************************************
  // GET METHODS
  // ***************************************************************************************************
  // ===================================================================================================

  /**
   * returns the center X position of the screen on the game origin.
   */
  public final int getCenterX() {
    return mPosX + (mScrnWidth >> 1);
  }

  /**
   * returns the center Y position of the screen on the game origin.
   */
  public final int getCenterY() {
    return mPosY + (mScrnHeight >> 1);
  }

  /**
   * Returns the camera's x position.
   */
  public final int getPosX() {
    return mPosX;
  }

  /**
   * Returns the camera's y position.
   */
  public final int getPosY() {
    return mPosY;
  }

  // ============================================================================
  // ****************************************************************************
  // METHODS
  // ****************************************************************************
  // ============================================================================

  /**
   * Clamps an x position so that the screen stays within the bounds plus the border.
   */
  private int clampToMinMaxX(int x) {
    if (x < -mBorderDistLeft) {
      return -mBorderDistLeft; // Cap to the left side
    }
    // The right clamp is applied after the left one, so when the bounds plus border are narrower
    // than the screen, the right-side limit wins.
    if (mScrnWidth + x > mMaxX + mBorderDistLeft) {
      return (mMaxX + mBorderDistLeft) - mScrnWidth; // Cap to the right side
    }
    return x;
  }

  /**
   * Clamps a y position so that the screen stays within the bounds plus the border.
   */
  private int clampToMinMaxY(int y) {
    if (y < -mBorderDistUp) {
      return -mBorderDistUp; // Cap to the top side
    }
    if (mScrnHeight + y > mMaxY + mBorderDistUp) {
      return (mMaxY + mBorderDistUp) - mScrnHeight; // Cap to the bottom side
    }
    return y;
  }

  public final void setPosition(int px, int py) {
    mPosX = clampToMinMaxX(px);
    mPosY = clampToMinMaxY(py);

    // The cached offsets must be refreshed on every position change because toScreenX and
    // toScreenY subtract them.
    mOffsetX = (int) (mPosX * 32768L >> 32);
    mOffsetY = (int) (mPosY * 32768L >> 32);
  }

  public final void moveTo(int x, int y, boolean noSnap) {
    // x and y give the desired centre of the screen, not its top left
    targetX = clampToMinMaxX(x - (mScrnWidth >> 1));
    targetY = clampToMinMaxY(y - (mScrnHeight >> 1));

    if (noSnap) {
      setPosition(targetX, targetY);
    } else {
      followingOnMoveTo = true; // Let follow() ease towards the target
    }
  }

  /**
   * Moves the camera a step towards the actor, or towards the moveTo() target when no actor is
   * given.
   */
  public final void follow(int mag, Actor followActor) {
    // Without an actor, follow() only moves after a moveTo() that was not snapped;
    // followingOnMoveTo is never cleared here.
    if (followActor == null && !followingOnMoveTo) {
      return;
    }

    // If there is a actor, then the camera will follow that actor, else it will follow targetX and
    // targetY
    int dx = (followActor == null) ? targetX - mPosX
        : clampToMinMaxX(followActor.getPosX() - (mScrnWidth >> 1)) - mPosX;
    int dy = (followActor == null) ? targetY - mPosY
        : clampToMinMaxY(followActor.getPosY() - (mScrnHeight >> 1)) - mPosY;
    int speed = (followActor == null) ? 512 : 256;

    // Move by a fraction of the distance to the target
    dx = (int) ((long) dx * (speed * mag) >> 16);
    dy = (int) ((long) dy * (speed * mag) >> 16);
    setPosition(mPosX + dx, mPosY + dy);
  }

  /**
   * toWorldX: Converts a screen x coordinate to the game's own X.
   */
  public final int toWorldX(int x) {
    return (int) (((long) x << 32) / 32768L) + mPosX; // Scale up and add on camera
  }

  /**
   * toWorldY: Converts a screen y coordinate to the game's own Y.
   */
  public final int toWorldY(int y) {
    return (int) (((long) y << 32) / 32768L) + mPosY; // Scale up and add on camera
  }

  /**
   * toScreenX: Converts the game's own X to a screen x coordinate.
   */
  public final int toScreenX(int actorPosX) {
    return (int) (actorPosX * 32768L >> 32) - mOffsetX; // Scale down and subtract camera
  }

  /**
   * toScreenY: Converts the game's own Y to a screen y coordinate.
   */
  public final int toScreenY(int actorPosY) {
    return (int) (actorPosY * 32768L >> 32) - mOffsetY; // Scale down and subtract camera
  }
}
