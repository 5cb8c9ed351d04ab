/*
 * Routes feed commands to one FSRepo per output stream and logs a summary of every message pushed.
 * An input stream name is mapped to its output stream name, and the repo for that name is created
 * lazily and cached in a concurrent map. Each new repo is handed to every end point group already
 * registered, and a group registered later is attached to every existing repo, so groups and repos
 * meet whichever comes first. A snapshot function yields deltas that are pushed one by one, while
 * a prebuilt message is pushed as is.
 */
package almerix.lib.sports.receive;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.twoside.IB2Record;
import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.core.FSRepoFactory;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.StreamNameMapper;
import almerix.lib.sports.core.TTLOutgoing;
import almerix.lib.sports.core.TTLType;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.IEndPointGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all the FSRepos, one per output stream, and the end point groups registered with them.
 */
public class StreamCommandProcessor {
    private static Logger log = LoggerFactory.getLogger(StreamCommandProcessor.class);

    /**
     * Supplies the message type constants whose ids printMessage compares against.
     */
    private SportsFeedMessageGroup sportsGroup;

    private FSRepoFactory fsRepoFactory;

    // Map of outputStreamName: FSRepo
    private Map<String, FSRepo> fsRepoMap = new ConcurrentHashMap<>();

    /**
     * Maps input stream names to output stream names and says whether output is aggregated into
     * one stream.
     */
    private StreamNameMapper streamMapper;

    /**
     * End point groups that each newly created repo must be attached to.
     */
    private Set<IEndPointGroup> registeredEPGs;

    @Inject
    public StreamCommandProcessor(StreamNameMapper streamMapper, FSRepoFactory fsRepoFactory, SportsFeedMessageGroup sportsGrp) {
        this.streamMapper = streamMapper;
        this.fsRepoFactory = fsRepoFactory;
        this.sportsGroup = sportsGrp;

        // A ConcurrentHashMap-backed set, so it can be iterated inside computeIfAbsent while other
        // threads register or deregister groups.
        this.registeredEPGs = ConcurrentHashMap.newKeySet();

        // In aggregated mode the single repo is built up front by mapping the empty input stream
        // name, so it exists before any command arrives.
        createInitialFSRepos();
    }

    /**
     * The repo applies the function to its snapshot and returns the resulting deltas, and each one
     * is pushed and then logged in the order returned.
     */
    public void process(String stream, Function<IndexedSnapshot, MergeableWrapper> function) {
        FSRepo fsRepo = createOrReturnFSRepo(stream);
        Collection<DeltaOutgoing> outgoing = fsRepo.appendSnapshot(stream, function);

        outgoing.stream().forEach(o -> {
            fsRepo.push(o);
            printMessage(o);
        });
    }

    /**
     * A prebuilt message skips snapshot merging and is pushed under the input stream name.
     */
    public void process(String stream, Outgoing outgoing) {
        FSRepo fsRepo = createOrReturnFSRepo(stream);
        fsRepo.push(stream, outgoing);

        printMessage(outgoing);
    }


    /**
     * Logs a summary of the outgoing message according to its type.
     */
    private void printMessage(Outgoing outGng) {
        // TTL messages are kept out of this branch so they reach the TTL branch below even if they
        // are also deltas. Type ids that match none of the cases below log nothing.
        if (outGng instanceof TTLOutgoing == false && outGng instanceof DeltaOutgoing) {
            IndexedSnapshot ss = ((DeltaOutgoing) outGng).delta();

            // Types are matched by numeric id, not by object identity.
            if (outGng.msgType().id() == sportsGroup.TTL_RESTORE.id()) {
                String identifier = "TTL_RESTORE";
                printPartitionKeys(identifier, ss);

            } else if (outGng.msgType().id() == sportsGroup.TTL_REMOVE.id()) {
                String identifier = "TTL_REMOVE";
                printPartitionKeys(identifier, ss);

            } else if (outGng.msgType().id() == sportsGroup.DATA_RESET.id()) {
                String identifier = "RESET";
                printPartitionKeys(identifier, ss);

            } else if (outGng.msgType().id() == sportsGroup.ADMIN_REFRESH.id()) {
                String identifier = "REFRESH";
                printPartitionKeys(identifier, ss);

            } else if (outGng.msgType().id() == sportsGroup.DATA_INSERT_MATCH.id()) {
                String identifier = "INSERT_MATCH";

                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);

            } else if (outGng.msgType().id() == sportsGroup.DATA_UPDATE_MATCH.id()) {
                String identifier = "UPDATE_MATCH";

                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);

            } else if (outGng.msgType().id() == sportsGroup.DATA_DELETE_MATCH.id()) {
                String identifier = "DELETE_MATCH";

                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);

            } else if (outGng.msgType().id() == sportsGroup.DATA_INSERT_EVENT.id()) {
                String identifier = "INSERT_EVENT";

                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss, outGng);

            } else if (outGng.msgType().id() == sportsGroup.DATA_UPDATE_EVENT.id()) {
                String identifier = "UPDATE_EVENT";

                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss, outGng);

            } else if (outGng.msgType().id() == sportsGroup.DATA_DELETE_EVENT.id()) {
                String identifier = "DELETE_EVENT";

                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss, outGng);

            } else if (outGng.msgType().id() == sportsGroup.DATA_INSERT_ODD.id()) {
                String identifier = "INSERT_ODD";

                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss, outGng);

            } else if (outGng.msgType().id() == sportsGroup.DATA_UPDATE_ODD.id()) {
                String identifier = "UPDATE_ODD";

                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss, outGng);

            } else if (outGng.msgType().id() == sportsGroup.DATA_DELETE_ODD.id()) {
                String identifier = "DELETE_ODD";

                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss, outGng);
            }

        } else if (outGng instanceof TTLOutgoing) {
            String identifier = "TTL";

            TTLOutgoing ts = (TTLOutgoing) outGng;
            // Any TTL type other than REMOVE is logged as a restore.
            if (ts.getTtlType() == TTLType.REMOVE) {
                identifier = "TTL_REM";
            } else {
                identifier = "TTL_RES";
            }

            log.info("[{}][PK]{}", identifier, ts.delta().getPartitions());

        } else if (outGng instanceof Outgoing) {
            if (outGng.msgType().id() == sportsGroup.SWITCH_FILTER_START.id()) {
                log.info("[SWITCH_FILTER_START]");

            } else if (outGng.msgType().id() == sportsGroup.SWITCH_FILTER_END.id()) {
                log.info("[SWITCH_FILTER_END]");

            } else if (outGng.msgType().id() == sportsGroup.FULLSNAPSHOT_START.id()) {
                log.info("[FULLSNAPSHOT_START]");

            } else if (outGng.msgType().id() == sportsGroup.FULLSNAPSHOT_END.id()) {
                log.info("[FULLSNAPSHOT_END]");

            } else if (outGng.msgType().id() == sportsGroup.SWITCH_FILTER_FAIL.id()) {
                log.info("[SWITCH_FILTER_FAIL]");
            } else if (outGng.msgType().id() == sportsGroup.TTL_RESTORE_START.id()) {

                // For this type the message payload is cast to an IndexedSnapshot through
                // OutgoingImpl, so its partitions can be listed.
                log.info("[TTL_RESTORE_START] {}", ((IndexedSnapshot) ((OutgoingImpl) outGng).msg()).getPartitions().toString());

            } else if (outGng.msgType().id() == sportsGroup.TTL_RESTORE_END.id()) {
                log.info("[TTL_RESTORE_END]");
            }
        }
    }

    /**
     * Logs one line per event of each match: match id, event id, the sources of the event's state
     * partition keys, and the message's converted value.
     */
    private void printEventState(String identifier, IndexedSnapshot ss, Outgoing outGng) {
        for (IBetMatch match : ss.matches()) {
            Collection<? extends IBetEvent> events = match.events();

            for (IBetEvent event : events) {
                String keys = event.eventStates().stream().map(s -> s.partitionKey().source()).collect(Collectors.toList()).toString();
                log.info("[{}] {}_{}_{}_{}", identifier, match.id(), event.id(), keys, outGng.getConverted());

            }
        }
    }

    /**
     * Logs each match's id and start time.
     */
    private void printMatch(String identifier, IndexedSnapshot ss) {
        for (IBetMatch match : ss.matches()) {
            log.info("[{}] {}_{}", identifier, match.id(), match.startTime());
        }
    }

    /**
     * Logs one line per record. Records are cast to IB2Record for the pivot type, and the league
     * is looked up in the after-state of the delta by the record's match id.
     */
    private void printRecord(String identifier, IndexedSnapshot ss, Outgoing outGng) {
        for (IBetMatch match : ss.matches()) {
            Collection<? extends IBetEvent> events = match.events();

            for (IBetEvent event : events) {
                for (IBetRecord rec : event.records()) {
                    log.info("[{}] {}_{}_{}_{}_{}_{}_{}", identifier, rec.matchId(), rec.eventId(), rec.id(), rec.source(), rec.oddType(), ((IB2Record) rec).pivotType(), ((DeltaOutgoing) outGng).after().match(match.id()).league());
                }
            }
        }
    }

    private void printPartitionKeys(String identifier, IndexedSnapshot ss) {
        log.info("[{}][PK]{}", identifier, ss.getPartitions().toString());
    }

    /**
     * Create or return existing FSRepo objects for stream.
     */
    private FSRepo createOrReturnFSRepo(String inputStream) {
        // Several input streams that map to the same output name share one repo.
        String outputStream = streamMapper.getOutputStreamName(inputStream);
        return createOrReturnFSRepoForOutputStream(outputStream);
    }

    private FSRepo createOrReturnFSRepoForOutputStream(String outputStream) {
        // computeIfAbsent on a ConcurrentHashMap runs this function at most once per absent key,
        // so concurrent callers get the same repo. The new repo is attached to every group
        // registered at that moment before it is stored. The function must not itself change
        // fsRepoMap.
        return fsRepoMap.computeIfAbsent(outputStream, outputStreamName -> {
            FSRepo newFSRepo = fsRepoFactory.create(outputStreamName, streamMapper.isAggregated());

            registeredEPGs.stream().forEach(epg -> {
                epg.startGettingDeltaSnapshot(newFSRepo);
            });

            return newFSRepo;
        });
    }

    /**
     * Synchronized, so two registrations of the same group cannot both pass the contains check. A
     * group already present is ignored. Existing repos receive it as a snapshot handler before it
     * joins the set that later repos draw from.
     */
    public synchronized void registerEPG(IEndPointGroup epg) {
        if (!registeredEPGs.contains(epg)) {
            fsRepoMap.values().stream().forEach(fsRepo -> fsRepo.registerSnapshotHandler(epg));

            registeredEPGs.add(epg);
        }
    }

    /**
     * Every current repo is told the group stops receiving deltas, even if the group was never
     * registered, and only then is it dropped from the set.
     */
    public void deregisterEPG(IEndPointGroup epg) {
        fsRepoMap.values().stream().forEach(fsRepo -> epg.stopGettingDeltaSnapshot(fsRepo));

        registeredEPGs.remove(epg);
    }

    /**
     * Asking for a name with no repo yet creates one, and registered groups are attached to it.
     */
    public FSRepo getFSRepo(String outputStream) {
        return createOrReturnFSRepoForOutputStream(outputStream);
    }

    /**
     * A live view of the map's values, so repos created afterwards show up in it.
     */
    public Collection<FSRepo> getAllFSRepos() {
        return fsRepoMap.values();
    }

    private void createInitialFSRepos() {
        if (streamMapper.isAggregated()) {
            createOrReturnFSRepo("");
        }
    }
}
