// Stand-in for the feed domain library (almerix.lib.feed): back or lay side of an odd.
package almerix.lib.feed.api;

public enum LBType {
    BACK, LAY
}
