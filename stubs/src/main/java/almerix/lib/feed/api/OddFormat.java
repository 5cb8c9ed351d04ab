// Stand-in for the feed domain library (almerix.lib.feed): how a rate is expressed.
package almerix.lib.feed.api;

public enum OddFormat {
    DECIMAL, HONG_KONG, MALAY
}
