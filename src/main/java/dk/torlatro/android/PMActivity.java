/*
 * Hosts the game. onCreate picks a tier from the display's longer side, builds a GameSurface, puts
 * it in a full-screen RelativeLayout and publishes itself through the static instance field, which
 * the static helpers and task classes read. The static helpers post small Runnable tasks to the UI
 * thread to add, remove, show or hide views, so their callers never change the layout directly.
 * Pause requests are kept as named reasons in a five-slot array, and the surface stays paused and
 * hidden while any reason is held. Lifecycle callbacks are forwarded to the surface and to the
 * optional banner.
 */
package dk.torlatro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.rentavik.lib.ui.RentavikView;
import app.view.GameSurface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PMActivity extends Activity {

	public static PMActivity instance;
	PMGLSurface surface;
	RelativeLayout layout;
	public RentavikView mBanner;

	/**
	 * Counts views added through addViewToLayout minus those removed by the remove tasks.
	 * RemoveLastViewTask uses it as a child index, so it must match the layout's child count.
	 */
	int viewCount = 0;
	private int surfaceTier = 1;
	private boolean keyboardExposed = false;
	/**
	 * Each slot holds one pause reason or null, so at most five distinct reasons can be held at
	 * once.
	 */
	private String[] pauseReasons = new String[5];

	/**
	 * Runs on the UI thread, either directly from onCreate or through AddViewTask and
	 * ShowGLSurfaceTask. bringToFront makes the newest view draw over the earlier ones.
	 */
	void addViewToLayout( View view ) {
		layout.addView( view );
		view.bringToFront();
		viewCount++;
	}
	
	private static boolean isHardKeyboardHidden(Configuration conf) {
		return conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
	}

	/**
	 * Needs instance to have been set by onCreate. The finish is posted to the UI thread, and
	 * FinishActivityTask skips it if instance has been cleared by then.
	 */
	public static void exit() {
		PMActivity.instance.runOnUiThread( new FinishActivityTask() );
	}

	public static boolean hardKeyboardExposed() {
		return PMActivity.instance.keyboardExposed;
	}

	public static boolean isGamePaused() {
		return PMActivity.instance.surface.isPaused();
	}

	/**
	 * Below API level 5 only the hard keyboard state counts; from level 5 on, a visible navigation
	 * device also counts as extended. PMOS.API_LEVEL is 0 until PMOS.determineAPI runs, so the
	 * first branch is taken before that.
	 */
	public static boolean keyboardExtended(Configuration conf) {
		if (PMOS.API_LEVEL < 5) {
			return !isHardKeyboardHidden(conf);
		} else {
			return !isHardKeyboardHidden(conf) || !PMVersionWrap.navigationHidden(conf);
		}
	}

	public static void popView() {
		PMActivity.instance.runOnUiThread( new RemoveLastViewTask() );
	}

	public static void popView( View view ) {
		PMActivity.instance.runOnUiThread( new RemoveViewTask( view ) );
	}

	public static void pushGLView() {
		PMActivity.instance.runOnUiThread( new ShowGLSurfaceTask() );
	}

	public static void pushView( View view ) {
		PMActivity.instance.runOnUiThread( new AddViewTask( view ) );
	}


	/**
	 * Reasons are compared with equals, so reason must not be null. Only a newly stored reason
	 * pauses the surface and posts HideSurfaceTask; for example, requestPause("menu") called twice
	 * fills one slot and hides the surface once.
	 */
	public static void requestPause( String reason ) {
		PMActivity act = PMActivity.instance;
		String[] reasons = act.pauseReasons;

		for ( int i = 0; i < reasons.length; i++ ) {
			if ( reason.equals( reasons[i] ) ) {
				return; // just ignoring multiple requests
			}
		}

		// store the request in the first free slot; requests beyond the slots are ignored
		for ( int i = 0; i < reasons.length; i++ ) {
			if ( reasons[i] == null ) {
				reasons[i] = reason;

				act.surface.setPaused( true );
				act.runOnUiThread( new HideSurfaceTask() );
				return;
			}
		}
	}

	/**
	 * Clears every slot equal to reason, then resumes only if all five slots are empty. For
	 * example, with "menu" and "ad" held, releasing "menu" keeps the game paused until "ad" is
	 * released too. A reason that was never requested still resumes the game when no slot is held.
	 */
	public static void requestUnpause( String reason ) {
		PMActivity act = PMActivity.instance;
		String[] reasons = act.pauseReasons;

		for ( int i = 0; i < reasons.length; i++ ) {
			if ( reason.equals( reasons[i] ) ) {
				reasons[i] = null;
			}
		}

		// only unpause when there's no requests left

		for ( int i = 0; i < reasons.length; i++ ) {
			if ( reasons[i] != null ) {
				return;
			}
		}

		act.surface.setPaused( false );
		act.runOnUiThread( new ShowSurfaceTask() );
	}

	/**
	 * From API level 8 the platform's app-specific external files directory is used. Below that
	 * the path is built by hand; for example, package p gives the external storage root followed
	 * by /Android/data/p/files.
	 */
	public File getSDCardPath() {
		File file;

		if (PMOS.API_LEVEL >= 8) {
			file = PMVersionAPI8.getExternalFilesDir(null);
		} else {
			String folder = "/Android/data/" + instance.getPackageName() + "/files";
			file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + folder);
		}

		return file;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		surface.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Reads the configuration from the resources rather than from the passed conf, and refreshes
	 * the flag that hardKeyboardExposed returns.
	 */
	@Override
	public void onConfigurationChanged( Configuration conf ) {
		super.onConfigurationChanged(conf);

		Resources res = getResources();
		Configuration config = res.getConfiguration();

		keyboardExposed = keyboardExtended(config);
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Set before anything else, so the static helpers and tasks can reach this activity from
		// the start of creation.
		instance = this;

		super.onCreate( savedInstanceState );

		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

		// Window features must be requested before setContentView, which is called at the end of
		// onCreate.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		getWindow().setFlags( LayoutParams.FLAG_LAYOUT_IN_SCREEN, LayoutParams.FLAG_LAYOUT_IN_SCREEN );
		getWindow().setFlags( LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON );

		// Pick the surface implementation from the longer side of the display

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );

		// Holds the larger of the display's width and height in pixels; for example, 480x854 gives
		// 854.
		int dpmin;
		if ( metrics.widthPixels > metrics.heightPixels ) {
			dpmin = metrics.widthPixels;
		} else {
			dpmin = metrics.heightPixels;
		}

		// The checks run in ascending order, so the last threshold reached wins: 480 gives tier 1,
		// 854 gives tier 4, 960 gives tier 6 and 1280 gives tier 5.
		surfaceTier = 1;

		if ( dpmin >= 800 )  {
			surfaceTier = 3;
		}

		if ( dpmin >= 854 )  {
			surfaceTier = 4;
		}
		
		if ( dpmin >= 960 )  {
			surfaceTier = 6;
		}

		if ( dpmin >= 1232 ) {
			surfaceTier = 5;
		}

		keyboardExposed = keyboardExtended(getResources().getConfiguration());

		// Every tier builds the same GameSurface; the tiers differ only in the message logged.
		switch ( surfaceTier ) {
			case 1:
				Log.v( "RFLib", "Using normal surface" );
				surface = new GameSurface( this );
				break;

			case 3:
				Log.v( "RFLib", "Using large surface" );
				surface = new GameSurface( this );
				break;

			case 4:
				Log.v( "RFLib", "Using largewide surface" );
				surface = new GameSurface( this );
				break;
				
			case 5:
				Log.v( "RFLib", "Using xlarge surface" );
				surface = new GameSurface( this );
				break;

			case 6:
				Log.v( "RFLib", "Using qhd surface" );
				surface = new GameSurface( this );
				break;
		}

		surface.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

		// ensure the view is the key events focus
		surface.requestFocus();
		surface.setFocusableInTouchMode( true );

		surface.setId( 1337 );

		// Create the layout 
		layout = new RelativeLayout( this );
		layout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
		layout.setGravity( Gravity.CENTER );

		// Attach the surface to the layout
		addViewToLayout( surface );

		// addViewToLayout counted the surface in viewCount, so the surface is child 0 of the
		// layout.
		setContentView( layout );

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only when a surface exists: notifies the surface, clears instance so FinishActivityTask
		// becomes a no-op, and ends the whole process with System.exit.
		if ( surface != null ) {
			surface.onActivityDestroy();

			instance = null;
			System.exit( 0 );
		}
	}

	@Override
	protected void onPause() {
		// The banner is told before the surface on pause; onResume notifies them in the reverse
		// order.
		super.onPause();

		if (mBanner != null)
			mBanner.onHideActivity();
		
		surface.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().setFlags( LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON );

		surface.onResume();
		
		if (mBanner != null)
			mBanner.onShowActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Opens a file from the app's assets; the caller must close the returned stream.
	 */
	public InputStream openReadAsset( String filename ) throws IOException {
		InputStream inputstream = getAssets().open( filename );
		return inputstream;
	}

	/**
	 * GLSurfaceView.queueEvent runs the runnable on the GL rendering thread, not on the caller's
	 * thread.
	 */
	public void queueEventOnGL( Runnable runnable ) {
		surface.queueEvent( runnable );
	}
}
