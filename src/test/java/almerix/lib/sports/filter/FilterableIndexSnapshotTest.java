/*
 * Builds a three-match soccer snapshot from sample data and wraps it in a FilterableIndexSnapshot
 * with a match-id rule that lists only m2. It then checks that the filtered view shows m2 with its
 * single event, still typed as SoccerMatch. It also checks that the per-sport and by-id lookups
 * agree with the filter, and that filtered-out matches move to unMatches.
 */
package almerix.lib.sports.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.examples.SampleFeed;
import almerix.model.filter.GeneralDataFilter;
import almerix.model.filterrules.MatchIdFilterRule;

class FilterableIndexSnapshotTest {

    @Test
    void matchIdFilterShowsOnlyTheListedMatchWithItsEventsAndRecords() {
        PartitionKey key = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);
        IBetMatch kept = SampleFeed.match("m2", key, 1.5f);
        IndexedSnapshotImpl all = SampleFeed.snapshot(key, SampleFeed.match("m1", key, 1.1f), kept,
                SampleFeed.match("m3", key, 1.9f));
        GeneralDataFilter filter = new GeneralDataFilter();
        filter.setFilterRules(List.of(new MatchIdFilterRule(List.of("m2"))));

        FilterableIndexSnapshot view = new FilterableIndexSnapshot(all, filter);

        // The first match is read before the size check, so an empty view fails with an exception
        // instead of an assertion message.
        IBetMatch shown = view.matches().iterator().next();
        assertEquals(1, view.matches().size());
        assertTrue(shown instanceof SoccerMatch);
        assertEquals("m2", shown.id());
        IBetEvent event = shown.events().iterator().next();
        IBetEvent keptEvent = kept.events().iterator().next();
        assertEquals(1, shown.events().size());
        // Records and event states are compared as sets, so order does not matter. They are
        // checked against the first event of the unfiltered m2.
        assertEquals(Set.copyOf(keptEvent.records()), Set.copyOf(event.records()));
        assertEquals(Set.copyOf(keptEvent.eventStates()), Set.copyOf(event.eventStates()));
        assertEquals(List.of(shown.id()), view.matches(SportType.SOCCER).stream().map(IBetMatch::id).collect(Collectors.toList()));
        // A match excluded by the rule gives null through the by-id lookup.
        assertNull(view.match("m1"));
        // Excluded matches are not lost: unMatches holds exactly m1 and m3.
        assertEquals(Set.of("m1", "m3"), view.unMatches().stream().map(IBetMatch::id).collect(Collectors.toSet()));
        // The partition map passes through unfiltered, equal to the source snapshot's.
        assertEquals(all.getPartitionMap(), view.getPartitionMap());
    }
}
