/*
 * Reads values back from a file in the app's private storage through a buffered DataInputStream,
 * turning read failures into sentinel results instead of throwing.
 */
package app.bundle;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class DataReader {

    private DataInputStream stream;
    
    private DataReader() {}
    
    /**
     * Returns null when the file cannot be opened, so callers must check before reading; a
     * returned reader always has its stream set.
     */
    public static DataReader openRead(String filename) {
        DataReader dr = new DataReader();
        try {
            FileInputStream ash = PMActivity.instance.openFileInput(filename);
            BufferedInputStream bis = new BufferedInputStream(ash);
            dr.stream = new DataInputStream(bis);
            return dr;
        } catch (IOException ioe) {
            return null;
        }
    }
    
    public final void close() {
        try {
            stream.close();
        } catch (IOException ioe) {}
    }
    
    public final String readString() {
        String s = null;
        try {
            s = stream.readUTF();
        } catch (IOException ioe) {}
        return s;
    }
    
    /**
     * Any read failure, end of file included, gives -1, which cannot be told apart from a stored
     * -1; readLong does the same and readString returns null.
     */
    public final short readShort() {
        short s = -1;
        try {
            s = stream.readShort();
        }  catch (IOException ioe) {}
        return s;
    }
    
    public final long readLong() {
        long l = -1;
        try {
            l = stream.readLong();
        } catch (IOException ioe) {}
        return l;
    }
}
