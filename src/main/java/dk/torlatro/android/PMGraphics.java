/*
 * Exposes a native 2D drawing library, loaded as rflib when the class is first used, through
 * static methods. State such as the draw target, the current color and the clip rectangle is kept
 * on the native side, so each setter affects every later draw call until it is changed again.
 */
package dk.torlatro.android;

public class PMGraphics {

	static {
		System.loadLibrary( "rflib" );
	}


	// Internal
	public static native void init();

	public static native void deinit();


	// Screen setup
	public static native void setScreen( int width, int height, int colorDepth, int maxColorEntriesCount, boolean hasDoubleBuffering );


	public static native void beginFrame();

	public static native void flush();

	public static native boolean isDirty();

	public static native void setDirty( boolean b );

	// Target surface for drawing
	public static native int getTarget();

	public static native void setTarget( int target );

	public static native int getTargetWidth();

	public static native int getTargetHeight();


	public static native void setColor( int rgb );

	public static native void setColor( int red, int green, int blue );

	public static native int getColor();


	/**
	 * Restricts later drawing to this rectangle until setClipOff or another setClip call. The
	 * getClip methods read the rectangle back.
	 */
	public static native void setClip( int x, int y, int width, int height );

	public static native int getClipX();

	public static native int getClipY();

	public static native int getClipWidth();

	public static native int getClipHeight();

	public static native void setClipOff();


	public static native void clear();

	// Interface functions
	public static native void drawLine( int x1, int y1, int x2, int y2 );
	
	public static native void drawRect( int x, int y, int width, int height );

	public static native void fillRect( int x, int y, int width, int height );

	public static native void drawArc( int centerX, int centerY, int width, int height, int startAngle, int arcAngle );
	
	public static native void fillArc( int centerX, int centerY, int width, int height, int startAngle, int arcAngle );

	
	public static native void drawCircle( int centerX, int centerY, int radius );	
	
	public static native void fillCircle( int centerX, int centerY, int radius );

	
	public static native void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 );
	
	
	/**
	 * Unlike the other drawing calls, drawImage takes its own clip rectangle and its color and
	 * alpha values as arguments.
	 */
	public static native void drawImage( int x, int y, short imageID, short blockID, short canvasID, short pageID, int flags, int anchor,
			int xscale, int yscale, int rgb, int alpha, boolean letterboxed, int clipX, int clipY, int clipWidth, int clipHeight );

}
