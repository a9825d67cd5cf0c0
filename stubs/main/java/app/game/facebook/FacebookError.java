/*
 * Stand-in for the old social sign-in SDK's service error, which the build does not have.
 */
package app.game.facebook;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}

	public FacebookError(String message, byte unused) {
		super(message);
	}
}
