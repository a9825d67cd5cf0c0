/*
 * Connects Android touch events to the game through configurable screen zones. onTouchEvent, which
 * shares a lock with the commit step, records pointer presses, moves and releases in
 * PointerTracker. updatePointers, run each frame, commits them and passes each published slot to
 * dispatchZones. Depending on their type, the zones installed by setZones drive KeyInput bits,
 * send zone-relative positions to Game or app.loop2.GameLoop according to GameLoop.currentScreen,
 * or fire one-frame key taps.
 */
package input;

import android.view.MotionEvent;

import app.achievement.FixedMath;
import app.loop2.Game;
import app.timing2.GameLoop;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

public final class TouchInput {
      /**
       * Flat array with seven ints per zone; null turns zone dispatch off.
       */
      private static int[ ]   touchZones         = null;
      /**
       * Indexed by zone and pointer slot: 1 while that pointer holds the zone, 0 otherwise.
       */
      private static int[ ][ ] zoneStates       = null;
      /**
       * Id of the installed zone set; setZones ignores a repeat of the same id.
       */
      private static int      zoneSetId         = -1;
      private static int      apiLevel          = PMOS.API_LEVEL;
      public static int       offsetX           = 0;
      public static int       offsetY           = 0;
      /**
       * Slot id used for the next single-pointer touch on API levels below 5.
       */
      private static int      activeSlot        = 0;
      
      public static synchronized void initPointers() {
            PointerTracker.initPointers();
      }
      
      // action: 0 press, 1 release, 2 move.
      // Zones take seven ints each: type, x, y, width, height, key mask at index 5.
      private static void dispatchZones(final int x, final int y, final int action, final int pointerId) {
            // pointerId is the PointerTracker slot index, 0 to 4, which matches the second
            // dimension of zoneStates.
            if (pointerId < 0 || pointerId >= 5) {
                  return;
            }
            if (touchZones == null || (action != 0 && action != 2 && action != 1)) {
                  return;
            }
            // Scaled to 16.16 fractions of a 960x540 screen
            final int screenX = (x << 16) / 960;
            // For example, x 480 gives (480<<16)/960 = 32768 and y 270 gives (270<<16)/540 =
            // 32768, both halfway across the screen.
            final int screenY = (y << 16) / 540;
            for (int i = 0; i < touchZones.length; i += 7) {
                  final int type = touchZones[i + 0];
                  switch (type) {
                        case 0: {
                              final int zone = i / 7;
                              // A release, or a press or move outside the zone, lets go of the
                              // zone's keys if this pointer held them. A press or move inside
                              // presses them, so sliding a finger in or out changes the keys.
                              if (action == 1 || !hitTest(screenX, screenY, i)) {
                                    if (zoneStates[zone][pointerId] == 1) {
                                          KeyInput.releaseKeys(touchZones[i + 5]);
                                          zoneStates[zone][pointerId] = 0;
                                    }
                                    break;
                              }
                              if (zoneStates[zone][pointerId] == 0) {
                                    KeyInput.pressKeys(touchZones[i + 5]);
                                    zoneStates[zone][pointerId] = 1;
                              }
                              break;
                        }
                        case 2: {
                              final int zone = i / 7;
                              int evtAction = action;
                              // Leaving the zone counts as a release for a pointer that held it
                              // and is ignored for one that did not.
                              if (!hitTest(screenX, screenY, i)) {
                                    if (zoneStates[zone][pointerId] == 0) {
                                          break;
                                    }
                                    evtAction = 1;
                              }
                              // The offset from the zone's corner is divided by the zone's size
                              // through FixedMath.div to give a position inside the zone.
                              final int localX = FixedMath.div(screenX - touchZones[i + 1], touchZones[i + 3]);
                              final int localY = FixedMath.div(screenY - touchZones[i + 2], touchZones[i + 4]);
                              // A pointer that does not hold the zone can only start holding it
                              // with a press; moves and releases inside it are ignored.
                              if (zoneStates[zone][pointerId] == 0) {
                                    if (evtAction == 0) {
                                          if (GameLoop.currentScreen == 0) {
                                                Game.pointerPressed(localX, localY, pointerId);
                                          }
                                          if (GameLoop.currentScreen == 2) {
                                                app.loop2.GameLoop.tapScaled(localX, localY, pointerId);
                                          }
                                          zoneStates[zone][pointerId] = 1;
                                    }
                                    break;
                              }
                              // While the zone is held, a move goes to Game.pointerReleased or
                              // releaseScaled. A release, or leaving the zone, goes to
                              // Game.pointerDragged or holdScaled and then frees the zone.
                              if (evtAction == 2) {
                                    if (GameLoop.currentScreen == 0) {
                                          Game.pointerReleased(localX, localY, pointerId);
                                    }
                                    if (GameLoop.currentScreen == 2) {
                                          app.loop2.GameLoop.releaseScaled(localX, localY, pointerId);
                                    }
                              }
                              else if (evtAction == 1) {
                                    if (zoneStates[zone][pointerId] != 1) {
                                          break;
                                    }
                                    if (GameLoop.currentScreen == 0) {
                                          Game.pointerDragged(localX, localY, pointerId);
                                    }
                                    if (GameLoop.currentScreen == 2) {
                                          app.loop2.GameLoop.holdScaled(localX, localY, pointerId);
                                    }
                                    zoneStates[zone][pointerId] = 0;
                              }
                              break;
                        }
                        case 3: {
                              if (action != 0 || !hitTest(screenX, screenY, i)) {
                                    break;
                              }
                              // Setting the pressed and released bits together makes
                              // KeyInput.advanceFrame report the keys as held for exactly one
                              // frame.
                              KeyInput.pressedKeys |= touchZones[i + 5];
                              KeyInput.releasedKeys |= touchZones[i + 5];
                              break;
                        }
                        default: {
                              break;
                        }
                  }
            }
      }
      
      /**
       * zoneStates is created once as 20 zones by 5 pointers, so a zone array may hold at most 20
       * zones. States are cleared only when a different, non-null set is installed.
       */
      public static void setZones(final int id, final int[ ] zones) {
            if (zoneStates == null) {
                  zoneStates = new int[20][5];
            }
            if (zoneSetId == id) {
                  return;
            }
            TouchInput.touchZones = zones;
            zoneSetId = id;
            if (zones != null) {
                  for (int z = 0; z < 20; ++z) {
                        for (int i = 0; i < 5; ++i) {
                              zoneStates[z][i] = 0;
                        }
                  }
            }
      }
      
      public static synchronized void onTouchEvent(final MotionEvent motionEvent) {
            // Without multi-touch, the single pointer takes the next slot id, 0 to 4 in turn,
            // after every release. A new press before the next commit therefore cannot match the
            // released slot's id and be ignored.
            if (apiLevel < 5) {
                  switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                              PointerTracker.pressPointer(activeSlot, (int)motionEvent.getX() - offsetX, (int)motionEvent.getY() - offsetY);
                              break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                              PointerTracker.movePointer(activeSlot, (int)motionEvent.getX() - offsetX, (int)motionEvent.getY() - offsetY);
                              break;
                        }
                        case MotionEvent.ACTION_UP: {
                              PointerTracker.releasePointer(activeSlot, (int)motionEvent.getX() - offsetX, (int)motionEvent.getY() - offsetY);
                              activeSlot = (activeSlot + 1) % 5;
                              break;
                        }
                  }
            }
            else {
                  final int action = motionEvent.getAction();
                  // The pointer index and id come from PMVersionWrap, and coordinates are shifted
                  // by offsetX and offsetY as in the single-pointer path.
                  final int index = PMVersionWrap.getPointerIndex(action);
                  final int pointerId = PMVersionWrap.getPointerId(motionEvent, index);
                  // Low byte is the action: 0 and 5 go down, 1 and 6 go up, 2 moves all pointers,
                  // 3 (cancel) lifts all pointers.
                  switch (action & 0xFF) {
                        case 0:
                        case 5: {
                              PointerTracker.pressPointer(pointerId, PMVersionWrap.getPointerX(motionEvent, index) - offsetX, PMVersionWrap.getPointerY(motionEvent, index) - offsetY);
                              break;
                        }
                        case 1:
                        case 6: {
                              PointerTracker.releasePointer(pointerId, PMVersionWrap.getPointerX(motionEvent, index) - offsetX, PMVersionWrap.getPointerY(motionEvent, index) - offsetY);
                              break;
                        }
                        case 2: {
                              for (int i = 0; i < PMVersionWrap.getPointerCount(motionEvent); ++i) {
                                    PointerTracker.movePointer(PMVersionWrap.getPointerId(motionEvent, i), PMVersionWrap.getPointerX(motionEvent, i) - offsetX, PMVersionWrap.getPointerY(motionEvent, i) - offsetY);
                              }
                              break;
                        }
                        case 3: {
                              for (int i = 0; i < PMVersionWrap.getPointerCount(motionEvent); ++i) {
                                    PointerTracker.releasePointer(PMVersionWrap.getPointerId(motionEvent, i), PMVersionWrap.getPointerX(motionEvent, i) - offsetX, PMVersionWrap.getPointerY(motionEvent, i) - offsetY);
                              }
                              break;
                        }
                  }
            }
      }
      
      /**
       * Bounds are inclusive on both ends, so a zone at x 16384 with width 32768 accepts x from
       * 16384 to 49152.
       */
      private static boolean hitTest(final int x, final int y, final int i) {
            final int dx = x - touchZones[i + 1];
            final int dy = y - touchZones[i + 2];
            return dx >= 0 && dy >= 0 && dx <= touchZones[i + 3] && dy <= touchZones[i + 4];
      }
      
      /**
       * The first pass sends the release half of a tap that the previous frame published as 4,
       * before commitPointers frees that slot. The second pass acts on the new states, so a tap
       * made within one frame is pressed in this frame and released in the next.
       */
      public static void updatePointers() {
            for (int i = 0; i < 5; ++i) {
                  final PointerState pointerState = PointerTracker.publishedPointers[i];
                  switch (pointerState.state) {
                        case 4: {
                              dispatchZones(pointerState.x, pointerState.y, 1, i);
                              break;
                        }
                        default: {
                              break;
                        }
                  }
            }
            syncPointers();
            for (int i = 0; i < 5; ++i) {
                  final PointerState pointerState = PointerTracker.publishedPointers[i];
                  switch (pointerState.state) {
                        case 1:
                        case 4: {
                              dispatchZones(pointerState.x, pointerState.y, 0, i);
                              break;
                        }
                        case 2: {
                              // A held pointer is dispatched only when it has moved since the last
                              // commit.
                              if (pointerState.dx == 0 && pointerState.dy == 0) {
                                    break;
                              }
                              dispatchZones(pointerState.x, pointerState.y, 2, i);
                              break;
                        }
                        case 3: {
                              dispatchZones(pointerState.x, pointerState.y, 1, i);
                              break;
                        }
                        default: {
                              break;
                        }
                  }
            }
      }
      
      /**
       * Synchronized on the same class monitor as onTouchEvent, so touch events cannot change the
       * live pointers during a commit.
       */
      private synchronized static void syncPointers() {
            PointerTracker.commitPointers();
      }
}
