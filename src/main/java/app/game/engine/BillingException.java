/*
 * Wraps a text value by handing it unchanged to the IntArrayParser constructor.
 */
package app.game.engine;

import app.util.IntArrayParser;

public final class BillingException extends IntArrayParser {
    public BillingException(String text) {
        super(text);
    }
}
