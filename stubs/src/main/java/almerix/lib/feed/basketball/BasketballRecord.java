// Stand-in for the feed domain library (almerix.lib.feed): a basketball odd.
package almerix.lib.feed.basketball;

import almerix.lib.feed.api.twoside.IB2Record;

public interface BasketballRecord extends IB2Record {
}
