/*
 * Binds the native audio engine, loaded from the AudioLib library when the class is first used,
 * through static methods keyed by sound id. It also reads asset files into byte arrays. readFile
 * depends on PMActivity.instance being set.
 */
package dk.torlatro.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PMAudioAPI {

	static {
		System.loadLibrary( "AudioLib" );
	}

	public static native boolean Begin();

	public static native void Destroy();

	public static native void End();

	public static native short GetLoadCount( int key_soundID );

	public static native int GetMasterVolume();

	public static native int GetPlayableCount();

	public static native int GetState( int key_soundID );

	public static native boolean Initialize( String path, int budget );

	public static native boolean IsPlayingAnyOf( int key_soundID );

	public static native boolean Load( int key_soundID );

	public static native int Play( int key_soundID );

	public static native int Play( int key_soundID, int loop );

	public static native boolean SetLoadCount( int key_soundID, short count );

	public static native void SetMasterVolume( int volume );

	public static native boolean SetVolume( int key_soundID, int volume );

	public static native boolean Stop( int key_soundID );

	public static native void StopAll();

	public static native boolean StopAllOf( int key_soundID );

	public static native void Suspend();

	public static native boolean Unload( int key_soundID );

	public static native void Update();

	public static native void UpdateAsync( short[] buffer );

	public static native void Wakeup();

	/**
	 * Copies the whole asset into memory in chunks of up to 64 KiB until read returns no bytes.
	 * Any exception, such as a missing asset, is logged and makes the method return null, so
	 * callers must check the result.
	 */
	public static byte[] readFile( String filepath ) {
		byte[] b = null;

		try {
			byte[] tmp = new byte[65536];
			ByteArrayOutputStream bout = new ByteArrayOutputStream( tmp.length );

			InputStream in = PMActivity.instance.openReadAsset( filepath );

			int read = 0;

			do {
				read = in.read( tmp, 0, tmp.length );
				if ( read > 0 ) {
					bout.write( tmp, 0, read );
				}


			} while ( read > 0 );

			in.close();

			b = bout.toByteArray();
		} catch ( Exception e ) {
			Log.e( "RFLib", "Failed to load file: " + filepath + " - " + e );
			b = null;
		}

		return b;
	}
}
