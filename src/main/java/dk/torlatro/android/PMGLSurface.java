/*
 * Base for the game's GL view, which also acts as its own GLSurfaceView renderer. Subclasses
 * supply the pause state and the destroy and activity-result hooks that PMActivity calls.
 */
package dk.torlatro.android;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

public abstract class PMGLSurface extends GLSurfaceView implements GLSurfaceView.Renderer {

	public PMGLSurface( Context context ) {
		super( context );
	}

	public abstract boolean isPaused();

	public abstract void onActivityDestroy();

	@Override
	public abstract void onActivityResult( int requestCode, int resultCode, Intent data );

	public abstract void setPaused( boolean bool );
}
