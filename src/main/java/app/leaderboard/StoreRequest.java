/*
 * Subclass of ProfileStore that passes its URL to the ProfileStore constructor and adds nothing
 * else.
 */
package app.leaderboard;

import app.game.ProfileStore;

public final class StoreRequest extends ProfileStore {

    public StoreRequest(String url) {
        super(url);
    }
}
