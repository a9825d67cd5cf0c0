/*
 * Tracks up to five pointers in live slots written by touch events, and advance copies them into a
 * snapshot once per frame. Slot states are 0 free, 1 just pressed, 2 held, 3 released after the
 * press was seen, and 4 released before any snapshot saw the press. init must run first, because
 * both arrays start with null entries.
 */
package app.input.touch;

public final class TouchSlots {
  private static PointerState[] liveSlots = new PointerState[5];
  public static PointerState[] snapshot = new PointerState[5];

  /**
   * Matches only slots that are not free, so ids of finished touches are not found.
   */
  private static PointerState findSlot(int id) {
    PointerState slot;
    for (int i = 0; i < 5; i++) {
      if (liveSlots[i].state != 0 && liveSlots[i].id == id) {
        slot = liveSlots[i];
        return slot;
      }
    }
    slot = null;
    return slot;
  }

  public static void init() {
    for (int i = 0; i < liveSlots.length; i++) {
      liveSlots[i] = new PointerState();
    }
    for (int i = 0; i < snapshot.length; i++) {
      snapshot[i] = new PointerState();
    }
  }

  public static void press(int id, int x, int y) {
    PointerState slot = findSlot(id);
    // A press for an id that is already active is ignored, and a press while all five slots are
    // busy is dropped.
    if (slot == null) {
      for (int i = 0; i < 5; i++) {
        if (TouchSlots.liveSlots[i].state == 0) {
          slot = TouchSlots.liveSlots[i];
          break;
        }
      }
      if (slot != null) {
        slot.id = id;
        slot.x = x;
        slot.y = y;
        slot.deltaX = 0;
        slot.deltaY = 0;
        slot.state = 1;
      }
      return;
    }
  }

  public static void advance() {
    for (int i = 0; i < 5; i++) {
      switch (snapshot[i].state) {
        case 1:
          // A press seen last frame becomes held, or, if it has ended since, a release (state 3)
          // that is reported next frame.
          if (liveSlots[i].state == 1) {
            liveSlots[i].state = 2;
          }
          else if (liveSlots[i].state == 4) {
            liveSlots[i].state = 3; // press already seen, report only the release
          }
          break;
        case 3:
        case 4:
          if (liveSlots[i].state != 3 && liveSlots[i].state != 4) {
            break;
          }
          liveSlots[i].state = 0;
          break;
      }
      PointerState snap = snapshot[i];
      PointerState live = liveSlots[i];
      snap.id = live.id;
      snap.x = live.x;
      snap.y = live.y;
      snap.deltaX = live.deltaX;
      snap.deltaY = live.deltaY;
      snap.state = live.state;
      // Deltas restart after each copy, so each snapshot holds movement since the previous one;
      // for example, moves 10→13→11 give deltaX 1.
      if (liveSlots[i].state != 0) {
        liveSlots[i].deltaX = 0;
        liveSlots[i].deltaY = 0;
      }
    }
  }

  public static void move(int id, int x, int y) {
    PointerState slot = findSlot(id);
    if (slot != null) {
      slot.deltaX += x - slot.x;
      slot.deltaY += y - slot.y;
      slot.x = x;
      slot.y = y;
    }
  }

  public static void release(int id, int x, int y) {
    PointerState slot = findSlot(id);
    if (slot != null) {
      slot.deltaX += x - slot.x;
      slot.deltaY += y - slot.y;
      slot.x = x;
      slot.y = y;
      // A release before the press was snapshotted becomes state 4, so the press is still
      // reported.
      if (slot.state == 1) {
        slot.state = 4;
      }
      else {
        slot.state = 3;
      }
    }
  }
}
