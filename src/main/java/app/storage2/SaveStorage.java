/*
 * Keeps the game's save data as one raw byte blob in the app's private file PMDATA, and packs and
 * unpacks progress state to and from that blob. persistState gathers the achievement masks, the
 * two progress flag bytes, the vibration setting and the TileMap seen-flag and tile-flag arrays
 * into one array and passes it to save. restoreState fetches the blob through load and writes each
 * value back into the same static fields in the same order. The two methods share only this byte
 * layout, so a field added to one must be added at the same offset in the other.
 */
package app.storage2;

import app.game.progress.TileMap;
import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Raw byte storage for save data.
 *
 * Wraps PMActivity.openFileOutput / openFileInput in a simple
 * save(byte[]) / load() interface. All data goes to a single
 * file, "PMDATA", in the app's private internal storage.
 */
public final class SaveStorage {

    private static String fileName = "PMDATA";

    /**
     * Writes raw byte data to the save file.
     */
    public static void save(byte[] data) {
        String name = fileName;
        try {
            // With MODE_PRIVATE the file is created or truncated, so each call replaces the whole
            // previous save rather than appending to it.
            FileOutputStream fos = PMActivity.instance.openFileOutput(name, PMActivity.MODE_PRIVATE);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            // Write failed -- the error is ignored
            String msg = "PMStorage: could not save file \"" + name + "\" " + e.getMessage();
        }
    }

    /**
     * Reads the save file and returns its contents as a byte array.
     * Returns null if the file does not exist or cannot be read.
     */
    public static byte[] load() {
        // Delegates to loadFile with the fixed name; a null result means the file was missing or
        // could not be read.
        return loadFile(fileName);
    }

    private static byte[] loadFile(String name) {
        byte[] buffer = null;
        try {
            // An absent file makes openFileInput throw a FileNotFoundException, an IOException,
            // which lands in the catch below and leaves buffer null.
            FileInputStream fis = PMActivity.instance.openFileInput(name);
            byte[] tempBuffer = new byte[512];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            // Copies in 512-byte chunks until read returns -1 at end of file, so a save of any
            // length is gathered; an existing but empty file gives a zero-length array, not null.
            while (true) {
                int bytesRead = fis.read(tempBuffer);
                if (bytesRead < 0) {
                    break;
                }
                baos.write(tempBuffer, 0, bytesRead);
            }
            fis.close();
            buffer = baos.toByteArray();
        } catch (IOException e) {
            // File does not exist or could not be read
            String msg = "PMStorage: could not load saved file \"" + name + "\" " + e.getMessage();
        }
        return buffer;
    }

	/**
	 * Serializes achievements, progress flags, the vibration setting and the tile data
	 * into the save storage. Each byte array is stored as a little-endian length followed by its bytes.
	 */
	public static void persistState() {
		
		// The 27 fixed bytes are two 4-byte masks, two flag bytes, one vibration byte and four
		// 4-byte length fields: 4+4+1+1+1+16.
		int dataSize = 27;

		// Each array that is present adds its own byte count on top of the fixed part.
		if (TileMap.seenFlags == null)
			dataSize += 2;
		else
			dataSize += 2 + TileMap.seenFlags.length;

		if (TileMap.tileFlags[0] == null)
			dataSize += 2;
		else
			dataSize += 2 + TileMap.tileFlags[0].length;

		if (TileMap.tileFlags[1] == null)
			dataSize += 2;
		else
			dataSize += 2 + TileMap.tileFlags[1].length;

		if (TileMap.tileFlags[2] == null)
			dataSize += 2;
		else
			dataSize += 2 + TileMap.tileFlags[2].length;

		final byte[] data = new byte[dataSize];

		// Masks are written little-endian: a mask of 0x00000105 becomes bytes 05 01 00 00 at
		// offsets 0 to 3.
		data[0] = (byte) (app.game.progress.Achievements.unlockedMask & 0x000000ff);
		data[1] = (byte) ((app.game.progress.Achievements.unlockedMask >> 8) & 0x000000ff);
		data[2] = (byte) ((app.game.progress.Achievements.unlockedMask >> 16) & 0x000000ff);
		data[3] = (byte) ((app.game.progress.Achievements.unlockedMask >> 24) & 0x000000ff);

		data[4] = (byte) (app.game.progress.Achievements.committedMask & 0x000000ff);
		data[5] = (byte) ((app.game.progress.Achievements.committedMask >> 8) & 0x000000ff);
		data[6] = (byte) ((app.game.progress.Achievements.committedMask >> 16) & 0x000000ff);
		data[7] = (byte) ((app.game.progress.Achievements.committedMask >> 24) & 0x000000ff);

		data[8] = app.game.progress.ProgressFlags.flags;
		data[9] = app.game.progress.ProgressFlags.sessionFlags;

		// fileOffset ends at 10, the first byte after the masks and flag bytes; i then counts the
		// bytes written past that point.
		int fileOffset = 0;

		fileOffset += 4;
		fileOffset += 4;

		fileOffset += 1;
		fileOffset += 1;

		int i = 0;

		// Offset 10 holds the vibration setting as 1 or 0.
		data[fileOffset+i] = (byte) ((app.loop.VibrationSettings.vibrationEnabled) ? 1 : 0);
		i++;

		// A null array is stored with length 0, the same as an empty one, so after a restore both
		// come back as null.
		int seenLength;

		if (TileMap.seenFlags == null)
			seenLength = 0;
		else
			seenLength = TileMap.seenFlags.length;

		// A little-endian length prefix is followed directly by the array's bytes; the three tile
		// arrays below repeat this pattern in the order 0, 1, 2.
		data[fileOffset+i] = (byte) (seenLength & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((seenLength >> 8) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((seenLength >> 16) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((seenLength >> 24) & 0x000000ff);
		i++;

		for (int j = 0; j < seenLength; j++) {
			data[fileOffset+i] = TileMap.seenFlags[j];
			i++;
		}

		int tileLength0;

		if (TileMap.tileFlags[0] == null)
			tileLength0 = 0;
		else
			tileLength0 = TileMap.tileFlags[0].length;

		data[fileOffset+i] = (byte) (tileLength0 & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength0 >> 8) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength0 >> 16) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength0 >> 24) & 0x000000ff);
		i++;

		for (int j = 0; j < tileLength0; j++) {
			data[fileOffset+i] = TileMap.tileFlags[0][j];
			i++;
		}

		int tileLength1;

		if (TileMap.tileFlags[1] == null)
			tileLength1 = 0;
		else
			tileLength1 = TileMap.tileFlags[1].length;

		data[fileOffset+i] = (byte) (tileLength1 & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength1 >> 8) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength1 >> 16) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength1 >> 24) & 0x000000ff);
		i++;

		for (int j = 0; j < tileLength1; j++) {
			data[fileOffset+i] = TileMap.tileFlags[1][j];
			i++;
		}

		int tileLength2;

		if (TileMap.tileFlags[2] == null)
			tileLength2 = 0;
		else
			tileLength2 = TileMap.tileFlags[2].length;

		data[fileOffset+i] = (byte) (tileLength2 & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength2 >> 8) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength2 >> 16) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength2 >> 24) & 0x000000ff);
		i++;

		for (int j = 0; j < tileLength2; j++) {
			data[fileOffset+i] = TileMap.tileFlags[2][j];
			i++;
		}

		// The finished blob replaces the saved file in a single write.
		SaveStorage.save(data);
	}

	/**
	 * Reads back the data written by {@link #persistState()}.
	 *
	 * @return false if nothing was stored or the stored data could not be read
	 */
	public static boolean restoreState() {
		final byte[] data = SaveStorage.load();

		if (data == null)
			return false;

		try {

			// Each byte is masked after shifting to undo Java's sign extension of bytes: bytes 05
			// 01 00 00 rebuild 0x105 = 261, and a top byte of 0x80 still gives a negative int.
			app.game.progress.Achievements.unlockedMask = (data[0] & 0x000000ff) +
				(data[1] << 8 & 0x0000ff00) +
				(data[2] << 16 & 0x00ff0000) +
				(data[3] << 24 & 0xff000000);

			app.game.progress.Achievements.committedMask = (data[4] & 0x000000ff) +
				(data[5] << 8 & 0x0000ff00) +
				(data[6] << 16 & 0x00ff0000) +
				(data[7] << 24 & 0xff000000);

			app.game.progress.ProgressFlags.flags = data[8];
			app.game.progress.ProgressFlags.sessionFlags = data[9];

			int fileOffset = 0;

			fileOffset += 4;
			fileOffset += 4;

			fileOffset += 1;
			fileOffset += 1;

			int i = 0;

			// Any value other than 1 at offset 10 reads back as vibration off.
			app.loop.VibrationSettings.vibrationEnabled = data[fileOffset+i] == 1;
			i++;

			// Lengths use the same little-endian rule; bytes 34 12 00 00 give 0x1234 = 4660 bytes
			// to copy.
			int seenLength =
				(data[fileOffset+i] & 0x000000ff) +
				(data[fileOffset+i+1] << 8 & 0x0000ff00) +
				(data[fileOffset+i+2] << 16 & 0x00ff0000) +
				(data[fileOffset+i+3] << 24 & 0xff000000);
			i += 4;

			// The field is cleared first, so a zero or negative length leaves it null; in that
			// case i is not advanced past any data.
			TileMap.seenFlags = null;

			if (seenLength > 0) {
				TileMap.seenFlags = new byte[seenLength];
				for (int j = 0; j < seenLength; j++) {
					TileMap.seenFlags[j] = data[fileOffset+i+j];
				}
				i += seenLength;
			}

			int tileLength0 =
				(data[fileOffset+i] & 0x000000ff) +
				(data[fileOffset+i+1] << 8 & 0x0000ff00) +
				(data[fileOffset+i+2] << 16 & 0x00ff0000) +
				(data[fileOffset+i+3] << 24 & 0xff000000);
			i += 4;

			TileMap.tileFlags[0] = null;

			if (tileLength0 > 0) {
				TileMap.tileFlags[0] = new byte[tileLength0];
				for (int j = 0; j < tileLength0; j++) {
					TileMap.tileFlags[0][j] = data[fileOffset+i+j];
				}
				i += tileLength0;
			}

			int tileLength1 =
				(data[fileOffset+i] & 0x000000ff) +
				(data[fileOffset+i+1] << 8 & 0x0000ff00) +
				(data[fileOffset+i+2] << 16 & 0x00ff0000) +
				(data[fileOffset+i+3] << 24 & 0xff000000);
			i += 4;

			TileMap.tileFlags[1] = null;

			if (tileLength1 > 0) {
				TileMap.tileFlags[1] = new byte[tileLength1];
				for (int j = 0; j < tileLength1; j++) {
					TileMap.tileFlags[1][j] = data[fileOffset+i+j];
				}
				i += tileLength1;
			}

			int tileLength2 =
				(data[fileOffset+i] & 0x000000ff) +
				(data[fileOffset+i+1] << 8 & 0x0000ff00) +
				(data[fileOffset+i+2] << 16 & 0x00ff0000) +
				(data[fileOffset+i+3] << 24 & 0xff000000);
			i += 4;

			TileMap.tileFlags[2] = null;

			if (tileLength2 > 0) {
				TileMap.tileFlags[2] = new byte[tileLength2];
				for (int j = 0; j < tileLength2; j++) {
					TileMap.tileFlags[2][j] = data[fileOffset+i+j];
				}
			}

		} catch (Exception e) {
			// Short or truncated data makes an index read throw and ends up here; fields assigned
			// before the failure keep their new values, so state can be left partly restored.
			return false;
		}

		// True means every field, including all four arrays, was read back from the blob.
		return true;
	}
}
