package app.effect;

import app.render.sprite.SpriteManager;
import app.storage2.AssetArchive;
import app.tables2.TrigTable;
import audio.sound.AudioManager;

/**
 * Effect animation program: a list of node slots, plus a command stream that animates each slot's
 * sprite properties over time.
 */
public final class EffectPlayer {
  // Command entry key constants (16-bit values within the archive command stream)
  private static final int CMD_OPCODE_MASK = 0xf0; // bits 4-7: opcode (15 = instant, else timed easing)
  private static final int CMD_TARGET_MASK = 0xff00; // bits 8-15: target node/constant
  private static final int CMD_TYPE_MASK = 0x0f; // bits 0-3: type/sub-opcode
  private static final int TARGET_GLOBAL = 255; // 0xFF: global action
  private static final int TARGET_NONE = 254; // 0xFE: ignored target
  private static final int SUB_LAYER_PRIORITY = 7; // sub-opcode: node layer ordering
  private static final int SUB_AUDIO = 0; // sub-opcode 0 (on the global target: audio)

  /** The command stream. */
  private short[] mEntries;

  /** Active command slots for in-progress animations. */
  private short[] mSlots;

  /** Scan position in the commands array. */
  private int mNextIndex;

  /** Elapsed time in update ticks. */
  private int mStepCounter;

  /** Elapsed program time: {@code mStepCounter / 10}. */
  private int mAnimProgress;

  /** Total duration of the program. */
  private int mAnimLength;

  /** Duration in update ticks: {@code mAnimLength * 10}. */
  private int mTicks;

  /** The nodes the program animates, indexed by node id. */
  private EffectNode[] mNodes;

  /** Draw order: {@code mOrder[i]} is the node id drawn at layer {@code i}. */
  private short[] mOrder;

  /** Inverse draw order: {@code mInvOrder[nodeId]} is that node's current layer. */
  private int[] mInvOrder;

  /** Whether the program loops when it reaches its end. */
  private boolean mLoop;

  /** Time offset (in update ticks) the program seeks to when looping. */
  private int mLoopDelta;

  /** Loads an effect program from the asset archive and primes all its state for playback. */
  public static EffectPlayer load(short index) {
    AssetArchive.select(index);

    EffectPlayer p = new EffectPlayer();
    p.mAnimLength = AssetArchive.readShort();
    p.mTicks = p.mAnimLength * 10;

    p.mLoop = (AssetArchive.readUnsignedByte() & 1) > 0;

    // Node slots: create the per-index node and an identity draw order
    int nodeCount = AssetArchive.readUnsignedByte();
    p.mOrder = new short[nodeCount];
    p.mInvOrder = new int[nodeCount];
    p.mNodes = new EffectNode[nodeCount];
    for (int i = 0; i < nodeCount; i++) {
      p.mNodes[i] = new EffectNode();
      p.mOrder[i] = (short) i;
    }

    if (p.mLoop) {
      // The value is narrowed to a signed short before being scaled, so a stored loop offset above
      // 32767 becomes negative.
      p.mLoopDelta = (short) AssetArchive.readUShort() * 10;
    }

    // Allocate the command buffer and read the command stream
    p.mSlots = new short[AssetArchive.readShort()];
    p.mEntries = new short[AssetArchive.readShort()];
    for (int i = 0; i < p.mEntries.length; i++) {
      p.mEntries[i] = AssetArchive.readShort();
    }

    // Initialise the player's state for the start of the effect
    p.mStepCounter = 0;
    p.mAnimProgress = 0;
    p.mNextIndex = 0;
    for (int i = 0; i < p.mSlots.length; i++) {
      p.mSlots[i] = -1;
    }

    // Pre-load the audio referenced by global instant entries; timed entries are skipped
    int idx = 0;
    while (idx < p.mEntries.length) {
      // Entries have no length field, so the scan must use the opcode to step over them; a wrong
      // stride would read the following entries misaligned.
      if (((p.mEntries[idx + 0] & CMD_OPCODE_MASK) >> 4) == 15) {
        idx += 3; // Instant action: 3 short values
        // idx has already been advanced, so the entry's fields are read back at idx - 3 and its
        // value at idx - 1.
        if (((p.mEntries[idx - 3 + 0] & CMD_TARGET_MASK) >> 8) == TARGET_GLOBAL
            && ((p.mEntries[idx - 3 + 0] & CMD_TYPE_MASK) >> 0) == SUB_AUDIO) {
          // Audio entry: pre-load the clip it references
          AudioManager.load(p.mEntries[idx - 1]);
        }
      } else {
        idx += 5; // Timed animation: 5 short values
      }
    }

    // Replaying from time zero applies every entry that starts at time 0 before the first frame is
    // drawn.
    p.seek(0);
    return p;
  }

  /** Executes a global (audio) action. */
  private static void applyGlobal(int type, int value) {
    if (type == SUB_AUDIO) {
      AudioManager.playDefault(value);
    } else if (type == 1) {
      AudioManager.stopAllOf(value);
    }
  }

  /**
   * Loads or unloads all the sprites referenced by instant entries that set a node's sprite.
   *
   * @param unload {@code true} to unload sprites, {@code false} to load them
   */
  private void runCommands(boolean unload) {
    int idx = 0;
    while (idx < mEntries.length) {
      if (((mEntries[idx + 0] & CMD_OPCODE_MASK) >> 4) == 15) {
        if ((mEntries[idx + 0] & CMD_TYPE_MASK) >> 0 == 0) {
          // Sets the sprite index property of a node
          int target = (mEntries[idx + 0] & CMD_TARGET_MASK) >> 8;
          if (target != TARGET_GLOBAL && target != TARGET_NONE) {
            if (unload) {
              SpriteManager.unloadSprite(mEntries[idx + 2]);
            } else {
              SpriteManager.loadSpriteTexture(mEntries[idx + 2]);
            }
          }
        }

        idx += 3; // Instant action: 3 short values
      } else {
        idx += 5; // Timed animation: 5 short values
      }
    }
  }

  /** Restarts the program and plays it up to the given time. */
  private void seek(int index) {
    // Reset the player state
    mStepCounter = 0;
    mAnimProgress = 0;
    mNextIndex = 0;

    // Clear all nodes
    for (int i = 0; i < mNodes.length; i++) {
      mNodes[i].reset();
      mOrder[i] = (short) i;
    }

    // Clear all active slots
    for (int i = 0; i < mSlots.length; i++) {
      mSlots[i] = -1;
    }

    // "Play" the animation up to the given time
    update(index % mTicks);
  }

  /**
   * Executes a single command entry, either applying an instant property change or stepping an
   * active animation.
   *
   * @return {@code true} if the entry was a timed animation
   */
  private boolean execute(int index) {
    int target = (mEntries[index + 0] & CMD_TARGET_MASK) >> 8;
    int opcode = (mEntries[index + 0] & CMD_OPCODE_MASK) >> 4;
    int type = (mEntries[index + 0] & CMD_TYPE_MASK) >> 0;

    boolean timed;
    if (opcode == 15) {
      if (target == TARGET_GLOBAL) {
        applyGlobal(type, mEntries[index + 2]);
      } else if (target == TARGET_NONE) {
        // No-op
      } else {
        if (type == SUB_LAYER_PRIORITY) {
          // Layer Priority: Change the draw order
          short modifier = mEntries[index + 2];

          // Find the target node's current layer (0 if not found)
          int originalIndex = 0;
          for (int i = 0; i < mOrder.length; i++) {
            if (mOrder[i] == target) {
              originalIndex = i;
              break;
            }
          }

          // The new layer
          int priority = originalIndex + modifier;

          // Shift the nodes in between and place the target at its new layer
          if (modifier < 0) {
            for (int i = originalIndex; i > priority; i--) {
              mOrder[i] = mOrder[i - 1];
            }
          }
          if (modifier > 0) {
            for (int i = originalIndex; i < priority; i++) {
              mOrder[i] = mOrder[i + 1];
            }
          }
          mOrder[priority] = (short) target;
        } else { // Set the value at subType
          mNodes[target].setAttribute(type, mEntries[index + 2]);
        }
      }

      timed = false; // Instant value change
    } else { // Animate the node property
      // Interpolate between the command's "from" and "to" values based on the entry's "progress"
      int progress = mAnimProgress - mEntries[index + 1];
      int span = mEntries[index + 3] - mEntries[index + 1];
      int from = mEntries[index + 2];
      int to = mEntries[index + 4];

      // Interpret as unsigned
      if (type == 3 || type == 9 || type == 10) { // Size, x scale and y scale are unsigned
        from &= 0xffff;
        to &= 0xffff;
      }

      // When progress has reached the span, to is left at its end value, so a finished animation
      // always settles exactly on its target.
      if (progress < span) { // Only interpolate while the progress is below the span
        if (progress <= 0) { // Use the from value if the progress is negative or zero
          to = from;
        } else { // Otherwise interpolate between the from and to values
          switch (opcode) {
            case 0: // Linear
              // Worked example: from 0, to 100, progress 3, span 10 gives 30.
              to = ((to - from) * progress / span) + from;
              break;

            case 1: // Sine
              // This appears to assume TrigTable values are in 16.16 fixed point, with 65536
              // standing for 1.0. Sine at 0 degrees then yields from, and at 90 degrees yields to.
              to = from + ((to - from) * (65536 - TrigTable.getSin(progress * 90 / span)) >> 16);
              break;

            case 2: // Cosine
              to = from + ((to - from) * TrigTable.getCos(progress * 90 / span) >> 16);
              break;

            case 3: // Two halves over 0-180 degrees
              // The angle is scaled to 0-180, so progress is reused here as a degree value.
              progress = progress * 180 / span;
              if (progress < 90) {
                to = from + ((to - from) * (TrigTable.getCos(progress) / 2) >> 16);
              } else {
                to = from + ((to - from) * (65536 - (TrigTable.getCos(progress) / 2)) >> 16);
              }
              break;

            case 4: // Cosine over 90-270 degrees
              to = from + ((to - from) * (32768 - (TrigTable.getCos(progress * 180 / span + 90) / 2))
              >> 16);
              break;

            default:
              // An unknown easing writes -1 to the property rather than leaving it unchanged.
              to = -1; // Unknown easing
              break;
          }
        }
      }

      if (target == TARGET_GLOBAL) {
        applyGlobal(type, to);
      } else if (target == TARGET_NONE) {
        // No-op
      } else {
        // The interpolated int is cast to short here, so masked unsigned values above 32767 wrap
        // back into short range.
        mNodes[target].setAttribute(type, (short) to);
      }

      timed = true; // Animated value change
    }

    return timed;
  }

  /** Draws all the effect nodes, offset by (240, 160). */
  public final void centerNodes() {
    for (int i = 0; i < mInvOrder.length; i++) {
      // mOrder is indexed by layer, so the nodes are drawn in layer order.
      mNodes[mOrder[i]].draw(240, 160);
    }
  }

  /**
   * Updates all object properties by the specified number of ticks.
   *
   * @param ticks the delta time
   * @return {@code true} if the effect is over
   */
  public final boolean update(int ticks) {
    boolean done;

    if (mAnimProgress >= mAnimLength) {
      done = true;
    } else {
      // Convert the "time" to the effect's framerate
      mStepCounter += ticks;
      mAnimProgress = mStepCounter / 10;

      // Loop the program when it reaches its end
      if (mLoop && mAnimProgress >= mAnimLength) {
        // The ticks past the end are carried into the loop offset. seek() then replays from the
        // start, calling update() recursively.
        seek(mLoopDelta + mStepCounter - mTicks); // Seek to the loop delta position
        return false;
      }

      // Rebuild the inverse draw order
      for (int i = 0; i < mInvOrder.length; i++) {
        mInvOrder[mOrder[i]] = i;
      }

      // Step all active animations
      for (int i = 0; i < mSlots.length; i++) {
        if (mSlots[i] >= 0) { // The animation slot is currently in use, so step it
          execute(mSlots[i]);

          // Entry +3 is the end time. The slot is freed only after one final step at or past the
          // end, so the end value is always applied.
          if (mAnimProgress >= mEntries[mSlots[i] + 3]) { // The animation has finished
            mSlots[i] = -1; // Free the slot
          }
        }
      }

      // Execute every command whose start time has been reached
      while (mNextIndex < mEntries.length && mAnimProgress >= mEntries[mNextIndex + 1]) {
        // Execute the command and keep it in a slot if it is not finished
        if (execute(mNextIndex)) { // Timed animation
          if (mAnimProgress < mEntries[mNextIndex + 3]) { // Only add if the animation is not over
            // If every slot is taken, the animation is dropped after this single step and is never
            // updated again.
            for (int i = 0; i < mSlots.length; i++) {
              if (mSlots[i] == -1) { // Slot is free
                mSlots[i] = (short) mNextIndex; // Store the command index
                break;
              }
            }
          }
          mNextIndex += 5; // Timed entry: 5 short values
        } else {
          mNextIndex += 3; // Instant entry: 3 short values
        }
      }
      done = mAnimProgress >= mAnimLength;
    }
    return done;
  }

  public final boolean isFinished() {
    return mAnimProgress >= mAnimLength;
  }

  public final void fastForward() {
    runCommands(true);
  }

  public final void rewind() {
    runCommands(false);
  }
}
