// Stand-in for the feed domain library (almerix.lib.feed): a soccer odd.
package almerix.lib.feed.soccer;

import almerix.lib.feed.api.twoside.IB2Record;

public interface SoccerRecord extends IB2Record {
}
