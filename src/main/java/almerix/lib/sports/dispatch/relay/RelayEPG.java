/*
 * Turns dispatch wrappers into encoded outgoing messages for relay subscribers. Processing and
 * post-processing of a wrapper go onto two separately named worker queues, and failures there pass
 * to onException. Each generate overload builds an ordered message sequence for full, partial, TTL
 * or switch-filter snapshots and encodes it through serializeOutgoingMessages. On any error it
 * logs and returns an empty collection. cleanUp clears the same two queues that submission uses.
 */
package almerix.lib.sports.dispatch.relay;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.sports.core.SnapshotUtil;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.TTLOutgoing;
import almerix.lib.sports.core.TTLType;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.DeltaOutgoingImpl;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.AbstractEPG;
import almerix.lib.sports.dispatch.FullSnapshotWrapper;
import almerix.lib.sports.dispatch.IDispatchableWrapper;
import almerix.lib.sports.dispatch.PartialSnapshotWrapper;
import almerix.lib.sports.dispatch.SwitchFilterSnapshotWrapper;
import almerix.lib.sports.dispatch.TTLSnapshotWrapper;
import almerix.lib.sports.dispatch.UpdateFilterSnapshotWrapper;
import almerix.lib.sports.dispatch.transform.MessageEncoder;
import almerix.model.IDataFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayEPG extends AbstractEPG {

	private static Logger log = LoggerFactory.getLogger(RelayEPG.class);

	private MessageEncoder msgEncoder;

	@Inject
	public RelayEPG(ScheduledExecutorService executor, SportsFeedMessageGroup grp, MessageEncoder msgEncoder) {
		super(executor, grp);
		this.msgEncoder = msgEncoder;
		// It is marked initialized immediately, because the constructor needs no further setup.
		setInitialized(true);
	}

	@Override
	public void submitForProcess(IDispatchableWrapper wrap) {
		String queueName = generateQueueName(REPG_Q_TYPE.PROCESS_WRAPPER.id());
		// Any error from the queued work is routed to onException, so this method never throws it
		// to the caller.
		submitToQueue(queueName, wrap, wrap.process()).exceptionally(this::onException);
	}


	/**
	 * Cancellations are ignored silently, and every other error is logged. Returning null gives
	 * the exceptionally stage a normal completion value.
	 */
	public Void onException(Throwable e) {
		if (!(e instanceof CancellationException)) {
			log.error("Exception when dispatching snapshots to EPDs from FilteringEPG. ", e);
		}
		return null;
	}

	/**
	 * Each constant holds a format pattern with one %s, which is passed to generateQueueName to
	 * name the worker queue.
	 */
	enum REPG_Q_TYPE {
		PROCESS_WRAPPER("relay-wrapper-processing:%s"),
		PROCESSS_SPECIAL_WRAPPER("relay-special-wrapper-processing:%s");

		private final String id;

		REPG_Q_TYPE(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}
	}

	@Override
	public void submitForPostProcess(IDispatchableWrapper wrap) {
		String queueName = generateQueueName(REPG_Q_TYPE.PROCESSS_SPECIAL_WRAPPER.id());
		submitToQueue(queueName, wrap, wrap.postProcess()).exceptionally(this::onException);
	}

	/**
	 * Each message is encoded on its own, and one encoding may produce several outgoing messages,
	 * appended in order. A message that fails is logged and skipped, so the others are still
	 * returned.
	 */
	public List<Outgoing> serializeOutgoingMessages(Collection<Outgoing> messages) {
		List<Outgoing> result = new ArrayList<>();
		for (Outgoing message : messages) {
			try {
				result.addAll(msgEncoder.encode(message, getSportsFeedGrp()));
			} catch (Exception exp) {
				log.error("Exception serializing message", exp);
			}
		}
		return result;
	}

	/**
	 * The order is start marker, reset, match inserts, event inserts, odd inserts, end marker. The
	 * odd insert uses the four-argument form with the snapshot in both places and null between.
	 */
	@Override
	public List<Outgoing> generate(FullSnapshotWrapper wrapper) {
		try {
			IndexedSnapshot ss = wrapper.getFullSnapshot();
			List<Outgoing> messages = new ArrayList<>();
			messages.add(new OutgoingImpl(getSportsFeedGrp().FULLSNAPSHOT_START));
			messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_RESET, ss));
			messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_MATCH, ss));
			messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_EVENT, ss));
			messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_ODD, ss, null, ss));
			messages.add(new OutgoingImpl(getSportsFeedGrp().FULLSNAPSHOT_END));
			return serializeOutgoingMessages(messages);
		} catch (Exception exp) {
			log.error("Exception processing fullsnapshot wrapper", exp);
			return Arrays.asList();
		}
	}

	/**
	 * A TTL delta goes through generateTtl. If that throws, the error is logged and the delta is
	 * encoded as a plain message instead.
	 */
	@Override
	public Collection<Outgoing> generate(PartialSnapshotWrapper wrapper) {
		try {
			DeltaOutgoing delta = wrapper.getDelta();
			if (delta instanceof TTLOutgoing) {
				try {
					return generateTtl((TTLOutgoing) delta);
				} catch (Exception e) {
					log.error("Exception generating TTL", e);
				}
			}
			return serializeOutgoingMessages(Arrays.asList(delta));
		} catch (Exception exp) {
			log.error("Exception processing partialsnapshot wrapper", exp);
			return Arrays.asList();
		}
	}

	/**
	 * For a full restore, the start marker carries a snapshot with an empty map but the original
	 * partitions, and the inserts and end marker follow. Otherwise a single TTL_RESTORE message
	 * carries only those partitions.
	 */
	@Override
	public Collection<Outgoing> generate(TTLSnapshotWrapper ttlWrapper, boolean fullSnapshot) {
		try {
			IndexedSnapshot ss = ttlWrapper.getFullSnapshot();
			List<Outgoing> messages = new ArrayList<>();
			if (fullSnapshot) {
				messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().TTL_RESTORE_START,
						new IndexedSnapshotImpl(new HashMap<>(), ss.getPartitions())));
				messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_MATCH, ss));
				messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_EVENT, ss));
				messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_ODD, ss, null, ss));
				messages.add(new OutgoingImpl(getSportsFeedGrp().TTL_RESTORE_END));
			} else {
				messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().TTL_RESTORE,
						new IndexedSnapshotImpl(new HashMap<>(), ttlWrapper.getFullSnapshot().getPartitions())));
			}
			return serializeOutgoingMessages(messages);
		} catch (Exception exp) {
			log.error("Exception processing ttlsnapshot wrapper", exp);
			return Arrays.asList();
		}
	}

	@Override
	public Collection<Outgoing> generate(SwitchFilterSnapshotWrapper switchFilterWrapper) {
		try {
			IDataFilter oldFilter = switchFilterWrapper.getOldFilter();
			// SnapshotUtil diffs the full snapshot against the old filter. The start marker
			// carrying the request id goes at the head of the list and the end marker at the tail.
			Collection<Outgoing> result = SnapshotUtil.getDiffSnapshots(switchFilterWrapper.getFullSnapshot(),
					oldFilter, null, getSportsFeedGrp()).messages;
			LinkedList<Outgoing> messages = new LinkedList<>(result);
			messages.add(0, new OutgoingImpl(getSportsFeedGrp().SWITCH_FILTER_START, switchFilterWrapper.getRequestId()));
			messages.add(new OutgoingImpl(getSportsFeedGrp().SWITCH_FILTER_END));
			return serializeOutgoingMessages(messages);
		} catch (Exception exp) {
			log.error("Exception processing switchfiltersnapshot wrapper", exp);
			return Arrays.asList();
		}
	}

	@Override
	public Collection<Outgoing> generate(UpdateFilterSnapshotWrapper updateFilterSnapshotWrapper) {
		// Relay subscribers cannot update filters, so this always throws.
		throw new UnsupportedOperationException("Updating Filter is Not Applicable for Relay EPG");
	}

	/**
	 * An admin refresh yields nothing, and a REMOVE is encoded directly. Every other TTL type is
	 * rebuilt as inserts.
	 */
	private Collection<Outgoing> generateTtl(TTLOutgoing outGng) throws Exception {

		if (outGng.msgType().isSameFormat(getSportsFeedGrp().ADMIN_REFRESH)) {
			// do nothing as this is admin refresh message, send nothing to
			// subscriber
			return Arrays.asList();
		}

		TTLType ttlType = outGng.getTtlType();
		if (ttlType == TTLType.REMOVE) {
			List<Outgoing> msg = new ArrayList<>();
			msg.addAll(msgEncoder.encode(outGng, getSportsFeedGrp()));
			return msg;
		} else {
			return generateTtlRestore(outGng);
		}
	}

	/**
	 * This follows the same match, event, odd order as a full snapshot. The odd insert is built
	 * from the after state and uses the delta as its last argument.
	 */
	private Collection<Outgoing> generateTtlRestore(TTLOutgoing outGng) {
		DeltaOutgoing insertMatch = new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_MATCH, outGng.delta());
		DeltaOutgoing insertEvent = new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_EVENT, outGng.delta());
		DeltaOutgoing insertRecord = new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_ODD, outGng.after(), null, outGng.delta());

		List<Outgoing> messages = Arrays.asList(insertMatch, insertEvent, insertRecord);
		return serializeOutgoingMessages(messages);
	}

	/**
	 * The queue names are generated from the same patterns as on submission, so both queues used
	 * by this instance are cleared.
	 */
	@Override
	public void cleanUp() {
		String normalQueue = generateQueueName(REPG_Q_TYPE.PROCESS_WRAPPER.id());
		String specialQueue = generateQueueName(REPG_Q_TYPE.PROCESSS_SPECIAL_WRAPPER.id());
		workers.clear(normalQueue);
		workers.clear(specialQueue);
	}
}
