// Stand-in for the feed domain library (almerix.lib.feed): a tennis odd.
package almerix.lib.feed.tennis;

import almerix.lib.feed.api.twoside.IB2Record;

public interface TennisRecord extends IB2Record {
}
