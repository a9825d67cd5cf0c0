/*
 * Writes game state in two ways: as DataOutputStream values to a private app file through
 * openWrite and the write methods, and as one hand-packed byte array that saveGameData builds from
 * the static Unlocks, Flags, VibrationSettings and ResearchState fields and hands to SaveStorage.
 * loadGameData reads that array back from SaveStorage and assigns the same fields in the same
 * order, so any layout change must be made in both methods together. Stream write failures are
 * swallowed.
 */
package app.bundle;

import a.a.a.b.flags.Flags;
import a.a.a.b.flags.ResearchState;
import a.a.a.b.flags.Unlocks;

import app.engine.VibrationSettings;

import android.content.Context;

import dk.torlatro.android.PMActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DataWriter {

    private DataOutputStream stream;
    
    public DataWriter() {}
    
    private DataWriter(DataOutputStream stream) {
        this.stream = stream;
    }
    
    /**
     * Opening with MODE_PRIVATE replaces any existing file of that name; null is returned when it
     * cannot be opened.
     */
    public static DataWriter openWrite(String filename) {
        DataWriter dw = null;
        try {
            FileOutputStream aop = PMActivity.instance.openFileOutput(filename, Context.MODE_PRIVATE);
            BufferedOutputStream bos = 
                new BufferedOutputStream(aop);
            DataOutputStream dos = 
                new DataOutputStream(bos);
            dw = new DataWriter(dos);
        } catch (IOException ioe) {}
        return dw;
    }
    
    // Layout: unlocked (4), saved (4), flags (1), extra flags (1), vibration (1),
    // then four length-prefixed byte arrays (little endian lengths)
    public static void saveGameData() {
        byte[] buffer;
        int offs;
        
        int size = 0;
        if (ResearchState.known == null)
            size += 2;
        else
            size += ResearchState.known.length + 2;
        
        // The 27 bytes are the 11 fixed header bytes (two 4-byte ints and three single bytes) plus
        // the four 4-byte length prefixes.
        size += 27;
        
        // Precondition: ResearchState.levels must hold at least three entries, since indexes 0 to
        // 2 are read here and below without checks.
        if (ResearchState.levels[0] == null)
            size += 2;
        else
            size += ResearchState.levels[0].length + 2;
        
        if (ResearchState.levels[1] == null)
            size += 2;
        else
            size += ResearchState.levels[1].length + 2;
        
        if (ResearchState.levels[2] == null)
            size += 2;
        else
            size += ResearchState.levels[2].length + 2;
        
        buffer = new byte[size];
        offs = 0;
        
        // Ints are stored low byte first; for example unlocked = 0x00012345 is written as 0x45,
        // 0x23, 0x01, 0x00.
        buffer[offs++] = (byte) (Unlocks.unlocked & 0xff);
        buffer[offs++] = (byte) ((Unlocks.unlocked >> 8) & 0xff);
        buffer[offs++] = (byte) ((Unlocks.unlocked >> 16) & 0xff);
        buffer[offs++] = (byte) ((Unlocks.unlocked >> 24) & 0xff);
        
        buffer[offs++] = (byte) (Unlocks.saved & 0xff);
        buffer[offs++] = (byte) ((Unlocks.saved >> 8) & 0xff);
        buffer[offs++] = (byte) ((Unlocks.saved >> 16) & 0xff);
        buffer[offs++] = (byte) ((Unlocks.saved >> 24) & 0xff);
        
        buffer[offs++] = Flags.flags;
        buffer[offs++] = Flags.extraFlags;
        
        // Stored as 1 or 0; loading treats only 1 as enabled.
        buffer[offs++] = (byte) (VibrationSettings.vibrationEnabled ? 1 : 0);
        
        // A null array is written as length 0 with no data bytes, so null and an empty array save
        // identically.
        int n0 = ResearchState.known == null ? 0 : ResearchState.known.length;
        
        buffer[offs++] = (byte) (n0 & 0xff);
        buffer[offs++] = (byte) ((n0 >> 8) & 0xff);
        buffer[offs++] = (byte) ((n0 >> 16) & 0xff);
        buffer[offs++] = (byte) ((n0 >> 24) & 0xff);
        
        for (int i = 0; i < n0; i++, offs++)
            buffer[offs] = ResearchState.known[i];
        
        n0 = ResearchState.levels[0] == null ? 0 : ResearchState.levels[0].length;
        
        buffer[offs++] = (byte) (n0 & 0xff);
        buffer[offs++] = (byte) ((n0 >> 8) & 0xff);
        buffer[offs++] = (byte) ((n0 >> 16) & 0xff);
        buffer[offs++] = (byte) ((n0 >> 24) & 0xff);
        
        for (int i = 0; i < n0; i++, offs++)
            buffer[offs] = ResearchState.levels[0][i];
        
        n0 = ResearchState.levels[1] == null ? 0 : ResearchState.levels[1].length;
        
        buffer[offs++] = (byte) (n0 & 0xff);
        buffer[offs++] = (byte) ((n0 >> 8) & 0xff);
        buffer[offs++] = (byte) ((n0 >> 16) & 0xff);
        buffer[offs++] = (byte) ((n0 >> 24) & 0xff);
        
        for (int i = 0; i < n0; i++, offs++)
            buffer[offs] = ResearchState.levels[1][i];
        
        n0 = ResearchState.levels[2] == null ? 0 : ResearchState.levels[2].length;
        
        buffer[offs++] = (byte) (n0 & 0xff);
        buffer[offs++] = (byte) ((n0 >> 8) & 0xff);
        buffer[offs++] = (byte) ((n0 >> 16) & 0xff);
        buffer[offs++] = (byte) ((n0 >> 24) & 0xff);
        
        for (int i = 0; i < n0; i++, offs++)
            buffer[offs] = ResearchState.levels[2][i];
        
        SaveStorage.save(buffer);
    }
    
    public static boolean loadGameData() {
        byte[] buffer = SaveStorage.load();
        if (buffer == null)
            return false;
        
        try {
            int offs = 0;
            // Each byte is masked to its own 8-bit lane before adding, so sign extension of
            // negative bytes cannot spill into higher bits; 0x45, 0x23, 0x01, 0x00 rebuild
            // 0x00012345, and a top byte of 0xff gives a negative int.
            Unlocks.unlocked = (buffer[offs] & 0xff) + ((buffer[offs + 1] << 8) & 0xff00) + ((buffer[offs+2] << 16) & 0x00ff0000) + ((buffer[offs+3] << 24) & 0xff000000);
            offs += 4;
            
            Unlocks.saved = (buffer[offs] & 0xff) + ((buffer[offs + 1] << 8) & 0xff00) + ((buffer[offs+2] << 16) & 0x00ff0000) + ((buffer[offs+3] << 24) & 0xff000000);
            offs += 4;
            
            Flags.flags = buffer[offs++];
            Flags.extraFlags = buffer[offs++];
            
            VibrationSettings.vibrationEnabled = buffer[offs++] == 1;
            
            int n0 = (buffer[offs] & 0xff) + ((buffer[offs + 1] << 8) & 0xff00) + ((buffer[offs+2] << 16) & 0x00ff0000) + ((buffer[offs+3] << 24) & 0xff000000);
            offs += 4;
            
            // A stored length of zero or less leaves the array null, so an empty array saved
            // earlier loads back as null.
            ResearchState.known = null;
            if (n0 > 0) {
                ResearchState.known = new byte[n0];
                for (int i = 0; i < n0; i++, offs++)
                    ResearchState.known[i] = buffer[offs];
            }
            
            n0 = (buffer[offs] & 0xff) + ((buffer[offs + 1] << 8) & 0xff00) + ((buffer[offs+2] << 16) & 0x00ff0000) + ((buffer[offs+3] << 24) & 0xff000000);
            offs += 4;
            
            ResearchState.levels[0] = null;
            if (n0 > 0) {
                ResearchState.levels[0] = new byte[n0];
                for (int i = 0; i < n0; i++, offs++)
                    ResearchState.levels[0][i] = buffer[offs];
            }
            
            n0 = (buffer[offs] & 0xff) + ((buffer[offs + 1] << 8) & 0xff00) + ((buffer[offs+2] << 16) & 0x00ff0000) + ((buffer[offs+3] << 24) & 0xff000000);
            offs += 4;
            
            ResearchState.levels[1] = null;
            if (n0 > 0) {
                ResearchState.levels[1] = new byte[n0];
                for (int i = 0; i < n0; i++, offs++)
                    ResearchState.levels[1][i] = buffer[offs];
            }
            
            n0 = (buffer[offs] & 0xff) + ((buffer[offs + 1] << 8) & 0xff00) + ((buffer[offs+2] << 16) & 0x00ff0000) + ((buffer[offs+3] << 24) & 0xff000000);
            offs += 4;
            
            ResearchState.levels[2] = null;
            if (n0 > 0) {
                ResearchState.levels[2] = new byte[n0];
                for (int i = 0; i < n0; i++, offs++)
                    ResearchState.levels[2][i] = buffer[offs];
            }
            
            return true;
        } catch (Exception e) {}
        
        // Reached when the buffer is shorter than its lengths claim, which makes an index throw;
        // fields assigned before the failing read keep their new values.
        return false;
    }
    
    /**
     * Closing flushes the BufferedOutputStream, so data from the write methods may not reach the
     * file until this runs.
     */
    public final void close() {
        try {
            stream.close();
        } catch (IOException ioe) {}
    }
    
    public final void writeLong(long l) {
        try {
            stream.writeLong(l);
        } catch (IOException ioe) {}
    }
    
    public final void writeShort(short s) {
        try {
            stream.writeShort(s);
        } catch (IOException ioe) {}
    }

    /**
     * Pairs with DataReader.readString; values must be read back in the same order and types they
     * were written.
     */
    public final void writeString(String s) {
        try {
            stream.writeUTF(s);
        } catch (IOException ioe) {}
    }
}
