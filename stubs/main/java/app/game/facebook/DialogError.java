/*
 * Stand-in for the old social sign-in SDK's dialog error, which the build does not have. The
 * stand-in's dialogs never fail, so nothing raises it.
 */
package app.game.facebook;

public class DialogError extends Exception {
}
