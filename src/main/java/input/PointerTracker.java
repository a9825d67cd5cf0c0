/*
 * Keeps up to five touch pointers in a live array written by input events and a published array
 * read by the game. pressPointer claims a free slot, and movePointer and releasePointer update the
 * slot found by pointer id. commitPointers advances each slot's state and copies it into the
 * published slot at the same index. initPointers must run before any other method, since both
 * arrays start out holding nulls.
 */
package input;

public final class PointerTracker {
      
      private static PointerState[] livePointers = new PointerState[5];
      public static PointerState[] publishedPointers = new PointerState[5];

      /**
       * Free slots (state 0) never match, so an id can be used again once its slot has been freed.
       */
      private static PointerState findPointer(int id) {
            for (int i = 0; i < livePointers.length; i++) {
                  if (livePointers[i].state != 0 && livePointers[i].id == id) {
                        return livePointers[i];
                  }
            }
            return null;
      }

      public static void initPointers() {
            for (int i = 0; i < livePointers.length; i++) {
                  livePointers[i] = new PointerState();
            }
            for (int i = 0; i < publishedPointers.length; i++) {
                  publishedPointers[i] = new PointerState();
            }
      }

      /**
       * A press for an id that is already tracked is ignored, and so is a press that arrives while
       * all five slots are in use.
       */
      public static void pressPointer(int id, int x, int y) {
            PointerState pointerState = findPointer(id);
            if (pointerState == null) {
                  for (int i = 0; i < livePointers.length; i++) {
                        if (livePointers[i].state == 0) {
                              pointerState = livePointers[i];
                              break;
                        }
                  }
                  if (pointerState != null) {
                        pointerState.id = id;
                        pointerState.x = x;
                        pointerState.y = y;
                        pointerState.dx = 0;
                        pointerState.dy = 0;
                        pointerState.state = 1;
                        return;
                  }
                  return;
            }
      }

      /**
       * State changes depend on what the previous commit published, so each pressed or released
       * state is visible for exactly one commit. For example, a press gives live state 1, which is
       * published as 1, and the next commit turns it into 2. A press and a release before any
       * commit give 4, which is published once and then freed.
       */
      public static void commitPointers() {
            for (int i = 0; i < livePointers.length; i++) {
                  PointerState livePointerState = livePointers[i];
                  PointerState publishedPointerState = publishedPointers[i];
                  switch (publishedPointerState.state) {
                        case 1:
                              if (livePointerState.state == 1) {
                                    livePointerState.state = 2;
                                    break;
                              }
                              else if (livePointerState.state == 4) {
                                    // The press was already published; only the release is left.
                                    livePointerState.state = 3;
                              }
                              break;
                        // A release stays published for one commit; after that the live slot is
                        // freed and published as 0.
                        case 3:
                        case 4:
                              if (livePointerState.state != 3 && livePointerState.state != 4) {
                                    break;
                              }
                              livePointerState.state = 0;
                              break;
                        default:
                              break;
                  }
                  publishedPointerState.id = livePointerState.id;
                  publishedPointerState.x = livePointerState.x;
                  publishedPointerState.y = livePointerState.y;
                  publishedPointerState.dx = livePointerState.dx;
                  publishedPointerState.dy = livePointerState.dy;
                  publishedPointerState.state = livePointerState.state;
                  // Deltas restart from zero once copied, so each published dx and dy is the
                  // motion since the previous commit, while a freed slot keeps its last values.
                  if (livePointers[i].state != 0) {
                        livePointerState.dx = 0;
                        livePointerState.dy = 0;
                  }
            }
      }

      public static void movePointer(int id, int x, int y) {
            final PointerState pointerState = findPointer(id);
            if (pointerState != null) {
                  // Motion adds up between commits, so moves of +3 and then +4 in x give dx 7.
                  pointerState.dx += x - pointerState.x;
                  pointerState.dy += y - pointerState.y;
                  pointerState.x = x;
                  pointerState.y = y;
            }
      }

      public static void releasePointer(int id, int x, int y) {
            PointerState pointerState = findPointer(id);
            if (pointerState != null) {
                  pointerState.dx += x - pointerState.x;
                  pointerState.dy += y - pointerState.y;
                  pointerState.x = x;
                  pointerState.y = y;
                  // A release before the press reached state 2 becomes 4. commitPointers publishes
                  // that as a combined press and release or, if the press was already published,
                  // turns it into 3.
                  if (pointerState.state == 1) {
                        pointerState.state = 4;
                        return;
                  }
                  pointerState.state = 3;
            }
      }
}
