/*
 * Merges an incoming feed delta (the child snapshot) into the current full snapshot (the parent),
 * and computes insert/delete deltas between two filtered views of one snapshot. combineSnapshots
 * picks a handler by message class. Each handler copies the parent into a builder and applies the
 * child's matches, events or records at the matching level. It then stamps every child partition
 * with the child's time and returns the rebuilt snapshot in a MessageBeforeTransform, plus the ids
 * it touched. getDiffSnapshots prunes both filtered views, diffs them level by level through
 * _manipulateMatches, _manipulateEvents and _manipulateOdds, and turns each non-empty side into an
 * outgoing message.
 */
package almerix.lib.sports.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.codec.DeleteEventMessageClass;
import almerix.lib.sports.codec.DeleteMatchMessageClass;
import almerix.lib.sports.codec.DeleteOddMessageClass;
import almerix.lib.sports.codec.InsertEventMessageClass;
import almerix.lib.sports.codec.InsertMatchMessageClass;
import almerix.lib.sports.codec.InsertOddMessageClass;
import almerix.lib.sports.codec.RefreshMessageClass;
import almerix.lib.sports.codec.ResetMessageClass;
import almerix.lib.sports.codec.UpdateEventMessageClass;
import almerix.lib.sports.codec.UpdateMatchMessageClass;
import almerix.lib.sports.codec.UpdateOddMessageClass;
import almerix.lib.sports.datastructure.DeltaOutgoingImpl;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.MessageBeforeTransform;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.filter.FilterableIndexSnapshot;
import almerix.lib.sports.mutable.BuilderProvider;
import almerix.lib.sports.mutable.IBetEventBuilder;
import almerix.lib.sports.mutable.IBetMatchBuilder;
import almerix.lib.sports.mutable.IIndexedSnapshotBuilder;
import almerix.model.IDataFilter;
import almerix.model.filterrules.MatchEventId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless static helpers; the logger is the only field, and every method works on builders
 * copied from its inputs rather than on the inputs themselves.
 */
public class SnapshotUtil {

	private static Logger log = LoggerFactory.getLogger(SnapshotUtil.class);

	/**
	 * Dispatches on the concrete message class with instanceof, so a class that matches none of
	 * the listed types falls through to the last branch.
	 */
	public static MessageBeforeTransform combineSnapshots(IMessageClass<?> childMsgCls, IndexedSnapshot childSs,
			IndexedSnapshot parentSs) {
		if (childMsgCls instanceof InsertOddMessageClass || childMsgCls instanceof UpdateOddMessageClass
				|| childMsgCls instanceof DeleteOddMessageClass) {
			return processOdds(childMsgCls, childSs, parentSs);

		} else if (childMsgCls instanceof InsertEventMessageClass || childMsgCls instanceof UpdateEventMessageClass
				|| childMsgCls instanceof DeleteEventMessageClass) {
			return processEvents(childMsgCls, childSs, parentSs);
		} else if (childMsgCls instanceof InsertMatchMessageClass || childMsgCls instanceof UpdateMatchMessageClass
				|| childMsgCls instanceof DeleteMatchMessageClass) {
			return processMatches(childMsgCls, childSs, parentSs);
		} else if (childMsgCls instanceof ResetMessageClass) {
			return processReset(childMsgCls, childSs, parentSs);
		} else if (childMsgCls instanceof RefreshMessageClass) {
			return processRefresh(childMsgCls, childSs, parentSs);
		} else {
			// An unknown class leaves the parent unchanged: the result carries the parent as its
			// after snapshot and records no ids.
			log.error("FATAL: Received non feed message class {}.Shouldnt come here", childMsgCls);
			MessageBeforeTransform messageBefore = new MessageBeforeTransform();
			messageBefore.setAfterSs(parentSs);
			return messageBefore;
		}
	}

	/**
	 * Refresh changes no content; it only copies each child partition's time onto the parent copy.
	 */
	private static MessageBeforeTransform processRefresh(IMessageClass<?> childMsgCls, IndexedSnapshot childSs,
			IndexedSnapshot parentSs) {
		MessageBeforeTransform messageBefore = new MessageBeforeTransform();
		IIndexedSnapshotBuilder sBuilder = BuilderProvider.getSnapshotBuilder(parentSs);

		Set<PartitionKey> ps = childSs.getPartitions();
		for (PartitionKey key : ps) {
			Long time = childSs.getPartitionMap().get(key);
			sBuilder.markPartitionAsUpdated(key, time);
		}
		messageBefore.setAfterSs(sBuilder.build());
		return messageBefore;
	}

	/**
	 * Each partition named by the child is reset in the copy first and only then stamped with the
	 * child's time, so the stamp is applied after the reset rather than before it.
	 */
	private static MessageBeforeTransform processReset(IMessageClass<?> childMsgCls, IndexedSnapshot childSs,
			IndexedSnapshot parentSs) {
		IIndexedSnapshotBuilder sBuilder = BuilderProvider.getSnapshotBuilder(parentSs);
		MessageBeforeTransform messageBefore = new MessageBeforeTransform();
		Set<PartitionKey> ps = childSs.getPartitions();

		for (PartitionKey key : ps) {
			sBuilder.reset(key);
			Long time = childSs.getPartitionMap().get(key);
			sBuilder.markPartitionAsUpdated(key, time);
		}

		messageBefore.setAfterSs(sBuilder.build());

		return messageBefore;
	}

	/**
	 * Applies each child match to the copied snapshot; insertChild and deleteChild return a
	 * non-null id when the change is to be suppressed, and that id is recorded instead of the
	 * match id. Updates record no id at all.
	 */
	private static MessageBeforeTransform processMatches(IMessageClass<?> childMsgCls, IndexedSnapshot childSs,
			IndexedSnapshot parentSs) {
		IIndexedSnapshotBuilder sBuilder = BuilderProvider.getSnapshotBuilder(parentSs);

		String suppressId = null;

		Iterator<? extends IBetMatch> childMatchIt = childSs.matches().iterator();
		MessageBeforeTransform messageBefore = new MessageBeforeTransform();

		while (childMatchIt.hasNext()) {
			suppressId = null;
			IBetMatch childMatch = childMatchIt.next();
			if (childMsgCls instanceof InsertMatchMessageClass) {

				suppressId = sBuilder.insertChild(childMatch);
				if (suppressId != null) {
					messageBefore.addSuppressMatch(suppressId);
				} else {
					messageBefore.addInsertMatch(childMatch.id());

				}

			} else if (childMsgCls instanceof UpdateMatchMessageClass) {
				sBuilder.updateChild(childMatch);
			} else if (childMsgCls instanceof DeleteMatchMessageClass) {
				suppressId = sBuilder.deleteChild(childMatch);
				if (suppressId != null) {
					messageBefore.addSuppressMatch(suppressId);
				} else {
					messageBefore.addDeleteMatch(childMatch.id());
				}

			}

		}

		// Stamping runs after all matches are applied, using the child's per-partition time; every
		// handler ends with this same step.
		Set<PartitionKey> ps = childSs.getPartitions();
		for (PartitionKey key : ps) {
			Long time = childSs.getPartitionMap().get(key);
			sBuilder.markPartitionAsUpdated(key, time);
		}
		messageBefore.setAfterSs(sBuilder.build());
		return messageBefore;

	}

	/**
	 * Applies child events inside matches already in the parent. A child match missing from the
	 * parent is logged and skipped, so its events are dropped. A non-null suppress id from the
	 * match builder moves the event into the transform list instead of the insert or delete list.
	 */
	private static MessageBeforeTransform processEvents(IMessageClass<?> childMsgCls, IndexedSnapshot childSs,
			IndexedSnapshot parentSs) {
		IIndexedSnapshotBuilder sBuilder = BuilderProvider.getSnapshotBuilder(parentSs);

		String suppressId = null;

		Iterator<? extends IBetMatch> childMatchIt = childSs.matches().iterator();
		MessageBeforeTransform messageBefore = new MessageBeforeTransform();
		while (childMatchIt.hasNext()) {

			IBetMatch childMatch = childMatchIt.next();

			// The lookup is against the original parent, not the builder, so the match builder
			// always starts from the parent's version of the match.
			IBetMatch parentMatch = parentSs.match(childMatch.id());

			if (parentMatch == null) {
				log.error("Cannot find Match {} while processing {}", childMatch.id(), childMsgCls);
				continue;
			}

			IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(parentMatch);

			Iterator<? extends IBetEvent> childEventit = childMatch.events().iterator();

			while (childEventit.hasNext()) {
				IBetEvent childEvent = childEventit.next();
				if (childMsgCls instanceof InsertEventMessageClass) {
					suppressId = matchBuilder.insertChild(childEvent);
					if (suppressId != null) {
						messageBefore.addTransformEvent(new MatchEventId(childEvent.matchId(), childEvent.id()));
					} else {
						messageBefore.addInsertEvent(new MatchEventId(childEvent.matchId(), childEvent.id()));
					}

				} else if (childMsgCls instanceof UpdateEventMessageClass) {
					matchBuilder.updateChild(childEvent);
				} else if (childMsgCls instanceof DeleteEventMessageClass) {
					suppressId = matchBuilder.deleteChild(childEvent);
					if (suppressId != null) {
						messageBefore.addTransformEvent(new MatchEventId(childEvent.matchId(), childEvent.id()));
					} else {
						messageBefore.addDeleteEvent(new MatchEventId(childEvent.matchId(), childEvent.id()));
					}

				}

			}

			// The rebuilt match replaces the parent's copy in the snapshot builder once all its
			// child events have been applied.
			sBuilder.replaceMatch(matchBuilder.build());
		}

		Set<PartitionKey> ps = childSs.getPartitions();
		for (PartitionKey key : ps) {
			Long time = childSs.getPartitionMap().get(key);
			sBuilder.markPartitionAsUpdated(key, time);
		}
		messageBefore.setAfterSs(sBuilder.build());
		// Only the event handler also records the parent as the before snapshot.
		messageBefore.setBeforeSs(parentSs);

		return messageBefore;

	}

	/**
	 * Walks three levels: match, event, then record. A match or event missing from the parent is
	 * logged and skipped. No ids are recorded here, only the rebuilt after snapshot.
	 */
	private static MessageBeforeTransform processOdds(IMessageClass<?> childMsgCls, IndexedSnapshot childSs,
			IndexedSnapshot parentSs) {
		IIndexedSnapshotBuilder sBuilder = BuilderProvider.getSnapshotBuilder(parentSs);

		MessageBeforeTransform messageBefore = new MessageBeforeTransform();

		Iterator<? extends IBetMatch> childMatchIt = childSs.matches().iterator();

		while (childMatchIt.hasNext()) {
			IBetMatch childMatch = childMatchIt.next();
			IBetMatch parentMatch = parentSs.match(childMatch.id());

			if (parentMatch == null) {
				log.error("Cannot find Match {} while processing {}", childMatch.id(), childMsgCls);
				continue;
			}

			IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(parentMatch);

			@SuppressWarnings("unchecked")
			Iterator<? extends IBetEvent> childEventit = childMatch.events().iterator();

			while (childEventit.hasNext()) {
				IBetEvent childEvent = childEventit.next();

				IBetEvent parentEvent = parentMatch.event(childEvent.id());

				if (parentEvent == null) {
					log.error("Cannot find Event {}_{} while processing {}", childMatch.id(), childEvent.id(),
							childMsgCls);
					continue;
				}

				// The event is copied into a builder so the parent's event object is not changed;
				// the built result is written back up through matchBuilder and then sBuilder.
				IBetEventBuilder clonedparentEvent = BuilderProvider.getBuilder(parentEvent);

				Iterator<? extends IBetRecord> recordIt = childEvent.records().iterator();
				while (recordIt.hasNext()) {
					IBetRecord rec = recordIt.next();
					if (childMsgCls instanceof InsertOddMessageClass) {
						clonedparentEvent.insertChild(rec);

					} else if (childMsgCls instanceof UpdateOddMessageClass) {
						clonedparentEvent.updateChild(rec);
					} else if (childMsgCls instanceof DeleteOddMessageClass) {
						clonedparentEvent.deleteChild(rec);
					}

				}

				matchBuilder.replaceEvent(clonedparentEvent.build());

			}

			sBuilder.replaceMatch(matchBuilder.build());
		}

		Set<PartitionKey> ps = childSs.getPartitions();
		for (PartitionKey key : ps) {
			Long time = childSs.getPartitionMap().get(key);
			sBuilder.markPartitionAsUpdated(key, time);
		}

		messageBefore.setAfterSs(sBuilder.build());
		return messageBefore;

	}

	/**
	 * Result of getDiffSnapshots: the delta messages in send order, and the pruned view under the
	 * new filter.
	 */
	public static class _DiffResult {
		public Collection<Outgoing> messages;
		public IndexedSnapshot fullSnapshot;
	}

	/**
	 * A null filter means the unfiltered snapshot. Both views are pruned of empty events and
	 * matches before diffing, so items that differ only by emptiness never show up as changes.
	 */
	@SuppressWarnings("unchecked")
	public static _DiffResult getDiffSnapshots(IndexedSnapshot full, IDataFilter oldFilter, IDataFilter newFilter,
			SportsFeedMessageGroup grp) {

		IndexedSnapshot oldFull = null, newFull = null;
		if (oldFilter == null) {
			oldFull = full;
		} else {
			oldFull = new FilterableIndexSnapshot(full, oldFilter);
		}
		oldFull = constructFilteredSnapshot(oldFull);
		if (newFilter == null) {
			newFull = full;
		} else {
			newFull = new FilterableIndexSnapshot(full, newFilter);
		}

		newFull = constructFilteredSnapshot(newFull);

		// The list is ordered match, event, odd, so index 2 holds the odd builders and index 0 the
		// match builders.
		List<_Pair<IIndexedSnapshotBuilder>> builderPair = _manipulateMatches(oldFull, newFull);

		IndexedSnapshot deleteOddSnapshot = builderPair.get(2).delete.build();
		IndexedSnapshot insertOddSnapshot = builderPair.get(2).insert.build();
		IndexedSnapshot deleteEventSnapshot = builderPair.get(1).delete.build();
		IndexedSnapshot insertEventSnapshot = builderPair.get(1).insert.build();
		IndexedSnapshot deleteMatchSnapshot = builderPair.get(0).delete.build();
		IndexedSnapshot insertMatchSnapshot = builderPair.get(0).insert.build();

		ArrayList<Outgoing> messages = new ArrayList<>();

		// Deletes are queued from odds up to matches and inserts from matches down to odds, so a
		// match is inserted before its events and odds, and its odds and events are deleted before
		// it.
		if (!deleteOddSnapshot.matches().isEmpty()) {
			messages.add(new DeltaOutgoingImpl(grp.DATA_DELETE_ODD, deleteOddSnapshot));
		}

		if (!deleteEventSnapshot.matches().isEmpty()) {
			messages.add(new DeltaOutgoingImpl(grp.DATA_DELETE_EVENT, deleteEventSnapshot));
		}

		if (!deleteMatchSnapshot.matches().isEmpty()) {
			messages.add(new DeltaOutgoingImpl(grp.DATA_DELETE_MATCH, deleteMatchSnapshot));
		}

		if (!insertMatchSnapshot.matches().isEmpty()) {
			messages.add(new DeltaOutgoingImpl(grp.DATA_INSERT_MATCH, insertMatchSnapshot));
		}

		if (!insertEventSnapshot.matches().isEmpty()) {
			messages.add(new DeltaOutgoingImpl(grp.DATA_INSERT_EVENT, insertEventSnapshot));
		}

		if (!insertOddSnapshot.matches().isEmpty()) {
			messages.add(new DeltaOutgoingImpl(grp.DATA_INSERT_ODD, insertOddSnapshot));
		}

		_DiffResult result = new _DiffResult();
		result.messages = messages;
		// The pruned new view is returned so the caller holds the snapshot the messages lead to.
		result.fullSnapshot = newFull;
		return result;
	}

	// types T : the builders used for the delete and insert sides
	static class _Pair<T> {
		T delete, insert;

		public _Pair(T delete, T insert) {
			this.delete = delete;
			this.insert = insert;
		}
	}

	/**
	 * Both builders start as full copies, and any record found in both events by source and id is
	 * removed from both. Example: old records r1 and r2, new records r2 and r3 give a delete side
	 * holding r1 and an insert side holding r3. A record present on both sides with different
	 * values ends up in neither.
	 */
	static _Pair<IBetEventBuilder> _manipulateOdds(IBetEvent oldEvent, IBetEvent newEvent) {
		IBetEventBuilder eventBuilderForDeleteOddMsg = BuilderProvider.getBuilder(oldEvent);
		IBetEventBuilder eventBuilderForInsertOddMsg = BuilderProvider.getBuilder(newEvent);
		for (IBetRecord oldRec : oldEvent.records()) {
			IBetRecord newRec = newEvent.record(oldRec.source(), oldRec.id());
			if (newRec != null) { // remove rec from both delete & insert snapshot
				eventBuilderForDeleteOddMsg.deleteChild(oldRec);
				eventBuilderForInsertOddMsg.deleteChild(newRec);
			}
		}
		return new _Pair<>(eventBuilderForDeleteOddMsg, eventBuilderForInsertOddMsg);
	}

	/**
	 * Returns the event-level pair first and the odd-level pair second. Events are matched by id
	 * only. For an event present in both matches, the event builders drop it, and the odd builders
	 * receive the record-level diff from _manipulateOdds.
	 */
	static List<_Pair<IBetMatchBuilder>> _manipulateEvents(IBetMatch oldMatch, IBetMatch newMatch) {
		IBetMatchBuilder matchBuilderForDeleteEventMsg = BuilderProvider.getBuilder(oldMatch);
		IBetMatchBuilder matchBuilderForInsertEventMsg = BuilderProvider.getBuilder(newMatch);

		IBetMatchBuilder matchBuilderForDeleteOddMsg = BuilderProvider.getBuilder(oldMatch);
		IBetMatchBuilder matchBuilderForInsertOddMsg = BuilderProvider.getBuilder(newMatch);

		for (IBetEvent oldEvent : oldMatch.events()) {
			IBetEvent newEvent = newMatch.event(oldEvent.id());
			if (newEvent != null) { // remove event from both delete & insert snapshot
				matchBuilderForDeleteEventMsg.deleteChild(oldEvent);
				matchBuilderForInsertEventMsg.deleteChild(newEvent);

				_Pair<IBetEventBuilder> builderPair = _manipulateOdds(oldEvent, newEvent);
				IBetEvent manipulatedDeleteEvent = builderPair.delete.build();
				IBetEvent manipulatedInsertEvent = builderPair.insert.build();

				// An event whose record diff is empty is removed from the odd builder, so odd
				// messages carry only events with records to add or remove. Otherwise the trimmed
				// event replaces the full one.
				if (manipulatedDeleteEvent.records().isEmpty())
					matchBuilderForDeleteOddMsg.deleteChild(manipulatedDeleteEvent);
				else
					matchBuilderForDeleteOddMsg.replaceEvent(manipulatedDeleteEvent);
				if (manipulatedInsertEvent.records().isEmpty())
					matchBuilderForInsertOddMsg.deleteChild(manipulatedInsertEvent);
				else
					matchBuilderForInsertOddMsg.replaceEvent(manipulatedInsertEvent);
			}
		}
		return Arrays.asList(new _Pair<>(matchBuilderForDeleteEventMsg, matchBuilderForInsertEventMsg),
				new _Pair<>(matchBuilderForDeleteOddMsg, matchBuilderForInsertOddMsg));
	}

	/**
	 * Three builders copy the old view for the delete sides and three copy the new view for the
	 * insert sides. Only matches present in both views, matched by id, are trimmed here.
	 */
	static List<_Pair<IIndexedSnapshotBuilder>> _manipulateMatches(IndexedSnapshot oldFull, IndexedSnapshot newFull) {

		IIndexedSnapshotBuilder snapshotBuilderForDeleteMatchMsg = BuilderProvider.getSnapshotBuilder(oldFull);
		IIndexedSnapshotBuilder snapshotBuilderForDeleteEventMsg = BuilderProvider.getSnapshotBuilder(oldFull);
		IIndexedSnapshotBuilder snapshotBuilderForDeleteOddMsg = BuilderProvider.getSnapshotBuilder(oldFull);

		IIndexedSnapshotBuilder snapshotBuilderForInsertMatchMsg = BuilderProvider.getSnapshotBuilder(newFull);
		IIndexedSnapshotBuilder snapshotBuilderForInsertEventMsg = BuilderProvider.getSnapshotBuilder(newFull);
		IIndexedSnapshotBuilder snapshotBuilderForInsertOddMsg = BuilderProvider.getSnapshotBuilder(newFull);

		for (IBetMatch oldMatch : oldFull.matches()) {
			IBetMatch newMatch = newFull.match(oldMatch.id());
			if (newMatch != null) {
				// A match present in both views is neither deleted nor inserted, so it is removed
				// from both match-level builders.
				snapshotBuilderForDeleteMatchMsg.deleteChild(oldMatch);
				snapshotBuilderForInsertMatchMsg.deleteChild(newMatch);

				List<_Pair<IBetMatchBuilder>> builders = _manipulateEvents(oldMatch, newMatch);

				IBetMatch manipulatedMatchForDeleteEvent = builders.get(0).delete.build();
				IBetMatch manipulatedMatchForInsertEvent = builders.get(0).insert.build();

				IBetMatch manipulatedMatchForDeleteOdd = builders.get(1).delete.build();
				IBetMatch manipulatedMatchForInsertOdd = builders.get(1).insert.build();

				// The same pruning as at event level: a match left with no events is dropped from
				// that builder, otherwise it replaces the full match. With identical event sets,
				// both event-level matches end up empty and are dropped.
				if (manipulatedMatchForDeleteEvent.events().isEmpty())
					snapshotBuilderForDeleteEventMsg.deleteChild(manipulatedMatchForDeleteEvent);
				else
					snapshotBuilderForDeleteEventMsg.replaceMatch(manipulatedMatchForDeleteEvent);

				if (manipulatedMatchForInsertEvent.events().isEmpty())
					snapshotBuilderForInsertEventMsg.deleteChild(manipulatedMatchForInsertEvent);
				else
					snapshotBuilderForInsertEventMsg.replaceMatch(manipulatedMatchForInsertEvent);

				if (manipulatedMatchForDeleteOdd.events().isEmpty())
					snapshotBuilderForDeleteOddMsg.deleteChild(manipulatedMatchForDeleteOdd);
				else
					snapshotBuilderForDeleteOddMsg.replaceMatch(manipulatedMatchForDeleteOdd);

				if (manipulatedMatchForInsertOdd.events().isEmpty())
					snapshotBuilderForInsertOddMsg.deleteChild(manipulatedMatchForInsertOdd);
				else
					snapshotBuilderForInsertOddMsg.replaceMatch(manipulatedMatchForInsertOdd);
			}
		}

		return Arrays.asList(new _Pair<>(snapshotBuilderForDeleteMatchMsg, snapshotBuilderForInsertMatchMsg),
				new _Pair<>(snapshotBuilderForDeleteEventMsg, snapshotBuilderForInsertEventMsg),
				new _Pair<>(snapshotBuilderForDeleteOddMsg, snapshotBuilderForInsertOddMsg));

	}

	/**
	 * Rules: (a) Reject MATCH/EVENT if empty.
	 */
	public static IndexedSnapshot constructFilteredSnapshot(IndexedSnapshot nonfilteredSs) {

		// Builds a fresh snapshot from the empty one instead of editing a copy, adding only events
		// that have records and then only matches that kept at least one event. A match whose
		// events all lack records is therefore rejected too.
		IIndexedSnapshotBuilder filteredSsBuilder = BuilderProvider
				.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);

		for (IBetMatch m : nonfilteredSs.matches()) {
			IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(m, false); // starts without the match's events

			for (IBetEvent e : m.events()) {

				if (!e.records().isEmpty()) {
					matchBuilder.insertChild(e);

					// Partitions are marked only from the states of kept events, using the
					// overload without a time.
					for (IBetEventState state : e.eventStates())
						filteredSsBuilder.markPartitionAsUpdated(state.partitionKey());
				}
			}

			IBetMatch match = matchBuilder.build();

			// The match is added only after its events have been filtered, so the size check sees
			// the pruned event set.
			if (match.events().size() > 0)
				filteredSsBuilder.insertChild(match);
		}

		return filteredSsBuilder.build();
	}
}
