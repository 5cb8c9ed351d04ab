/*
 * Builds the fixed set of message classes for the group with id 70. Each class gets a byte id and
 * is stored in an array at that id, so classById is a direct array lookup. The data and TTL
 * classes share the injected partition and sport codecs, and the admin classes share one
 * ObjectMapper. The indicator classes carry a string or no payload. The array is filled once in
 * the constructor, and the two predicates classify a class by reference identity against the
 * fields.
 */
package almerix.lib.sports.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.EmptyMessageClass;
import almerix.lib.delivery.core.messages.StringMessageClass;
import almerix.lib.sports.codec.DeleteEventMessageClass;
import almerix.lib.sports.codec.DeleteMatchMessageClass;
import almerix.lib.sports.codec.DeleteOddMessageClass;
import almerix.lib.sports.codec.FilterMessageClass;
import almerix.lib.sports.codec.InsertEventMessageClass;
import almerix.lib.sports.codec.InsertMatchMessageClass;
import almerix.lib.sports.codec.InsertOddMessageClass;
import almerix.lib.sports.codec.PartitionCodec;
import almerix.lib.sports.codec.RefreshMessageClass;
import almerix.lib.sports.codec.ResetMessageClass;
import almerix.lib.sports.codec.SportCodecs;
import almerix.lib.sports.codec.StartSubscribeFeedMessageCls;
import almerix.lib.sports.codec.TTLRemoveMessageClass;
import almerix.lib.sports.codec.TTLRestoreMessageClass;
import almerix.lib.sports.codec.UpdateEventMessageClass;
import almerix.lib.sports.codec.UpdateMatchMessageClass;
import almerix.lib.sports.codec.UpdateOddMessageClass;

@Singleton
public class SportsFeedMessageGroup implements IMessageGroup {

    /**
     * Data and TTL classes take ids 0 to 11 and are built with both codecs.
     */
    public final ResetMessageClass DATA_RESET;
    public final TTLRestoreMessageClass TTL_RESTORE;
    public final TTLRemoveMessageClass TTL_REMOVE;

    public final InsertOddMessageClass DATA_INSERT_ODD;
    public final UpdateOddMessageClass DATA_UPDATE_ODD;
    public final DeleteOddMessageClass DATA_DELETE_ODD;

    public final InsertEventMessageClass DATA_INSERT_EVENT;
    public final UpdateEventMessageClass DATA_UPDATE_EVENT;
    public final DeleteEventMessageClass DATA_DELETE_EVENT;

    public final InsertMatchMessageClass DATA_INSERT_MATCH;
    public final UpdateMatchMessageClass DATA_UPDATE_MATCH;
    public final DeleteMatchMessageClass DATA_DELETE_MATCH;

    /**
     * The admin classes, ids 16 and 17, share the single ObjectMapper created in the constructor.
     */
    public final StartSubscribeFeedMessageCls ADMIN_START_SUBSCRIBE_FEED;
    public final RefreshMessageClass ADMIN_REFRESH;

    public final FilterMessageClass FILTER_SET;
    public final StringMessageClass FILTER_REMOVE;

    /**
     * Indicator classes, ids 18 to 24, are the set that isIndicatorMessage recognises.
     */
    public final StringMessageClass SWITCH_FILTER_START;
    public final EmptyMessageClass SWITCH_FILTER_END;
    public final EmptyMessageClass FULLSNAPSHOT_START;
    public final EmptyMessageClass FULLSNAPSHOT_END;
    public final StringMessageClass SWITCH_FILTER_FAIL;
    public final TTLRestoreMessageClass TTL_RESTORE_START;
    public final EmptyMessageClass TTL_RESTORE_END;

    /**
     * Index is the class id. The length is the largest id plus one, so ids 12 and 15 stay null.
     */
    final IMessageClass<?>[] mClasses;

    @Inject
    public SportsFeedMessageGroup(PartitionCodec partitionCodec, SportCodecs sportCodec) {
        // One mapper instance is shared by both admin classes and is not exposed outside the
        // constructor.
        final ObjectMapper mapper = new ObjectMapper();
        // Ids must be unique: if two classes shared an id, the later one in classList would
        // overwrite the earlier slot in mClasses.
        this.DATA_RESET = new ResetMessageClass(this, 0, partitionCodec, sportCodec);
        this.DATA_INSERT_ODD = new InsertOddMessageClass(this, 1, partitionCodec, sportCodec);
        this.DATA_UPDATE_ODD = new UpdateOddMessageClass(this, 2, partitionCodec, sportCodec);
        this.DATA_DELETE_ODD = new DeleteOddMessageClass(this, 3, partitionCodec, sportCodec);

        this.DATA_INSERT_EVENT = new InsertEventMessageClass(this, 4, partitionCodec, sportCodec);
        this.DATA_UPDATE_EVENT = new UpdateEventMessageClass(this, 5, partitionCodec, sportCodec);
        this.DATA_DELETE_EVENT = new DeleteEventMessageClass(this, 6, partitionCodec, sportCodec);

        this.DATA_INSERT_MATCH = new InsertMatchMessageClass(this, 7, partitionCodec, sportCodec);
        this.DATA_UPDATE_MATCH = new UpdateMatchMessageClass(this, 8, partitionCodec, sportCodec);
        this.DATA_DELETE_MATCH = new DeleteMatchMessageClass(this, 9, partitionCodec, sportCodec);

        this.TTL_RESTORE = new TTLRestoreMessageClass(this, 10, partitionCodec, sportCodec);
        this.TTL_REMOVE = new TTLRemoveMessageClass(this, 11, partitionCodec, sportCodec);

        this.FILTER_REMOVE = new StringMessageClass(this, (byte) 13);
        this.FILTER_SET = new FilterMessageClass(this, 14, null);

        this.ADMIN_START_SUBSCRIBE_FEED = new StartSubscribeFeedMessageCls(this, (byte) 16, mapper);
        this.ADMIN_REFRESH = new RefreshMessageClass(this, (byte) 17, mapper);

        // indicator msg
        this.SWITCH_FILTER_START = new StringMessageClass(this, (byte) 18);
        this.SWITCH_FILTER_END = new EmptyMessageClass(this, (byte) 19);
        this.FULLSNAPSHOT_START = new EmptyMessageClass(this, (byte) 20);
        this.FULLSNAPSHOT_END = new EmptyMessageClass(this, (byte) 21);
        this.SWITCH_FILTER_FAIL = new StringMessageClass(this, (byte) 22);
        // Same type as TTL_RESTORE but with id 23, so the start indicator carries a codec-encoded
        // payload, unlike the other indicators.
        this.TTL_RESTORE_START = new TTLRestoreMessageClass(this, 23, partitionCodec, sportCodec);
        this.TTL_RESTORE_END = new EmptyMessageClass(this, (byte) 24);

        // The order here does not affect lookup, because each class is placed at its own id. A
        // class left out of this list cannot be found by classById.
        final List<IMessageClass<?>> classList =
                Arrays.asList(DATA_RESET,
                        DATA_INSERT_ODD,
                        DATA_UPDATE_ODD,
                        DATA_DELETE_ODD,

                        DATA_INSERT_EVENT,
                        DATA_UPDATE_EVENT,
                        DATA_DELETE_EVENT,

                        DATA_INSERT_MATCH,
                        DATA_UPDATE_MATCH,
                        DATA_DELETE_MATCH,
                        TTL_RESTORE,
                        TTL_REMOVE,

                        ADMIN_START_SUBSCRIBE_FEED,
                        ADMIN_REFRESH,

                        FILTER_SET,
                        FILTER_REMOVE,
                        SWITCH_FILTER_START,
                        SWITCH_FILTER_END,
                        FULLSNAPSHOT_START,
                        FULLSNAPSHOT_END,
                        SWITCH_FILTER_FAIL,
                        TTL_RESTORE_START,
                        TTL_RESTORE_END);

        // With ids 0 to 24 registered, the maximum is 24, so the array below has 25 slots.
        // getAsInt would throw only on an empty list.
        final int max_classid = classList.stream().map(IMessageClass::id).mapToInt(Byte::intValue).reduce(Integer::max).getAsInt();

        this.mClasses = new IMessageClass[max_classid + 1];
        classList.stream().forEach(mc -> {
            mClasses[mc.id()] = mc;
        });

    }

    /**
     * Compares references, so only the exact instances held by this group match, not other
     * instances of the same classes.
     */
    public boolean isIndicatorMessage(IMessageClass<?> messageClass) {
        return (messageClass == SWITCH_FILTER_START ||
                messageClass == SWITCH_FILTER_END ||
                messageClass == FULLSNAPSHOT_START ||
                messageClass == FULLSNAPSHOT_END ||
                messageClass == SWITCH_FILTER_FAIL ||
                messageClass == TTL_RESTORE_START ||
                messageClass == TTL_RESTORE_END);
    }

    /**
     * Only the start and fail indicators count, because they are the switch-filter messages that
     * carry a string.
     */
    public boolean isSwitchFilterStatusMsg(IMessageClass<?> msgClass) {
        return (msgClass == SWITCH_FILTER_START ||
                msgClass == SWITCH_FILTER_FAIL);
    }

    @Override
    public List<IMessageClass<?>> allClasses() {
        // The list is a fixed-size view over the array in id order, so it includes the null slots
        // at ids 12 and 15.
        return Arrays.asList(mClasses);
    }

    @Override
    public IMessageClass<?> classById(byte id) {
        // An unused id returns null. A negative byte or an id above 24 throws
        // ArrayIndexOutOfBoundsException.
        return mClasses[id];
    }

    @Override
    public byte id() {
        // Group id, separate from the per-class ids stored in mClasses.
        return 70;
    }
}
