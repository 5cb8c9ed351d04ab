// Stand-in for the feed domain library (almerix.lib.feed): one odd (record) of a sportsbook for an event.
package almerix.lib.feed.api;

import java.util.List;
import java.util.Map;

public interface IBetRecord {
    long id();

    String matchId();

    String eventId();

    String source();

    OddType oddType();

    LBType lbType();

    OddFormat oddFormat();

    TimeType timeType();

    Map<String, String> meta();

    List<Float> rates();

    List<String> rateIds();
}
