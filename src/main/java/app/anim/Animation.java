/*
 * Plays a keyframed sprite animation read from a file. load parses a command stream, preloads its
 * sound tracks and seeks to the start. Each update then advances a tick clock at ten ticks per
 * frame, reapplies timed commands still in progress and starts any command whose start frame has
 * been reached. A command is either a 3-short instant command or a 5-short timed one that
 * interpolates a value between a start frame and an end frame. Its header packs a target in the
 * high byte (255 global audio, 254 none, otherwise a sprite index), a type nibble and a setting
 * nibble.
 */
package app.anim;

import app.audio2.AudioEngine;
import app.graphics2.TextureStore;
import app.storage.BfcFileReader;
import app.tables.AngleTable;

public final class Animation {
	/**
	 * Flat command stream in file order; each command starts with a header short and keeps its
	 * start frame at offset 1, and update relies on start frames not decreasing along the stream.
	 */
	private short[] commands;
	/**
	 * Fixed-capacity slots holding the stream index of each timed command still interpolating, or
	 * -1 when the slot is free.
	 */
	private short[] activeCommands;
	private int commandIndex;
	/**
	 * Elapsed ticks since the last seek; update always derives frame as time / 10.
	 */
	private int time;
	private int frame;
	private int totalFrames;
	/**
	 * Length of one pass in ticks; for example 100 frames gives 1000.
	 */
	private int loopTicks;
	private Sprite[] sprites;
	private short[] zOrder;
	private int[] spriteOrder;
	private boolean looping;
	/**
	 * Tick at which a looping animation resumes, stored already multiplied by 10.
	 */
	private int loopStart;
	
	public static Animation load(short fileId) {
		BfcFileReader.openFile(fileId);
		Animation anim = new Animation();
		anim.totalFrames = BfcFileReader.readShort();
		anim.loopTicks = anim.totalFrames * 10;
		anim.looping = (BfcFileReader.readUnsignedByte() & 0x1) > 0;
		int spriteCount = BfcFileReader.readUnsignedByte();
		anim.zOrder = new short[spriteCount];
		anim.spriteOrder = new int[spriteCount];
		anim.sprites = new Sprite[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			anim.sprites[i] = new Sprite();
			anim.zOrder[i] = (short)i;
		}
		// Only looping files carry a loop-start value, so it is read only in that case and the
		// reads that follow stay in step.
		if (anim.looping)
			anim.loopStart = (short)BfcFileReader.readUnsignedShort3() * 10;
		anim.activeCommands = new short[BfcFileReader.readShort()];
		anim.commands = new short[BfcFileReader.readShort()];
		for (int i = 0; i < anim.commands.length; i++)
			anim.commands[i] = BfcFileReader.readShort();
		anim.time = 0;
		anim.frame = 0;
		anim.commandIndex = 0;
		for (int i = 0; i < anim.activeCommands.length; i++)
			anim.activeCommands[i] = -1;
		// Preloads every sound track named by a global instant command before playback, stepping 3
		// or 5 shorts per command according to its type.
		for (int i = 0; i < anim.commands.length; ) {
			if ((anim.commands[i+0] & 0x00F0) >> 4 == 15) { // 1111 (0xF) = Instant Command
				if ((anim.commands[i+0] & 0xFF00) >> 8 == 255 // 1111_1111 (0xFF) = Global
				 && (anim.commands[i+0] & 0x000F) >> 0 == 0 ) // 0000 = Load Sound Track
					AudioEngine.load(anim.commands[i+2]);
				i += 3;
			} else {
				i += 5;
			}
		}
		// Seeking to 0 resets all state and applies every command whose start frame is 0.
		anim.seek(0);
		return anim;
	}
	
	/**
	 * Setting 0 plays and setting 1 stops the given sound through AudioEngine; any other setting
	 * is ignored.
	 */
	private static void applyGlobalCommand(int setting, int value) {
		switch (setting) {
		case 0:
			AudioEngine.playDefault(value);
			break;
		case 1:
			AudioEngine.stopAllOf(value);
			break;
		}
	}
	
	/**
	 * Applies the command at the given stream index and returns false for a 3-short instant
	 * command and true for a 5-short timed one, which update uses to step to the next command.
	 */
	private boolean executeCommand(int index) {
		int commandId = (commands[index+0] & 0xFF00) >> 8;
		int commandType = (commands[index+0] & 0x00F0) >> 4;
		int commandSetting = (commands[index+0] & 0x000F) >> 0;
		int sertIndex;
		if (commandType == 15) { // 1111 (0xF) = Instant Command
			if (commandId == 255) {
				applyGlobalCommand(commandSetting, commands[index + 2]);
			} else if (commandId != 254) {
				if (commandSetting == 7) { // Change sprite layer order
					short positionsShifted = commands[index + 2];
					for (sertIndex = 0; sertIndex < zOrder.length; sertIndex++)
						if (zOrder[sertIndex] == commandId)
							break;
					if (sertIndex >= zOrder.length) // sprite not in the layer list
						sertIndex = 0;
					// Entries between the old and new positions slide one step toward the old one
					// and the sprite lands at the destination; for example zOrder 0,1,2,3 with
					// sprite 1 shifted by +2 becomes 0,2,3,1.
					int destinationIndex = sertIndex + positionsShifted;
					if (positionsShifted < 0) {
						for (int j = sertIndex; j > destinationIndex; j--)
							zOrder[j] = zOrder[j-1];
					}
					if (positionsShifted > 0) {
						for (int j = sertIndex; j < destinationIndex; j++)
							zOrder[j] = zOrder[j+1];
					}
					zOrder[destinationIndex] = (short)commandId;
				} else { // Change sprite property
					sprites[commandId].setProperty(commandSetting, commands[index + 2]);
				}
			}
			return false;
		}
		// Offsets 1 and 3 hold the start and end frames, and offsets 2 and 4 hold the start and
		// end values; a linear move from 0 to 100 over frames 10 to 20 gives, at frame 15, time 5,
		// duration 10 and value 50.
		int time = frame - commands[index + 1];
		int duration = commands[index + 3] - commands[index + 1];
		int start = commands[index + 2];
		int end = commands[index + 4];
		if (commandSetting == 3 // Scaling
			|| commandSetting == 9 // Scaling X
			|| commandSetting == 10 // Scaling Y
		) {
			// Scale values are read back as unsigned 16-bit, so a stored short such as -25536
			// interpolates as 40000.
			start = start & 0xffff;
			end = end & 0xffff;
		}
		// From the end frame on, end keeps the final value, so a command applied after it finishes
		// lands exactly on its target.
		if (time < duration) {
			if (time <= 0) {
				end = start;
			} else {
				switch (commandType) {
					case 0: // Linear
						end = start + (end - start) * time / duration;
						break;
					case 1: // Ease Out
						// The easing types turn progress into an angle of 0 to 90, or 0 to 180 for
						// the two-part curves, and treat the AngleTable result as a fraction of
						// 65536 through the shift by 16.
						end = start + ((65536 - AngleTable.sine(time * 90 / duration)) * (end - start) >> 16);
						break;
					case 2: // Ease In
						end = start + (AngleTable.cosine(time * 90 / duration) * (end - start) >> 16);
						break;
					case 3: // Ease In-out
						int animAngle = time * 180 / duration;
						if (animAngle < 90)
							end = start + (AngleTable.cosine(animAngle) / 2 * (end - start) >> 16);
						else
							end = start + ((65536 - AngleTable.cosine(animAngle) / 2) * (end - start) >> 16);
						break;
					case 4: // Ease Out-in
						end = start + ((32768 - AngleTable.cosine((time * 180 / duration) + 90) / 2) * (end - start) >> 16);
						break;
					default:
						end = -1;
						break;
				}
			}
		}
		if (commandId == 255) {
			applyGlobalCommand(commandSetting, end);
		} else if (commandId != 254) {
			sprites[commandId].setProperty(commandSetting, (short)end);
		}
		return true;
	}
	
	/**
	 * Walks the whole stream and passes the image ID of each sprite-targeted Image ID instant
	 * command to TextureStore, calling unloadSprite when load is true and loadSprite otherwise.
	 */
	private void runCameraCommands(boolean load) {
		for (int i = 0; i < commands.length; ) {
			if ((commands[i+0] & 0x00F0) >> 4 == 15) { // 1111 (0xF) = Instant Command
				if ((commands[i+0] & 0x000F) >> 0 == 0) { // 0000 = Image ID
					int commandId = (commands[i+0] & 0xFF00) >> 8;
					if (commandId != 254 && commandId != 255) {
						if (load)
							TextureStore.unloadSprite(commands[i + 2]);
						else
							TextureStore.loadSprite(commands[i + 2]);
					}
				}
				i += 3;
			} else {
				i += 5;
			}
		}
	}
	
	/**
	 * Rebuilds state from scratch by resetting all sprites and the layer order and clearing the
	 * active slots, then replays the stream in one update up to the target tick wrapped into one
	 * pass.
	 */
	private void seek(int targetTime) {
		time = 0;
		frame = 0;
		commandIndex = 0;
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].reset();
			zOrder[i] = (short)i;
		}
		for (int i = 0; i < activeCommands.length; i++)
			activeCommands[i] = -1;
		update(targetTime % loopTicks);
	}
	
	/**
	 * Draws the sprites in the order held in spriteOrder, which was copied from zOrder at the last
	 * update.
	 */
	public final void centerSprites() {
		for (int i = 0; i < spriteOrder.length; i++)
			sprites[spriteOrder[i]].draw(427, 240);
	}
	
	/**
	 * Advances the clock by tickDelta ticks and returns true once a non-looping animation reaches
	 * totalFrames; after that, further calls change nothing.
	 */
	public final boolean update(int tickDelta) {
		int i;
		if (frame >= totalFrames) {
			return true;
		}
		time += tickDelta;
		frame = time / 10;
		if (looping == true && frame >= totalFrames) {
			// Wrapping replays from loopStart plus the overshoot; with 100 frames, loopStart 200
			// and time 1005, seek receives 205 and playback restarts at frame 20.
			seek(loopStart + time - loopTicks);
			return false;
		}
		// The layer order is copied before this update's commands run, so a layer change is drawn
		// from the next update on.
		for (i = 0; i < spriteOrder.length; i++)
			spriteOrder[i] = zOrder[i];
		for (i = 0; i < activeCommands.length; i++)
			if (activeCommands[i] >= 0) {
				executeCommand(activeCommands[i]);
				// A timed command is applied once more on or after its end frame, which gives its
				// final value, before its slot is freed.
				if (frame >= commands[activeCommands[i] + 3])
					activeCommands[i] = -1;
			}
			// Starts every command whose start frame has been reached; a timed command still short
			// of its end frame takes the first free slot, so later updates keep interpolating it.
			while (commandIndex < commands.length && frame >= commands[commandIndex + 1]) {
				if (executeCommand(commandIndex)) {
					if (frame < commands[commandIndex + 3])
						for (i = 0; i < activeCommands.length; i++)
							if (activeCommands[i] == -1) {
								activeCommands[i] = (short)commandIndex;
								break;
						}
					commandIndex += 5;
				} else {
					commandIndex += 3;
				}
			}
			return frame >= totalFrames;
	}
	
	public final boolean isFinished() {
		return frame >= totalFrames;
	}
	
	public final void applyCameraTrack() {
		runCameraCommands(true);
	}
	
	public final void applyCameraTrackInverse() {
		runCameraCommands(false);
	}
}
