package input;

/**
 * One touch pointer slot in screen pixels, less the touch offset.
 */
public final class PointerState {
      public int               id;
      public int               x;
      public int               y;
      public int               dx;
      public int               dy;
      // 0 free, 1 pressed, 2 held, 3 released, 4 pressed and released before being published
      public int               state    =  0;
      
}
