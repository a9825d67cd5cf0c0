/*
 * Stand-in for a helper of the old social sign-in SDK, which the build does not have. The game
 * only constructs it, so it holds nothing.
 */
package app.game.facebook;

public class FacebookSupport {

	public FacebookSupport(byte unused) {
	}
}
