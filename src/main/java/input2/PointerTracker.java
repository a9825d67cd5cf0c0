/*
 * Tracks up to five touch pointers in two parallel slot arrays: the live one is written by event
 * callbacks and the snapshot one is read by frame logic. commit advances each live phase from what
 * the snapshot last showed, copies live into snapshot and zeroes live movement, so each snapshot
 * holds one frame's changes. init must run first because both arrays start out holding nulls.
 * Phases are 0 idle, 1 just down, 2 held, 3 up, and 4 down and up before a commit.
 */
package input2;

public final class PointerTracker {
    private static PointerState[] livePointers = new PointerState[5];
    public static PointerState[] snapshotPointers = new PointerState[5];

    // Find active pointer with given ID
    private static PointerState findPointer(int id) {
        // Only non-idle slots match, so an id is free for reuse once a commit has returned its
        // slot to idle.
        for (PointerState p : livePointers) {
            if (p.state != 0) { // 0 = idle
                if (p.id == id) return p;
            }
        }
        return null;
    }

    public static void init() {
        for (int i = 0; i < livePointers.length; i++) {
            livePointers[i] = new PointerState();
        }
        for (int i2 = 0; i2 < snapshotPointers.length; i2++) {
            snapshotPointers[i2] = new PointerState();
        }
    }

    /**
     * A down for an id still in a non-idle slot, including one lifted but not yet idle, is
     * ignored; with all five slots busy the touch is dropped.
     */
    public static void pointerDown(int paramInt1, int paramInt2, int paramInt3) {
        PointerState localPointerState = findPointer(paramInt1);
        if (localPointerState == null) {
            for (int i = 0; i < 5; i++) {
                if (livePointers[i].state == 0) {
                    localPointerState = livePointers[i];
                    break;
                }
            }
            if (localPointerState != null) {
                localPointerState.id = paramInt1;
                localPointerState.x = paramInt2;
                localPointerState.y = paramInt3;
                localPointerState.dx = 0;
                localPointerState.dy = 0;
                localPointerState.state = 1;
            }
        }
    }

    /**
     * A tap, down then up before any commit, leaves live 4; the first commit shows 4 in the
     * snapshot and the next returns the slot to 0. A press goes 1, then 2 on the next commit while
     * held, then 3 after the up, and 0 one commit later.
     */
    public static void commit() {
        for (int i = 0; i < 5; i++) {
            switch (snapshotPointers[i].state) {
                case 1:
                    if (livePointers[i].state == 1) {
                        livePointers[i].state = 2;
                    } else if (livePointers[i].state == 4) {
                        livePointers[i].state = 3; // down already seen, report only the up
                    }
                    break;
                case 3: // up
                case 4: // down and up in the same frame
                    if (livePointers[i].state == 3) {
                        livePointers[i].state = 0;
                    }

                    if (livePointers[i].state == 4) {
                        livePointers[i].state = 0;
                    }
                    break;
                default:
                    break;
            }

            // Sync snapshot with live state
            snapshotPointers[i].id = livePointers[i].id;
            snapshotPointers[i].x = livePointers[i].x;
            snapshotPointers[i].y = livePointers[i].y;
            snapshotPointers[i].dx = livePointers[i].dx;
            snapshotPointers[i].dy = livePointers[i].dy;
            snapshotPointers[i].state = livePointers[i].state;

            // Reset deltas if pointer still active
            if (livePointers[i].state != 0) {
                livePointers[i].dx = 0;
                livePointers[i].dy = 0;
            }
        }
    }

    public static void pointerMove(int paramInt1, int paramInt2, int paramInt3) {
        PointerState localPointerState = findPointer(paramInt1);
        if (localPointerState != null) {
            localPointerState.dx += paramInt2 - localPointerState.x;
            localPointerState.dy += paramInt3 - localPointerState.y;
            localPointerState.x = paramInt2;
            localPointerState.y = paramInt3;
        }
    }

    public static void pointerUp(int paramInt1, int paramInt2, int paramInt3) {
        PointerState localPointerState = findPointer(paramInt1);
        if (localPointerState != null) {
            localPointerState.dx += paramInt2 - localPointerState.x;
            localPointerState.dy += paramInt3 - localPointerState.y;
            localPointerState.x = paramInt2;
            localPointerState.y = paramInt3;

            if (localPointerState.state == 1) {
                localPointerState.state = 4; // down and up in the same frame
            } else {
                localPointerState.state = 3; // up
            }
        }
    }
}
