/*
 * Loads timed commands from an asset and replays them against a TrackPlayer as its tick advances.
 * readCommands builds the int array. load treats the first four-int record as a header that holds
 * the start and end ticks, and starts the cursor at record 1. process is then called repeatedly:
 * it runs every record whose tick has been reached, in array order, and stops the track at opcode
 * -1.
 */
package app.effect2;

import d.a.a.a.storage.AssetArchive;

public final class CommandTrack {

    // Each command is four ints: opcode, tick, and two arguments; opcode -1 ends the track.
    private int[] commands;
    private int cursor;
    private int startTick;
    private int endTick;
    private boolean active;

    public CommandTrack() {
        commands = null;
    }

    /**
     * Returns null if the resource cannot be opened. Otherwise it reads a big-endian 16-bit count,
     * then count*4 ints of four big-endian bytes each; for example, count bytes 00 02 give an
     * eight-int array.
     */
    public static int[] readCommands(short resourceId) {
        if (AssetArchive.openFile(resourceId)) {
            int count = (AssetArchive.readByte() & 0xff) << 8
                    | AssetArchive.readByte() & 0xff;
            int[] cmds = new int[count * 4];
            int w = 0;
            for (int i = 0; i < count * 4; ++i) {
                for (int b = 0; b < 4; ++b) {
                    cmds[w] <<= 8;
                    cmds[w] |= AssetArchive.readByte() & 0xff;
                }
                ++w;
            }
            return cmds;
        }
        return null;
    }

    public final void process(TrackPlayer player) {
        // active is false until load sets it, so commands is not read while still null; it turns
        // false again once a -1 record is reached.
        if (!active) return;
        int tick = player.getTick();
        int idx = cursor * 4;
        // Records must be in tick order, because the loop stops at the first record that is still
        // in the future.
        while (commands[idx + 1] <= tick) {
            switch (commands[idx + 0]) {
                case -1:
                    active = false;
                    return;
                case 1:
                    player.applyPrimaryCommand(commands[idx + 2], commands[idx + 3]);
                    ++cursor;
                    idx += 4;
                    break;
                case 2:
                    player.applySecondaryCommand(commands[idx + 2], commands[idx + 3]);
                    ++cursor;
                    idx += 4;
                    break;
                case 3:
                    player.applyTertiaryCommand(commands[idx + 2], commands[idx + 3]);
                    ++cursor;
                    idx += 4;
                    break;
                default:
                    ++cursor;
                    idx += 4;
            }
        }
    }

    public final void load(int[] cmds) {
        commands = cmds;
        cursor = 1;
        startTick = cmds[2];
        endTick = cmds[3];
        active = true;
    }

    public final boolean isActive() { return active; }
    public final boolean isPlaying() { return active; }
    public final int getStartTick() { return startTick; }
    public final int getEndTick() { return endTick; }
}
