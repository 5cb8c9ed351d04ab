// Stand-in for the feed domain library (almerix.lib.feed): the part of a tennis match a record settles on (match, set, game).
package almerix.lib.feed.tennis;

import almerix.lib.feed.api.TimeType;
import almerix.lib.feed.core.FeedValue;

public class TennisTimeType extends FeedValue implements TimeType {
    private final int match;
    private final int set;
    private final int game;

    public TennisTimeType(int match, int set, int game) {
        this.match = match;
        this.set = set;
        this.game = game;
    }

    public int match() {
        return match;
    }

    public int set() {
        return set;
    }

    public int game() {
        return game;
    }

    @Override
    protected Object[] values() {
        return new Object[] {match, set, game};
    }
}
